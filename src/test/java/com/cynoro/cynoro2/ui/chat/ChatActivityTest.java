/*
 * Robolectric tests that drive the chat room end to end. Each test reaches room 7 through the
 * portal WebView's link, so ChatActivity starts from the intent the portal screen itself builds.
 * The tests then press buttons, return activity results and advance the main looper by hand. They
 * check the results in three places: ChatActivity's static fields (messageList, mMessageRecycler,
 * flags), its views, and what Portal.chat reports as stored. The helpers build on one another:
 * open, then openAsModerator, which waits for the first load, then sendPictureFromGallery, which
 * goes through the share dialog.
 */
package com.cynoro.cynoro2.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoro.cynoro2.Portal;
import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.base.BaseActivity;
import com.cynoro.cynoro2.ui.car_accident.CarAccidentActivityTest;
import com.cynoro.cynoro2.ui.webview.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Set anew by every call to open, so it always drives the most recently opened chat; tests
     * keep it to pause and resume that activity later.
     */
    ActivityController<ChatActivity> controller;

    /**
     * Runs before each test, ahead of the activities and Portal calls every test makes.
     */
    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /** Opens room 7 as the portal screen does, from the room's link. */
    ChatActivity open(String member, String security) {
        // Member and security numbers go into the portal page's path, the same two values the chat
        // link below repeats.
        WebViewActivity portal = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.newIntent(RuntimeEnvironment.getApplication(), "https://portal.example/igudMenaleySport/" + member + "/" + security)).setup().get();
        WebView page = portal.findViewById(R.id.webView);
        // Calling the page's WebViewClient with the chat link stands in for a tap in the page; the
        // test then expects WebViewActivity to have started ChatActivity for a result rather than
        // loading the link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://portal.example/?app=chat&member_id="
                + member + "&member_sec=" + security + "&company_id=11&room_id=7&room_module=3");
        // setup runs create, start and resume on the very intent the portal screen started, so the
        // chat gets whatever extras that screen put in.
        controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(portal).getNextStartedActivityForResult().intent).setup();
        return controller.get();
    }

    ChatActivity openAsModerator() throws Exception {
        ChatActivity chat = open("1001", "4321");
        // The first load is taken as done once isAllowedLoadData is set and some moderator
        // preference is stored; for member 1001 that preference is "true", as the first test
        // asserts.
        Portal.await(() -> ChatActivity.isAllowedLoadData && !chat.reqManager.getDefaults(ChatActivity.PREF_KEY_IS_MODERATOR, chat).isEmpty());
        return chat;
    }

    static void idle() {
        // Runs only the work already queued on the main looper, without moving its clock forward;
        // delayed work needs idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ChatBubleModel newest() {
        // Last entry of the shared list; it throws if the list is still empty.
        return ChatActivity.messageList.get(ChatActivity.messageList.size() - 1);
    }

    static View row(int position) {
        idle();
        // Rows that are not laid out have no holder, so the looper is idled first; the assertion
        // turns a null holder into a clear failure.
        RecyclerView.ViewHolder holder = ChatActivity.mMessageRecycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is not shown", holder);
        return holder.itemView;
    }

    /** Sends the picture picked.jpg of the cache, as picked in the gallery. */
    ChatActivity sendPictureFromGallery() throws Exception {
        ChatActivity chat = openAsModerator();
        // Unless a test gives its own, the host's MediaStore gives a picture of 100 x 100 pixels
        Uri picture = Uri.fromFile(new File(chat.getCacheDir(), "picked.jpg"));
        chat.findViewById(R.id.shareBttn).performClick();
        // Item 1 of the share dialog is the gallery; item 0 is the camera, as
        // aCameraPhotoIsSentToo uses.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The chooser is answered as a gallery would answer it, with the picked file's URI as
        // data.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The send is taken as finished once the newest row carries exactly this one image URI.
        Portal.await(() -> newest().getImages_data().equals(Collections.singletonList(picture.toString())));
        return chat;
    }

    @Test
    public void openingTheRoomShowsTheLastMessagesByDayWithModeratorAndPushState() throws Exception {
        ChatActivity chat = openAsModerator();
        // The push icon is checked through the drawable resource it was created from, and the
        // first asserts only run after it shows push on.
        Portal.await(() -> shadowOf(ChatActivity.notifSettImg.getDrawable()).getCreatedFromResId() == R.drawable.chat_push_on);

        List<ChatBubleModel> rows = ChatActivity.messageList;
        int messages = 0;
        for (int i = 0; i < rows.size(); i++) {
            // A row with id -1 is a day header: its text must equal the day part (before the
            // space) of date_added in the row right after it, so a header is never last.
            if (rows.get(i).getId() == -1) {
                assertEquals(rows.get(i).getMessage(), rows.get(i + 1).getDate_added().split(" ")[0]);
            } else {
                messages++;
                // Each message's day must begin the previous row's date_added, whether that row is
                // a header or an earlier message of the same day; a message at index 0 would throw
                // here, so the list must open with a header.
                assertTrue(rows.get(i - 1).getDate_added().startsWith(rows.get(i).getDate_added().split(" ")[0]));
            }
        }
        // Twenty messages come in the first load, not counting headers, and isHasOlderMsg shows
        // there are more to fetch.
        assertEquals(20, messages);
        assertTrue(ChatActivity.isHasOlderMsg);
        assertEquals("true", chat.reqManager.getDefaults(ChatActivity.PREF_KEY_IS_MODERATOR, chat));
    }

    @Test
    public void aReadOnlyMemberReadsAndABannedMemberIsSentAway() throws Exception {
        // Member 1004 may only read: the read-only bar shows and the text input is gone.
        ChatActivity chat = open("1004", "2468");
        Portal.await(() -> chat.findViewById(R.id.readOnlyCL).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chat.findViewById(R.id.textChatContainer).getVisibility());
        assertEquals("הצ'אט פתוח לקריאה בלבד", ((TextView) chat.findViewById(R.id.readOnltTV)).getText().toString());

        ChatActivity banned = open("1005", "1357");
        Portal.await(() -> "false".equals(BaseActivity.getDefaults(ChatActivity.PREF_KEY_IS_MODERATOR, banned)));
        // Moves the clock on by three seconds so the delayed banned dialog gets shown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Banned", shadowOf(alert).getTitle().toString());
        // The dialog's positive button ends the chat for the banned member.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(banned.isFinishing());
    }

    @Test
    public void aTextIsSentAndShownAndAnEmptyFieldIsIgnored() throws Exception {
        ChatActivity chat = openAsModerator();
        int rows = ChatActivity.messageList.size();
        // Clicked with the field still empty; the size check below shows this click added nothing.
        chat.findViewById(R.id.sendBttn).performClick();
        EditText text = chat.findViewById(R.id.editText);
        text.setText("מי בא מחר?");
        chat.findViewById(R.id.sendBttn).performClick();

        Portal.await(() -> "מי בא מחר?".equals(newest().getMessage()));
        assertEquals(1001, newest().getMember_id());
        // One send adds the message and at most one day header, so an extra row from the empty
        // click would push the count past rows + 2.
        assertTrue(ChatActivity.messageList.size() <= rows + 2);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void aGalleryPictureIsSentAsABase64Jpeg() throws Exception {
        ChatActivity chat = sendPictureFromGallery();
        assertEquals(1001, newest().getMember_id());

        // With the host's default picture of 100 x 100 pixels, the JPEG the portal kept decodes
        // 100 pixels wide.
        assertEquals(100, sentPicture().getWidth());
    }

    /** The room's newest message, as the portal keeps it. */
    static JSONObject newestInPortal() throws Exception {
        // Reads the room as another member (1002) and asks for one message only, so index 0 is the
        // newest one the portal stored.
        return Portal.chat("chat_messages", 1002, 5555, new JSONObject().put("limit", 1)).getJSONArray("messages").getJSONObject(0);
    }

    /** The portal keeps what was sent: the room's newest message holds it as a data URI. */
    static Bitmap sentPicture() throws Exception {
        JSONArray images = newestInPortal().getJSONArray("images");
        String image = images.getString(0);
        assertTrue(image.startsWith("data:image/jpeg;base64,"));
        // Only the Base64 part after the first comma of the data URI is decoded back into JPEG
        // bytes.
        byte[] jpeg = android.util.Base64.decode(image.substring(image.indexOf(',') + 1), android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** A phone's MediaStore, which decodes the picture itself. */
    @Implements(MediaStore.Images.Media.class)
    public static class PhoneMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = PhoneMediaStore.class)
    public void aPortraitPhotoIsSentUpright() throws Exception {
        // A 200 x 100 shot that the camera marked as turned by 90 degrees
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(picked.getPath());
        // EXIF orientation 6 (rotate 90) on a 200 x 100 picture: sent upright it must come back
        // 100 wide and 200 tall, as the asserts below expect.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        sendPictureFromGallery();
        Bitmap sent = sentPicture();
        assertEquals(100, sent.getWidth());
        assertEquals(200, sent.getHeight());
    }

    @Test
    public void aCancelledGalleryPickSendsNothing() throws Exception {
        ChatActivity chat = openAsModerator();
        // The portal's newest id before the test, so exactly one new message can be counted
        // afterwards.
        int before = newestInPortal().getInt("id");
        chat.findViewById(R.id.shareBttn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A cancelled pick returns no data intent at all.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        ((EditText) chat.findViewById(R.id.editText)).setText("בלי תמונה");
        chat.findViewById(R.id.sendBttn).performClick();
        Portal.await(() -> "בלי תמונה".equals(newest().getMessage()));
        // Leaves time for any picture sent by the cancelled pick to reach the portal; the id check
        // then allows only the text message, before + 1.
        Thread.sleep(500);
        assertEquals(before + 1, newestInPortal().getInt("id"));
    }

    @Test
    public void picturesAreScaledToAtMost1024PixelsASide() {
        // The longer side becomes 1024 and the other keeps the ratio: 4000 x 3000 gives 1024 x
        // 3000 * 1024 / 4000 = 768.
        Bitmap wide = ChatActivity.getResizedBitmap(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888));
        assertEquals(1024, wide.getWidth());
        assertEquals(768, wide.getHeight());
        // 1000 x 3000 gives 1000 * 1024 / 3000 = 341.33, cut down to 341 wide, with a height of
        // 1024.
        Bitmap tall = ChatActivity.getResizedBitmap(Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888));
        assertEquals(341, tall.getWidth());
        assertEquals(1024, tall.getHeight());
    }

    @Test
    public void aCameraPhotoIsSentToo() throws Exception {
        Portal.forgetFileProviderRoots();
        ChatActivity chat = openAsModerator();
        // Registers a camera app for the capture intent, using the car accident tests' helper.
        CarAccidentActivityTest.installCamera(chat);
        // Both permissions are granted up front so the camera item starts the capture with no
        // permission request.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.shareBttn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        // The capture intent names the output file as a FileProvider content URI under
        // app_pictures whose name starts with JPEG_.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://com.cynoro.cynoro2.fileprovider/app_pictures/JPEG_"));
        // The same file on disk: the URI's last segment inside the app's external pictures folder.
        File taken = new File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment());
        // The camera returns RESULT_OK with no data, so the chat must send from the output file it
        // chose itself.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Portal.await(() -> newest().getImages_data().equals(Collections.singletonList(Uri.fromFile(taken).toString())));
    }

    @Test
    public void tappingAPictureShowsItFullScreenUntilTapped() throws Exception {
        ChatActivity chat = sendPictureFromGallery();
        // The first child of the image strip in the last row, the picture just sent.
        View picture = ((LinearLayout) row(ChatActivity.messageList.size() - 1).findViewById(R.id.imgLL)).getChildAt(0);
        picture.performClick();
        View fullScreen = chat.findViewById(R.id.fullScreenContainer);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        assertNotNull(ChatActivity.fullScreenImg.getDrawable());
        fullScreen.performClick();
        assertEquals(View.GONE, fullScreen.getVisibility());
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessages() throws Exception {
        openAsModerator();
        // Index 0 is a day header, so index 1 holds the oldest message loaded so far.
        int oldest = ChatActivity.messageList.get(1).getId();
        ChatActivity.mMessageRecycler.scrollToPosition(0);
        idle();
        // The extra 200 ms lets delayed work after the scroll run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // A smaller id at index 1 means older messages were put in front.
        Portal.await(() -> ChatActivity.messageList.get(1).getId() < oldest);
        assertTrue(ChatActivity.isFirstCall);
        int previous = 0;
        // Ids must rise down the list with headers skipped, so older messages were merged in
        // order, with none duplicated or out of place.
        for (ChatBubleModel row : ChatActivity.messageList) {
            assertTrue(row.getId() == -1 || row.getId() > previous);
            previous = Math.max(previous, row.getId());
        }
    }

    @Test
    public void newMessagesArriveWhileTheRoomIsOpenAndStopWithIt() throws Exception {
        ChatActivity chat = openAsModerator();
        // Opening the room starts ScheduledService; Robolectric only records that start, so the
        // test builds and starts the service itself.
        Intent started = shadowOf(chat.getApplication()).getNextStartedService();
        assertEquals(ScheduledService.class.getName(), started.getComponent().getClassName());
        ServiceController<ScheduledService> service = Robolectric.buildService(ScheduledService.class, started).create().startCommand(0, 1);

        // Another member sends through the portal, as if from another phone.
        Portal.chat("chat_send", 1002, 5555, new JSONObject().put("message", new JSONObject().put("content", "הגעתי").put("images", new JSONArray())));
        // One polling period of the service, enough for the new message to be fetched.
        ShadowLooper.idleMainLooper(ScheduledService.PERIOD_MS, TimeUnit.MILLISECONDS);
        Portal.await(() -> "הגעתי".equals(newest().getMessage()));
        assertEquals("יוסי לוי", newest().getMember_name());

        // Pausing the chat must stop the service.
        controller.pause();
        assertEquals(ScheduledService.class.getName(), shadowOf(chat.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        // Back from the camera or another app, the messages go on arriving
        controller.resume();
        // Resume starts it again; the new instance gets start id 2.
        service = Robolectric.buildService(ScheduledService.class, shadowOf(chat.getApplication()).getNextStartedService()).create().startCommand(0, 2);
        Portal.chat("chat_send", 1002, 5555, new JSONObject().put("message", new JSONObject().put("content", "שוב אני").put("images", new JSONArray())));
        ShadowLooper.idleMainLooper(ScheduledService.PERIOD_MS, TimeUnit.MILLISECONDS);
        Portal.await(() -> "שוב אני".equals(newest().getMessage()));
        controller.pause();
        service.destroy();
    }

    @Test
    public void aModeratorsLongPressDeletesThenRecoversAMessage() throws Exception {
        openAsModerator();
        final int last = ChatActivity.messageList.size() - 1;
        // A moderator's long press on a message removes it, and the row then shows the removal
        // text.
        row(last).findViewById(R.id.msgCL).performLongClick();
        Portal.await(() -> ChatActivity.messageList.get(last).getIs_removed() == 1);
        assertEquals("THIS MESSAGE HAS BEEN REMOVED", ((TextView) row(last).findViewById(R.id.text_message_body)).getText().toString());

        // The same long press on a removed message restores it.
        row(last).findViewById(R.id.msgCL).performLongClick();
        Portal.await(() -> ChatActivity.messageList.get(last).getIs_removed() == 0);
    }

    @Test
    public void thePushToggleChangesItsIconAndFadesItsLabel() throws Exception {
        ChatActivity chat = openAsModerator();
        // The toggle is only pressed once push is known to be on.
        Portal.await(() -> ChatActivity.isNotifAllowed);
        chat.findViewById(R.id.notifSettImg).performClick();
        Portal.await(() -> !ChatActivity.isNotifAllowed);
        assertEquals(R.drawable.chat_push_off, shadowOf(ChatActivity.notifSettImg.getDrawable()).getCreatedFromResId());
        assertEquals("התראות פוש לא פעילות", ChatActivity.notifTxt.getText().toString());
        assertEquals(View.VISIBLE, ChatActivity.notifTxt.getVisibility());
        // After 2.5 seconds the label has faded out to alpha 0, though its visibility stays as it
        // was.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(0f, ChatActivity.notifTxt.getAlpha(), 0.01f);

        chat.findViewById(R.id.notifSettImg).performClick();
        Portal.await(() -> ChatActivity.isNotifAllowed);
        assertEquals(R.drawable.chat_push_on, shadowOf(ChatActivity.notifSettImg.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theTextSizeCyclesThroughFourSizes() throws Exception {
        ChatActivity chat = openAsModerator();
        // scaledDensity turns the TextView's pixel size back into sp.
        float density = chat.getResources().getDisplayMetrics().scaledDensity;
        int last = ChatActivity.messageList.size() - 1;
        // Each click moves to the next stored value, 1, 2, 3, then back to 0; the message text is
        // 16 + 2 * value sp, so 18, 20, 22 and 16.
        for (int size : new int[]{1, 2, 3, 0}) {
            chat.findViewById(R.id.txtSizeImage).performClick();
            assertEquals(size, PreferenceManager.getDefaultSharedPreferences(chat).getInt("text_size_value", -1));
            assertEquals(16 + 2 * size, ((TextView) row(last).findViewById(R.id.text_message_body)).getTextSize() / density, 0.01f);
        }
    }

    @Test
    public void backAndTheBarButtonsReturnToThePortalWithTheirResult() throws Exception {
        // Button ids are kept as strings beside their expected web_result and parsed back below.
        for (String[] button : new String[][]{{"" + R.id.web_button_home, "home"}, {"" + R.id.web_button_card, "card"}, {"" + R.id.web_button_qr, "qr"}}) {
            ChatActivity chat = open("1001", "4321");
            // Each bar button closes the chat with RESULT_OK and names itself in web_result for
            // the portal screen.
            chat.findViewById(Integer.parseInt(button[0])).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
            assertEquals(button[1], shadowOf(chat).getResultIntent().getStringExtra("web_result"));
            assertTrue(chat.isFinishing());
        }
        ChatActivity chat = open("1001", "4321");
        // The back button also closes with RESULT_OK; only its result code is checked, not any
        // web_result.
        chat.findViewById(R.id.web_button_left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertTrue(chat.isFinishing());
    }
}
