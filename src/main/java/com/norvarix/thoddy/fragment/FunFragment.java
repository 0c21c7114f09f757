/*
 * Shows a searchable list of fun items held in the shared AppController_Thoddy.funStuffList, and
 * opens an item's link in a browser when its row is tapped. When the view is created with a
 * network available, any cached items are shown at once and FunStuffAsyncTask then posts a
 * request; a response with status "1000" goes to getFunStuffListResult, which refills the shared
 * list and rebuilds the adapter. getData builds both the adapter rows and the funItems field, and
 * the click handler uses funItems to map a tapped row back to the shared list. The host activity
 * must be a CheckInActivity whose layout holds the edtSearch box, which the search menu item
 * reveals.
 */
package com.norvarix.thoddy.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.activity.CheckInActivity;
import com.norvarix.thoddy.adapter.ViewAdapterFun;
import com.norvarix.thoddy.listener.RecyclerItemClickListener;
import com.norvarix.thoddy.listitems.RowItemsFun;
import com.norvarix.thoddy.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FunFragment extends Fragment {
    String TAG = "FunFragment";
    RecyclerView recyclerView;
    ViewAdapterFun adapterFun;
    /**
     * Rows the adapter currently shows; each row's getPos is an index into
     * AppController_Thoddy.funStuffList.
     */
    ArrayList<RowItemsFun> funItems;
    EditText edtSearch;
    /**
     * Shared by FunStuffAsyncTask and getFunStuffListResult; it is set to null after dismissal, so
     * the next onPreExecute builds a new dialog.
     */
    ProgressDialog progressDialog;
    ActionBar actionBar;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fun,
                container, false);

        // The cast throws ClassCastException unless the host activity is a CheckInActivity.
        actionBar = ((CheckInActivity) getActivity()).getSupportActionBar();

        // The search box is looked up in the activity's layout, not in this fragment's inflated
        // view.
        edtSearch = (EditText) getActivity().findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {
                    // Every keystroke rebuilds the adapter, and getData replaces the field
                    // funItems, so click positions always index the rows currently shown.
                    adapterFun = new ViewAdapterFun(getActivity(), getData(s.toString()));
                } else {
                    // Clearing the box brings back the unfiltered list.
                    adapterFun = new ViewAdapterFun(getActivity(), getData(""));
                }
                // recyclerView is assigned further down in onCreateView, but the watcher only runs
                // on later edits, by which time the field is set.
                recyclerView.setAdapter(adapterFun);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerFun);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        // position is the row's index in the filtered list shown, not in the shared list.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        // Map the clicked row back to its index in the full list
                        int k = 0;
                        while (k < AppController_Thoddy.funStuffList.size()) {

                            // For example, if the filter shows the items at shared indices 2 and
                            // 5, tapping position 1 gives getPos 5 and the loop stops at k = 5.
                            if (k == funItems.get(position).getPos()) {

                                break;
                            }
                            k++;
                        }

                        String url = AppController_Thoddy.funStuffList.get(k).get("Link").toString();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + url));
                        getActivity().startActivity(browserIntent);

                    }
                })
        );

        // With no network, nothing is shown and no request is sent.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (AppUtils.showLogs) Log.v(TAG, "executefunStuffList no network found.");
        } else {
            // Cached items are shown first, and the request below replaces them when it succeeds.
            if (AppController_Thoddy.funStuffList.size() > 0) {
                adapterFun = new ViewAdapterFun(getContext(), getData(""));
                recyclerView.setAdapter(adapterFun);
            } else {
                if (AppUtils.showLogs) Log.v(TAG, "AppController_Thoddy.funStuffList.size() is 0");
            }
            // The refresh runs whenever a network is available, even if cached items are already
            // on screen.
            new FunStuffAsyncTask().execute();
        }
        return view;
    }

    /**
     * Called only after the response status is "1000". It copies each element of the "stuff" array
     * into a map with the keys Id, Text, Timestamp and Link, all as strings. A missing key throws
     * a JSONException, which is caught below; in that case the shared list keeps only the entries
     * added before the failure.
     */
    private void getFunStuffListResult(String resultData) {
        try {

            // This dismissal covers a refresh where onPostExecute skipped closing the dialog
            // because the list was no longer empty.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            JSONObject parentObject = new JSONObject(resultData);
            JSONArray jsonArray = parentObject.getJSONArray("stuff");

            // The shared list is cleared so that a refresh replaces its contents instead of
            // appending to them.
            AppController_Thoddy.funStuffList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {

                HashMap<String, String> userMap = new HashMap<String, String>();
                userMap.put("Id", "" + jsonArray.getJSONObject(i).get("id").toString());
                userMap.put("Text", "" + jsonArray.getJSONObject(i).get("text").toString());
                userMap.put("Timestamp", "" + jsonArray.getJSONObject(i).get("timestamp").toString());
                userMap.put("Link", "" + jsonArray.getJSONObject(i).get("link").toString());

                AppController_Thoddy.funStuffList.add(userMap);
            }
            if (AppController_Thoddy.funStuffList.size() > 0) {
                adapterFun = new ViewAdapterFun(getContext(), getData(""));
                recyclerView.setAdapter(adapterFun);
            } else {
                if (AppUtils.showLogs) Log.v(TAG, "AppController_Thoddy.checkInList.size() is 0");
            }
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Builds the rows shown and stores them in the field funItems, which the click handler depends
     * on. The match is a case-insensitive substring test on Text, and an empty keyword matches every
     * item.
     */
    public ArrayList<RowItemsFun> getData(String keyword) {
        funItems = new ArrayList<RowItemsFun>();
        RowItemsFun rowItems;

        // Timestamps that do not match this pattern throw in parse, and that row is still added,
        // only without Str2.
        final SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        for (int i = 0; i < AppController_Thoddy.funStuffList.size(); i++) {

            String text = AppController_Thoddy.funStuffList.get(i).get("Text").toString();

            if ((keyword.contentEquals(""))
                    || (text.toUpperCase().contains(keyword.toUpperCase()))
                    ) {
                rowItems = new RowItemsFun();
                String timeStamp1 = AppController_Thoddy.funStuffList.get(i).get("Timestamp").toString();

                try {
                    Date d = formatter.parse(timeStamp1);
                    // Date.getMonth is zero-based, hence the plus one. getYear counts from 1900,
                    // so subtracting 100 counts from 2000; a getYear of 117 prints as 17, giving
                    // month/day/two-digit year.
                    String date = ((d.getMonth() + 1) + "/" + d.getDate() + "/" + (d.getYear() - 100));
                    rowItems.setStr2(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rowItems.setStr1(text);
                // The row keeps its index in the shared list so a tap can find the item's Link
                // after filtering.
                rowItems.setPos(i);
                funItems.add(rowItems);
            }
        }
        return funItems;
    }


    /**
     * Posts an empty JSON object to the Api_Url resource plus "funstuff". A failed request gives
     * null.
     */
    public class FunStuffAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * The dialog appears only when no cached items exist, so a refresh over a list already on
         * screen runs without blocking the user.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (AppController_Thoddy.funStuffList.size() == 0) {
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing())
                            progressDialog.show();
                    } else {
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }


                }
            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG) e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Three outcomes reach onPostExecute: null when the call throws, an empty string when
            // it returns nothing, or the response body.
            String result = "";
            try {
                JSONObject messageJsonObj = new JSONObject();

                result = AppUtils.callWebServicePostWithToken(
                        messageJsonObj.toString(),
                        getResources().getString(R.string.Api_Url) + "funstuff",
                        TAG);

            } catch (Exception e) {
                if (AppUtils.showLogs)
                    Log.v(TAG, "executeThoughtsList response get Exception!!");
                return null;
            }
            result = (result == null) ? "" : result;
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // This uses the same empty-list condition as onPreExecute, so it only closes a
                // dialog that onPreExecute may have shown.
                if (AppController_Thoddy.funStuffList.size() == 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                if (result == null) {
                    AppUtils.alertDialog(getContext(), getResources().getString(R.string.txt_networkAlert));
                } else if (!result.equals("")) {

                    String responseCode = new JSONObject(result).getString("status");
                    // Any status other than "1000" is only logged, and the current list stays on
                    // screen.
                    if ("1000".equalsIgnoreCase(responseCode)) {

                        if (AppUtils.showLogs)
                            Log.e(TAG, "executeCheckInList executed...Successfully...");

                        getFunStuffListResult(result);

                    } else {
                        if (AppUtils.showLogs)
                            Log.v(TAG, "executeCheckInList response get Failed");
                    }

                } else {
                    // An empty result (the session was refused) logs the user out.
                    AppUtils.logout(getContext());
                }
            } catch (Exception e) {
                if (AppController_Thoddy.DEBUG) e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVar = true;

        // The search item clears the title, shows and focuses edtSearch, and raises the soft
        // keyboard; it returns true to consume the event.
        if (item.getItemId() == R.id.action_search) {

            if(actionBar != null)
                actionBar.setTitle("");

            edtSearch.setVisibility(View.VISIBLE);
            edtSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);
        } else {
            returnVar = super.onOptionsItemSelected(item);
        }
        return returnVar;
    }
}
