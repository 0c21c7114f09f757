/*
 * Shows the first check-in places from AppController_Thoddy.checkInList on up to three cards, each
 * with its decoded name and its icon loaded by the shared image loader. A fourth card offers the
 * count of remaining places and appears only when there are at least four entries. When the list
 * is empty, the no-network layout shows AppController_Thoddy.locationError instead. The list is
 * read once in onCreateView, with no refresh afterwards.
 */
package com.norvarix.thoddy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;

public class WhereFragment extends Fragment {
    String TAG = "WhereFragment";
    TextView txtLoc1, txtLoc2, txtLoc3, txtLoc4, locationErrorText;
    ImageView imgLoc1, imgLoc2, imgLoc3, imgLoc4;
    CardView cardView1, cardView2, cardView3, cardView4;
    LinearLayout ll_network, ll_no_network;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_where,
                container, false);
        txtLoc1= (TextView)view.findViewById(R.id.txtLoc1);
        txtLoc2= (TextView)view.findViewById(R.id.txtLoc2);
        txtLoc3= (TextView)view.findViewById(R.id.txtLoc3);
        txtLoc4= (TextView)view.findViewById(R.id.txtLoc4);
        locationErrorText = (TextView) view.findViewById(R.id.location_error_text);
        imgLoc1= (ImageView)view.findViewById(R.id.imgLoc1);
        imgLoc2= (ImageView)view.findViewById(R.id.imgLoc2);
        imgLoc3= (ImageView)view.findViewById(R.id.imgLoc3);
        imgLoc4= (ImageView)view.findViewById(R.id.imgLoc4);
        cardView1 = (CardView)view.findViewById(R.id.cardview1);
        cardView2 = (CardView)view.findViewById(R.id.cardview2);
        cardView3 = (CardView)view.findViewById(R.id.cardview3);
        cardView4 = (CardView)view.findViewById(R.id.cardview4);
        ll_network = (LinearLayout) view.findViewById(R.id.ll_network);
        ll_no_network = (LinearLayout) view.findViewById(R.id.ll_no_network);

        // All cards start invisible, and each is revealed only when its list entry exists.
        int sz = AppController_Thoddy.checkInList.size();
        cardView1.setVisibility(View.INVISIBLE);
        cardView2.setVisibility(View.INVISIBLE);
        cardView3.setVisibility(View.INVISIBLE);
        cardView4.setVisibility(View.INVISIBLE);
        // The text is set before the size check. For example, with seven places it reads "View 4
        // more places"; for sizes below four the card stays invisible, so a zero or negative count
        // is never seen.
        txtLoc4.setText("View "+(sz-3)+" more places");

        if(sz>0) {

            txtLoc1.setText(Html.fromHtml(AppController_Thoddy.checkInList.get(0).getName()));
            AppController_Thoddy.getImageLoader().displayImage(
                    AppController_Thoddy.checkInList.get(0).getIcon(),
                    imgLoc1,
                    AppController_Thoddy.getImageLoaderOptionsAppIcon());

            if(sz>1) {
                // Html.fromHtml decodes markup and entities in the name, and toString drops any
                // styling so plain text is shown.
                txtLoc2.setText(Html.fromHtml(AppController_Thoddy.checkInList.get(1).getName()).toString());
                AppController_Thoddy.getImageLoader().displayImage(
                        AppController_Thoddy.checkInList.get(1).getIcon(),
                        imgLoc2,
                        AppController_Thoddy.getImageLoaderOptionsAppIcon());
                cardView2.setVisibility(View.VISIBLE);
            }

            if(sz>2) {
                txtLoc3.setText(Html.fromHtml(AppController_Thoddy.checkInList.get(2).getName()).toString());
                AppController_Thoddy.getImageLoader().displayImage(
                        AppController_Thoddy.checkInList.get(2).getIcon(),
                        imgLoc3,
                        AppController_Thoddy.getImageLoaderOptionsAppIcon());
                cardView3.setVisibility(View.VISIBLE);
            }

            txtLoc1.setText(Html.fromHtml(AppController_Thoddy.checkInList.get(0).getName()).toString());
            AppController_Thoddy.getImageLoader().displayImage(
                    AppController_Thoddy.checkInList.get(0).getIcon(),
                    imgLoc1,
                    AppController_Thoddy.getImageLoaderOptionsAppIcon());
            cardView1.setVisibility(View.VISIBLE);

            // The fourth card is shown only when there are more than three places, matching the
            // sz-3 count in its text.
            if(sz<4){
                cardView4.setVisibility(View.INVISIBLE);
            }else{
                cardView4.setVisibility(View.VISIBLE);
            }

        }
        else{
            if(AppUtils.showLogs) Log.v(TAG, "AppController_Thoddy.checkInList.size() is 0");
            // The empty case uses the no-network layout and shows whatever message is stored in
            // AppController_Thoddy.locationError.
            ll_no_network.setVisibility(View.VISIBLE);
            locationErrorText.setVisibility(View.VISIBLE);
            locationErrorText.setText(AppController_Thoddy.locationError);
        }


        return view;
    }
}
