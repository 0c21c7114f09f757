package com.norvarix.thoddy.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvarix.thoddy.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crop ProfileActivity asks for: a picture 300 x 100, red | green | blue, cropped 1:1.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File picture, output;

    private Activity open() throws Exception {
        picture = folder.newFile("picked.png");
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 100; y++)
                image.setRGB(x, y, x < 100 ? 0xFF0000 : x < 200 ? 0x00FF00 : 0x0000FF);
        ImageIO.write(image, "png", picture);
        output = new File(folder.getRoot(), "crop.jpg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
        intent.putExtra("image-path", picture.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 400);
        intent.putExtra("aspectY", 400);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        return Robolectric.buildActivity(CropImage.class, intent).setup().get();
    }

    @Test
    public void saveWritesTheCentredCropAndReturnsItsPath() throws Exception {
        Activity crop = open();
        crop.findViewById(R.id.crop_save).performClick();

        ShadowActivity shadow = shadowOf(crop);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(output.getPath(), shadow.getResultIntent().getStringExtra("image-path"));
        BufferedImage written = ImageIO.read(output);
        assertEquals(100, written.getWidth());
        assertEquals(100, written.getHeight());
        for (int x : new int[]{2, 50, 97}) {
            int rgb = written.getRGB(x, 50);
            assertTrue("green at " + x + ": " + Integer.toHexString(rgb),
                    ((rgb >> 8) & 0xFF) > 200 && ((rgb >> 16) & 0xFF) < 60 && (rgb & 0xFF) < 60);
        }
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        Activity crop = open();
        crop.findViewById(R.id.crop_cancel).performClick();

        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertFalse(output.exists());
    }
}
