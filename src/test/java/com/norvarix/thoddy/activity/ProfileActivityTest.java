/*
 * Tests that the profile screen shows, edits and saves the signed-in user's profile against the
 * test backend, and uploads a cropped camera or gallery photo. setUp signs in through Backdrop and
 * copies gender, birthday and description into the user-info preferences, so every screen opens on
 * a known profile. Each test builds ProfileActivity, drives its menu, date picker or photo dialog,
 * and checks both the screen and what the backend or preferences now hold. The photo tests run in
 * a fixed order: choose starts the camera or gallery, the test hands that result back, crop runs
 * the CropImage request and returns its result, and then served polls the backend's picture
 * address until the upload appears.
 */
package com.norvarix.thoddy.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvarix.thoddy.AppController_Thoddy;
import com.norvarix.thoddy.Backdrop;
import com.norvarix.thoddy.R;
import com.norvarix.thoddy.TestBackend;
import com.norvarix.thoddy.simplecropimage.CropImage;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * A fresh directory per test, removed afterwards; the gallery test writes its picked picture
     * here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's media store, which a camera request's file: address is handed through: it keeps the address. */
    public static class MediaScan extends Backdrop.DeviceProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The extras go back unchanged, so any value a caller passes in comes back as the
            // reply.
            return extras;
        }
    }

    private Application app;
    /**
     * The signed-in user as the backend returned it; tests read its id from here and call the
     * backend as this user.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The name "Editor" is what the dropped-network test expects to find still stored as
        // UserName.
        me = Backdrop.signIn("Editor");
        // The rest of what sign-in keeps of the profile.
        AppController_Thoddy.getSpUserInfoThoddy().edit().putString("UserGender", me.getString("gender"))
                .putString("UserBirthday", me.getString("birthday")).putString("UserDescription", me.getString("description")).commit();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The picture the backend serves for that user, null while it has none. */
    private static BufferedImage served(String id) throws Exception {
        // The address is TestBackend.URL plus "pics/<id>.jpg"; any status other than 200 gives
        // null, so a caller can poll until the picture exists.
        HttpURLConnection con = (HttpURLConnection) new URL(TestBackend.URL + "pics/" + id + ".jpg").openConnection();
        if (con.getResponseCode() != 200) return null;
        try (InputStream in = con.getInputStream()) {
            // ImageIO.read gives null for bytes it cannot decode, so a 200 reply with an
            // unreadable body also counts as no picture.
            return ImageIO.read(in);
        }
    }

    private File picture(File file) throws Exception {
        // A 300x100 picture in three 100-pixel vertical bands, red, then green, then blue; a
        // 100x100 square from the middle is all green, which the camera test checks.
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 100; y++)
                image.setRGB(x, y, x < 100 ? 0xFF0000 : x < 200 ? 0x00FF00 : 0x0000FF);
        // Written as JPEG, which is lossy, so the colours read back only approximately.
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Taps the photo, picks that choice in the dialog and presses Choose. */
    private static void choose(ProfileActivity screen, int which) {
        screen.findViewById(R.id.imgUserPic).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects list position which (0 is the camera, 1 the gallery) before Choose is pressed;
        // the view argument may be null here.
        dialog.getListView().performItemClick(null, which, which);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the started activity is there to read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the crop that the profile screen asked for, presses Save and hands the result back. */
    private static void crop(ProfileActivity screen) {
        // Takes the request the screen made after the camera or gallery result; the assertion
        // fails if the screen started anything but CropImage.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), request.intent.getComponent().getClassName());
        // Built with the screen's own intent, so the crop sees the picture and options the screen
        // chose.
        CropImage crop = Robolectric.buildActivity(CropImage.class, request.intent).setup().get();
        crop.findViewById(R.id.crop_save).performClick();
        // Passing the original request intent lets the shadow match the request code the screen
        // used when it started the crop.
        shadowOf(screen).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void editingSavesTheProfile() throws Exception {
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The signed-in profile's birthday, 1990-03-04, is shown with a zero-padded day; gender is
        // stored as female.
        assertEquals("March 04, 1990", text(screen, R.id.txtDate));
        assertEquals(R.id.radioFemale, ((RadioGroup) screen.findViewById(R.id.groupGender)).getCheckedRadioButtonId());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // The edit menu item reveals the edit panel.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panelEdit).getVisibility());
        ((EditText) screen.findViewById(R.id.edtName)).setText("Zoë Editor");
        ((EditText) screen.findViewById(R.id.edtDescription)).setText("Out for coffee");
        ((RadioGroup) screen.findViewById(R.id.groupGender)).check(R.id.radioMale);
        screen.findViewById(R.id.btnDate).performClick();
        // The picker is added as a fragment, which exists only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // getMonth is zero-based, so 2 plus 1 gives "03"; the picker opens on the stored birthday.
        assertEquals("1990-03-04", String.format("%d-%02d-%02d", picker.getSelectedDay().getYear(),
                picker.getSelectedDay().getMonth() + 1, picker.getSelectedDay().getDay()));
        picker.onYearSelected(1985);
        // Month 6 is zero-based July.
        picker.onDayOfMonthSelected(1985, 6, 9);
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // Right after the pick the day is shown without padding ("9"); once saved the screen
        // reformats it as "09".
        assertEquals("July 9, 1985", text(screen, R.id.txtDate));
        // Saving goes to the backend asynchronously, so the checks below wait first.
        shadowOf(screen).clickMenuItem(R.id.action_save);

        // The shown name changes only once the save has finished, so it serves as the completion
        // signal.
        Backdrop.until("the profile is saved", () -> "Zoë Editor".equals(text(screen, R.id.txtName)));
        assertEquals(View.GONE, screen.findViewById(R.id.panelEdit).getVisibility());
        assertEquals("Out for coffee", text(screen, R.id.txtDescription));
        assertEquals("July 09, 1985", text(screen, R.id.txtDate));
        // Male is stored as "1" and the birthday as yyyy-MM-dd: July 9, 1985 becomes "1985-07-09".
        assertEquals("1", AppController_Thoddy.getSpUserInfoThoddy().getString("UserGender", ""));
        assertEquals("1985-07-09", AppController_Thoddy.getSpUserInfoThoddy().getString("UserBirthday", ""));
        // Reads the profile back from the backend, so the check does not rely on the screen's own
        // copy.
        JSONObject saved = Backdrop.as(me, "profile", new JSONObject().put("id", me.getInt("id"))).getJSONObject("user");
        assertEquals("Zoë Editor", saved.getString("name"));
        assertEquals(1, saved.getInt("gender"));
        assertEquals("Out for coffee", saved.getString("description"));
    }

    @Test
    public void withNoBirthdayStoredThePickerOpensOnTheDateShown() throws Exception {
        // With no stored birthday the screen shows January 01, 1979, and the picker must open on
        // that same year.
        AppController_Thoddy.getSpUserInfoThoddy().edit().remove("UserBirthday").commit();
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("January 01, 1979", text(screen, R.id.txtDate));
        screen.findViewById(R.id.btnDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("Datepickerdialog");
        assertEquals(1979, picker.getSelectedDay().getYear());
    }

    @Test
    public void savingOnADroppedNetworkSaysSoAndKeepsTheSession() throws Exception {
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        ((EditText) screen.findViewById(R.id.edtName)).setText("Offline Editor");
        // Every backend call fails while this is set; the finally block clears it even if the wait
        // times out, so later tests still reach the backend.
        Backdrop.dropConnections(true);
        try {
            shadowOf(screen).clickMenuItem(R.id.action_save);
            Backdrop.until("the network alert", () -> screen.getString(R.string.txt_networkAlert).equals(Backdrop.dialogMessage()));
        } finally {
            Backdrop.dropConnections(false);
        }
        // A failed save must not sign the user out or overwrite the stored name.
        assertTrue(AppController_Thoddy.getSpIsLoginThoddy().getBoolean("is_Login", false));
        assertEquals("Editor", AppController_Thoddy.getSpUserInfoThoddy().getString("UserName", ""));
    }

    @Test
    public void onlyAdultsMayPickTheirBirthday() throws Exception {
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // December 31 of the year 17 years back is always under 18, whatever today's date is, so
        // this pick is refused with the dialog and the shown date stays the same.
        screen.onDateSet(null, year - 17, 11, 31);
        assertEquals("You must be over 18 to use this app.", Backdrop.dialogMessage());
        assertEquals("March 04, 1990", text(screen, R.id.txtDate));
        // January 1 of the year 18 years back is always at least 18 years ago, so this pick is
        // accepted.
        screen.onDateSet(null, year - 18, 0, 1);
        assertEquals("January 1, " + (year - 18), text(screen, R.id.txtDate));
    }

    @Test
    public void aCameraPhotoIsCroppedSavedAndServedBack() throws Exception {
        // The media store is answered by MediaScan, and the device reports a camera with the
        // permissions granted, so the first choice starts the camera.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The user has no picture yet, so the one found later must come from this upload.
        assertNull(served(me.getString("id")));

        choose(screen, 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes the striped picture to the path the screen asked the camera to fill.
        File shot = picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The camera returns no data intent; the screen has to use the file it named itself.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(screen);

        Backdrop.until("the picture is served", () -> served(me.getString("id")) != null);
        BufferedImage photo = served(me.getString("id"));
        // The crop yields a 100x100 square, so its centre pixel (50,50) falls in the green band.
        assertEquals(100, photo.getWidth());
        assertEquals(100, photo.getHeight());
        int rgb = photo.getRGB(50, 50);
        // Bits 8 to 15 hold green and bits 16 to 23 red; the loose limits allow for JPEG colour
        // drift.
        assertTrue("green: " + Integer.toHexString(rgb), ((rgb >> 8) & 0xFF) > 200 && ((rgb >> 16) & 0xFF) < 60);
        // The camera shot is deleted once it has been used.
        Backdrop.until("the shot is removed", () -> !shot.exists());
    }

    @Test
    public void aGalleryPhotoIsCroppedIntoANewFileAndKept() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picture exists before the screen opens, just as a gallery item would.
        File picked = picture(folder.newFile("picked.jpg"));
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        choose(screen, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The gallery returns the picked file as the data address.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(screen);

        Backdrop.until("the picture is served", () -> served(me.getString("id")) != null);
        assertEquals(100, served(me.getString("id")).getWidth());
        assertTrue("the picked picture is still there", picked.exists());
        // The picked file still exists at its full 300-pixel width, so the crop wrote to a new
        // file rather than over the user's picture.
        assertEquals(300, ImageIO.read(picked).getWidth());
    }
}
