/*
 * Shows a full-screen ad image for a given ad id. Opening the screen reports a view once, and a
 * tap reports a click and may open a link. The screen closes on Close, on a tap, or after timeout
 * seconds through a delayed runnable, which onDestroy cancels.
 */
package com.norvarix.thoddy.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.service.Mixle;

/**
 * A full-screen ad: shows image_full over the screen and closes after timeout seconds or on Close.
 * Showing it records a view of ad id; a tap records a click and opens link_full.
 */
public class FullScreen_Dialog_Activity extends AppCompatActivity {
    private final Handler handler = new Handler();
    /**
     * Kept in a field so that onDestroy can remove this exact runnable from the handler.
     */
    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_dialog);

        // The int extra defaults to 0 and is sent as a string; for example, 17 becomes "17".
        final String id = String.valueOf(getIntent().getIntExtra("id", 0));
        final String link = getIntent().getStringExtra("link_full");
        // A missing or zero timeout means the screen never closes by itself.
        int timeout = getIntent().getIntExtra("timeout", 0);

        ImageView image = (ImageView) findViewById(R.id.full_image);
        AppController_Thoddy.getImageLoader().displayImage(getIntent().getStringExtra("image_full"), image,
                AppController_Thoddy.getImageLoaderOptionsProfileCoverPic());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mixle.getInstance(FullScreen_Dialog_Activity.this).sendStat(id, "click");
                if (link != null && link.length() > 0) {
                    String url = link.startsWith("http://") || link.startsWith("https://") ? link : "http://" + link;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                finish();
            }
        });
        findViewById(R.id.full_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // savedInstanceState is null only on first creation, so recreating the screen, for example
        // on rotation, does not count a second view.
        if (savedInstanceState == null)
            Mixle.getInstance(this).sendStat(id, "view");
        if (timeout > 0)
            handler.postDelayed(close, timeout * 1000L);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending auto-close so it cannot run after the screen is gone.
        handler.removeCallbacks(close);
        super.onDestroy();
    }
}
