/*
 * Shows a fixed website in a WebView, or a no-internet layout when offline. Its WebViewClient
 * shows a non-cancelable progress dialog while each page loads and removes it when the page
 * finishes. Opening and finishing the screen use slide animations in opposite directions.
 */
package com.norvarix.thoddy.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.norvarix.thoddy.R;
import com.norvarix.thoddy.utils.AppUtils;

import static com.norvarix.thoddy.AppController_Thoddy.DEBUG;

public class WebsiteActivity extends AppCompatActivity {
    String TAG = "WebSiteActivity";
    WebView webView_website;
    LinearLayout layout_webview;
    LinearLayout noInternet_Layout;
    LinearLayout noItems_Layout;
    View noItems_error_view_layout;
    /**
     * Created lazily on the first page start and set to null after dismissal, so each later page
     * load builds a new one.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        // The entry slide animation; finish applies the reverse pair when the screen closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        webView_website = (WebView) findViewById(R.id.webView_website);
        layout_webview = (LinearLayout) findViewById(R.id.layout_webview);
        noInternet_Layout = (LinearLayout) findViewById(R.id.noInternet_Layout);
        noItems_Layout = (LinearLayout) findViewById(R.id.noItems_Layout);
        noItems_error_view_layout = findViewById(R.id.error_view_layout);

        try {
            // Only one of the three layouts is shown; here the WebView is visible and the
            // no-internet and no-items layouts are hidden.
            if (AppUtils.isNetworkAvailable(this)) {
                noInternet_Layout.setVisibility(View.GONE);
                layout_webview.setVisibility(View.VISIBLE);
                noItems_Layout.setVisibility(View.GONE);

                webView_website.loadUrl("http://www.app-site.example/");

            } else {
                showNoInternetLayout();
            }

            // The client is attached after loadUrl, but the load runs asynchronously, so its
            // callbacks arrive after onCreate returns and still reach this client.
            webView_website.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A dialog left from an earlier page start is reused if it exists but is not
                    // showing.
                    if (progressDialog != null) {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    } else {
                        progressDialog = new ProgressDialog(WebsiteActivity.this);
                        progressDialog.setMessage(getResources().getString(R.string.txt_please_wait));
                        // Not cancelable, so Back cannot close the dialog while a page is loading.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Setting it to null makes the next onPageStarted create a fresh dialog.
                        progressDialog = null;
                    }
                }
            });
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    private void showNoInternetLayout() {
        try {
            // Any loading dialog is dismissed before the web layout is hidden, so it does not sit
            // over the no-internet view.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            layout_webview.setVisibility(View.GONE);
            noItems_Layout.setVisibility(View.GONE);
            noInternet_Layout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            if (DEBUG)
                e.printStackTrace();
        }
    }

    /**
     * A page still loading leaves its dialog showing: it goes with the screen.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the exit animation replaces the default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
