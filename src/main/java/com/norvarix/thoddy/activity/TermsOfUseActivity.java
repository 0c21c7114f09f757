/*
 * Terms-of-use screen: reuses WebsiteActivity's web view and, when online, replaces its start page
 * with the terms-of-use page.
 */
package com.norvarix.thoddy.activity;

import android.os.Bundle;

import com.norvarix.thoddy.utils.AppUtils;

/**
 * The site's terms-of-use page, shown as WebsiteActivity shows the site.
 */
public class TermsOfUseActivity extends WebsiteActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebsiteActivity has started on the site's home page; this screen shows the terms of use instead.
        if (AppUtils.isNetworkAvailable(this))
            webView_website.loadUrl("http://www.app-site.example/terms-of-use");
    }
}
