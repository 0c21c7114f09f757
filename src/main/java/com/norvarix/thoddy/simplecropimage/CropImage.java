/*
 * Shows a downsampled picture, saves a centred crop at a requested aspect ratio and reports the
 * written path. onCreate decodes the picture and wires Save and Cancel; save computes the largest
 * window of that ratio, writes it as JPEG, then sets the result and finishes. An unreadable
 * picture or a failed write ends the screen with RESULT_CANCELED.
 */
package com.norvarix.thoddy.simplecropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.R;

import java.io.FileOutputStream;

/**
 * Shows the picture at the "image-path" extra. Save writes its centred crop at aspectX:aspectY as
 * a JPEG to the "output" extra's path and returns that path as "image-path"; Cancel returns
 * RESULT_CANCELED.
 */
public class CropImage extends AppCompatActivity {
    public static final String IMAGE_PATH = "image-path";
    /** The longer side a picture is read at, at most. */
    private static final int MAX_SIDE = 1024;

    private String imagePath;
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        imagePath = getIntent().getStringExtra(IMAGE_PATH);
        // A missing extra and an undecodable file both end here as null, and either one closes the
        // screen at once.
        picture = imagePath == null ? null : decode(imagePath);
        if (picture == null) {
            Toast.makeText(this, R.string.crop_no_picture, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(picture);

        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubling keeps inSampleSize a power of two. For example, 4000x3000 tries 1 (4000), 2
        // (2000), then 4 (1000 ≤ 1024), and decodes at about 1000x750. If the size cannot be read,
        // the bounds are -1, the loop never runs and the second decode yields null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        // Values below 1 are raised to 1, so the divisions below never divide by zero.
        int aspectX = Math.max(1, getIntent().getIntExtra("aspectX", 1));
        int aspectY = Math.max(1, getIntent().getIntExtra("aspectY", 1));
        int width = picture.getWidth(), height = picture.getHeight();
        // The widest aspectX:aspectY window that fits, centred.
        int cropWidth = width, cropHeight = (int) ((long) width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = (int) ((long) height * aspectX / aspectY);
        }
        // Math.max keeps both sides at least 1, since createBitmap rejects a zero side, for
        // example with a very narrow ratio on a small picture.
        Bitmap crop = Bitmap.createBitmap(picture, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));

        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Without an output extra, the crop overwrites the source picture.
        String outputPath = output != null ? output.getPath() : imagePath;
        try {
            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closing in finally releases the stream even when compress throws.
                out.close();
            }
        } catch (Exception e) {
            if (AppController_Thoddy.DEBUG)
                e.printStackTrace();
            Toast.makeText(this, R.string.crop_not_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // RESULT_OK is set only after the file is fully written and closed.
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, outputPath));
        finish();
    }
}
