/*
 * Tests the accident report under Robolectric. A photo button takes a camera shot or a gallery
 * pick for its slot, and Send opens a chooser around an ACTION_SEND_MULTIPLE mail that holds the
 * free text and the URIs of the filled slots. Helpers open the report past its fading overlay,
 * pick a dialog item, read the shared mail, and fake a camera app and Pictures folder, while
 * Gallery answers media queries. Each test first clears FileProvider's cached roots so content
 * URIs resolve in that test's own folders.
 */
package com.cynoro.cynoro2.ui.car_accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.cynoro.cynoro2.Portal;
import com.cynoro.cynoro2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarAccidentActivityTest {

    /** The phone's media store: every picture is the file that the test put there. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so a test can set it before Robolectric creates the provider.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // One row with one value, so the cursor fits a one-column projection.
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs before every test; without it FileProvider would keep roots from an earlier test's
        // folders.
        Portal.forgetFileProviderRoots();
    }

    /** Opens the report and lets its overlay fade, after which the buttons take clicks. */
    static CarAccidentActivity openReport() {
        return openReport(Robolectric.buildActivity(CarAccidentActivity.class).setup());
    }

    static CarAccidentActivity openReport(ActivityController<CarAccidentActivity> controller) {
        CarAccidentActivity report = controller.get();
        report.findViewById(R.id.hideCL).performClick();
        // 2500 ms of main-looper time covers the overlay's fade; the assertion below fails if the
        // overlay is still visible.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, report.findViewById(R.id.fadeCL).getVisibility());
        return report;
    }

    /**
     * Clicks a photo button, then item source of the dialog it opens (0 for the camera and 1 for
     * the gallery in these tests), and returns the activity started for a result.
     */
    static ShadowActivity.IntentForResult choose(CarAccidentActivity report, int button, int source) {
        report.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // Idles so that work posted by the dialog click runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(report).getNextStartedActivityForResult();
    }

    static Intent sharedMail(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Send goes through a chooser whose wrapped intent is the multi-attachment mail.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        return mail;
    }

    /** As a phone has one, a camera app takes ACTION_IMAGE_CAPTURE. */
    public static void installCamera(Activity activity) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Without this resolve info the package manager finds no activity for the capture intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** As on a phone, a camera app is there, and the public Pictures folder inside the external storage. */
    static void installCameraAndPictures(Activity activity) {
        installCamera(activity);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The folder is created and its parent made the external storage root, so Pictures lies
        // inside external storage as on a device.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
    }

    @Test
    public void aPhotoButtonTakesAPhotoForItsSlot() {
        CarAccidentActivity report = openReport();
        installCameraAndPictures(report);

        ShadowActivity.IntentForResult capture = choose(report, R.id.picCarLicense3, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes through FileProvider under the pictures root with the JPEG_ name prefix.
        assertTrue(photo.toString().startsWith("content://com.cynoro.cynoro2.fileprovider/pictures/JPEG_"));

        // The camera returns no data; the photo is already at EXTRA_OUTPUT, so the slot takes the
        // URI that was handed out.
        shadowOf(report).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(photo, report.uriCarLicense3);
        // The first broadcast asks the media scanner to index the new file at currentPhotoPath.
        Intent scan = shadowOf(report.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(report.currentPhotoPath, scan.getData().getPath());

        // A shot that the user cancels is not sent
        ShadowActivity.IntentForResult cancelled = choose(report, R.id.picPlace, 0);
        // The cancelled result leaves picPlace empty, so only the first photo is attached.
        shadowOf(report).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        report.findViewById(R.id.send).performClick();
        assertEquals(Arrays.asList(photo), sharedMail(report).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aReportThatTheSystemClosesWhileTheCameraIsOpenKeepsItsPhotos() {
        ActivityController<CarAccidentActivity> controller = Robolectric.buildActivity(CarAccidentActivity.class).setup();
        CarAccidentActivity report = openReport(controller);
        installCameraAndPictures(report);
        ShadowActivity.IntentForResult first = choose(report, R.id.picCarLicense3, 0);
        shadowOf(report).receiveResult(first.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult second = choose(report, R.id.picPlace, 0);
        // Read before the activity is destroyed, to check after recreation that the pending path
        // survived.
        String secondPath = report.currentPhotoPath;

        Bundle state = new Bundle();
        // Walks the lifecycle the system uses when it reclaims an activity in the background,
        // keeping its saved state.
        controller.pause().stop().saveInstanceState(state).destroy();
        report = openReport(Robolectric.buildActivity(CarAccidentActivity.class).setup(state));
        // Called directly because the recreated activity never started the capture itself.
        report.onActivityResult(CarAccidentActivity.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);

        List<Intent> scans = shadowOf(report.getApplication()).getBroadcastIntents();
        // The last scan is of the second photo's path, so currentPhotoPath came back from the
        // saved state.
        assertEquals(secondPath, scans.get(scans.size() - 1).getData().getPath());
        report.findViewById(R.id.send).performClick();
        // The first photo also survived recreation, and the expected order puts the picPlace photo
        // first although it was taken second.
        assertEquals(Arrays.asList(second.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), first.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)),
                sharedMail(report).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aGalleryPickIsCopiedToTheCacheAndSharedAtOnce() throws Exception {
        CarAccidentActivity report = openReport();
        Gallery.picture = new File(report.getCacheDir(), "accident.jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            // A 40 by 30 bitmap written as JPEG at quality 90 gives the file bytes to copy.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");

        ShadowActivity.IntentForResult pick = choose(report, R.id.picPlace2, 1);
        // Item 1 of the dialog starts a gallery pick instead of the camera.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // The pick is copied to cache/images/image.png, and that copy is shared at once, with no
        // press of Send.
        assertTrue(new File(report.getCacheDir(), "images/image.png").length() > 0);
        ArrayList<Uri> shared = sharedMail(report).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("content://com.cynoro.cynoro2.fileprovider/images/image.png")), shared);
    }

    @Test
    public void sendMailsTheTextWithEveryPhotoTaken() {
        CarAccidentActivity report = openReport();
        // Indexed by slot number, 0 to 15, so the unfilled slots stay null.
        Uri[] photos = new Uri[16];
        for (int slot : new int[]{1, 5, 6, 8, 9, 11, 12, 15}) {
            photos[slot] = Uri.parse("content://com.cynoro.cynoro2.fileprovider/pictures/slot" + slot + ".jpg");
            // Slots are filled directly through setUriForButton, skipping the dialog.
            report.setUriForButton(slot, photos[slot]);
        }
        ((TextView) report.findViewById(R.id.freeText)).setText("פגיעה מאחור ברמזור");
        report.findViewById(R.id.send).performClick();

        Intent mail = sharedMail(report);
        // The free text reaches EXTRA_TEXT unchanged, right-to-left script included.
        assertEquals("פגיעה מאחור ברמזור", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Only the eight filled slots are attached, in ascending slot order.
        assertEquals(Arrays.asList(photos[1], photos[5], photos[6], photos[8], photos[9], photos[11], photos[12], photos[15]),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
