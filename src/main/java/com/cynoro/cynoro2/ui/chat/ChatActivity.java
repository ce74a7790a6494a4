/*
 * Runs one chat room screen: it reads the member and room ids from string extras, shows the room's
 * messages through ChatAdapter, and sends typed text or picked and camera images. Every server
 * request body is a JSON object with member_id, secure_num, company_id, room_module, room_id and a
 * nested "data" object, encoded as UTF-8 Base64 and passed to ChatReqManager. The room identity,
 * message list, adapter and several views are static, so the static body builders and
 * memberStatusPermission read them without an instance. Scrolling to the top loads an older page
 * before the oldest shown id. onResume starts ScheduledService when messages exist, and onPause
 * and onDestroy stop it and close the request queues.
 */
package com.cynoro.cynoro2.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cynoro.cynoro2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static and so is shared by every instance; onCreate rebinds the views and starts a
 * new message list, so the newest created instance is the one the static members act on.
 */
public class ChatActivity extends AppCompatActivity{

    /**
     * Static so the static helpers and listeners can reach the list view without an instance.
     */
    static RecyclerView mMessageRecycler;

    Button sendBtn;
    EditText textET;

    /**
     * These two codes tell gallery results from camera results in onActivityResult.
     */
    private final int REQUEST_GALLERY_PIC = 11001;
    private final int REQUEST_CAMERA_PIC = 11002;
    Button imgSendBtn;
    ImageView loadHistoryImg;
    ImageView imgTxtSize;

    /**
     * Parsed from the "member_id" and "member_sec" extras and sent as member_id and secure_num in
     * every request body built here.
     */
    protected static int user_id;
    protected static int sec_number;
    /**
     * Room identity from the intent extras, copied into every request body.
     */
    static int company_id;
    static int room_id;
    static int room_module;

    static ImageView notifSettImg;
    static TextView notifTxt;
    /**
     * Decides which request the notification toggle sends and which text it shows; starts true.
     */
    public static boolean isNotifAllowed = true;
    public static String PREF_KEY_IS_MODERATOR = "PREF_KEY_IS_MODERATOR";

    /**
     * Kept in a field so the text size button can re-attach the same vertical layout manager.
     */
    LinearLayoutManager llManager;

    static ImageView fullScreenImg;
    /**
     * Overlay for one enlarged image; tapping anywhere on it hides it.
     */
    static ConstraintLayout fullScreenContainer;

    /**
     * The text input area and the read-only panel are alternatives: memberStatusPermission hides
     * the first and shows the second for status 1.
     */
    static ConstraintLayout textChatCL;
    static ConstraintLayout readOnlyCL;

    static TextView readOnlyTV;

    /**
     * Ordered oldest first: index 0 is the top row and gives the id for older loads, and the last
     * item gives the newest date. A loader placeholder with id -2 may sit at index 0 while an
     * older page is requested.
     */
    static List<ChatBubleModel> messageList = new ArrayList<>();


    static ChatAdapter mMessageAdapter;

    static String lastDay = "";
    /**
     * Set by createImageFile before the camera opens and read back when the camera result arrives;
     * static, so it is not tied to one instance.
     */
    static String mCurrentPhotoPath;

    /**
     * The scroll listener never asks for older messages unless this is true.
     */
    public static boolean isHasOlderMsg;
    /**
     * Lets only one older-page request start at a time; the listener clears it just before
     * inserting the placeholder and sending the request.
     */
    static boolean isFirstCall = true;
    /**
     * Reset to false on each create; top-of-list loading also needs it to be true.
     */
    static boolean isAllowedLoadData = false;


    /**
     * Page size for both the first load and each older page.
     */
    private static int limit = 20;
    public static boolean isActivityRunning;
    /**
     * The newest created instance; the dialog in memberStatusPermission finishes this one.
     */
    static Activity activity = null;

    /**
     * Used for both the camera and the storage permission requests.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 11003;

    /**
     * Order matters: the request manager exists before the status calls, the ids are parsed before
     * any body is built, and the adapter is attached before the first message request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Bind request manager
        reqManager = new ChatReqManager(ChatActivity.this);

        // initiate lists
        messageList = new ArrayList<>();
        lastDay = "";
        isAllowedLoadData = false;

        activity = this;

        isActivityRunning = true;

        backBtn = findViewById(R.id.web_button_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "web_result" extra tells the caller which destination was chosen.
                setResult(RESULT_OK);
                finish();
            }
        });
        homeBtn = findViewById(R.id.web_button_home);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("web_result", "home");
                setResult(RESULT_OK, result);
                finish();
            }
        });
        cardBtn = findViewById(R.id.web_button_card);
        cardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("web_result", "card");
                setResult(RESULT_OK, result);
                finish();
            }
        });
        qrBtn = findViewById(R.id.web_button_qr);
        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("web_result", "qr");
                setResult(RESULT_OK, result);
                finish();
            }
        });

        textChatCL = findViewById(R.id.textChatContainer);
        mMessageRecycler = findViewById(R.id.rclView);
        sendBtn = findViewById(R.id.sendBttn);
        imgSendBtn = findViewById(R.id.shareBttn);
        textET = findViewById(R.id.editText);
        loadHistoryImg = findViewById(R.id.loadHistoryImg);
        imgTxtSize = findViewById(R.id.txtSizeImage);
        notifSettImg = findViewById(R.id.notifSettImg);
        notifTxt = findViewById(R.id.notifSettTxt);

        fullScreenContainer = findViewById(R.id.fullScreenContainer);
        fullScreenImg = findViewById(R.id.fullScreenImg);

        readOnlyCL = findViewById(R.id.readOnlyCL);
        readOnlyTV = findViewById(R.id.readOnltTV);

        // The input area starts visible; a status reply through memberStatusPermission can swap it
        // for the read-only panel.
        textChatCL.setVisibility(View.VISIBLE);




        Intent intent = getIntent();
        // Each id arrives as a string extra; a missing or non-numeric value makes Integer.parseInt
        // throw NumberFormatException and stops onCreate.
        user_id = Integer.parseInt(intent.getStringExtra("member_id"));
        sec_number = Integer.parseInt(intent.getStringExtra("member_sec"));
        company_id = Integer.parseInt(intent.getStringExtra("company_id"));
        room_id = Integer.parseInt(intent.getStringExtra("room_id"));
        room_module = Integer.parseInt(intent.getStringExtra("room_module"));

        /**
         * Init view and set layout manager
         */
        llManager=new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);

        /**
         * Check is moderator or not
         */
        reqManager.isModerator(base64ForIsModerator());
        reqManager.getPushNotificationsStatus(base64ForIsModerator());



        /**
         * Image picker
         */
        final PickerItemModel[] pickerItems = new PickerItemModel[]{
                new PickerItemModel("צלם", android.R.drawable.ic_menu_camera),
                new PickerItemModel("בחר מהגלריה", android.R.drawable.ic_menu_gallery)
        };
        // Wraps the picker items so each dialog row shows its icon to the left of the label.
        ListAdapter adapter = new ArrayAdapter<PickerItemModel>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                pickerItems){
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);

                //Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(pickerItems[position].icon, 0, 0, 0);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };




        /**
         * Send button listener
         */
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is skipped; a message of spaces has length above zero and is
                // sent.
                if(textET.getText().toString().isEmpty()){
                    return;
                }
                // If sendDataMessage throws, this empty object is what gets encoded and submitted.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = sendDataMessage(
                            company_id,
                            room_module,
                            room_id,
                            textET.getText().toString(),
                            new JSONArray()
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Base64.DEFAULT wraps lines and ends with a newline, the same encoding used for
                // every body in this class.
                String base64 = Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                Date date = new Date();
                // Both strings come from the same Date, so the day string and the full "yyyy-MM-dd
                // HH:mm:ss" timestamp always agree; both use the device's default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = dateFormat.format(date);

                dateFormat = new SimpleDateFormat("yyyy-MM-dd" + " " + "HH:mm:ss"); //date format
                String formattedDate = dateFormat.format(date);

                // The text is read again here before it is cleared on the next line.
                reqManager.submitMessage(base64, currentDate, formattedDate, textET.getText().toString(), user_id);
                textET.setText("");

            }
        });


        /**
         * Keyboard listener (Listen to keyboard events)
         * Scroll recycle view when keyboard is on or down
         */
        mMessageRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom means the list area shrank, for example when the keyboard
                // opens, and a larger one that it grew; both cases wait 100 ms for the layout to
                // settle and then scroll to the end.
                if (bottom < oldBottom)  {
                    mMessageRecycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(messageList.size() > 0){
                                mMessageRecycler.smoothScrollToPosition(messageList.size());
                            }
                        }
                    }, 100);
                }
                else if (bottom > oldBottom)  {
                    mMessageRecycler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(messageList.size() > 0){
                                mMessageRecycler.smoothScrollToPosition(messageList.size());
                            }
                        }
                    }, 100);
                }
            }
        });


        /**
         * Reciecle view listener (Listen to scroll events)
         * Load older data when reciecle view scrol up
         */
        mMessageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {

                // Three gates come before any older load: a non-empty list, the server saying
                // there is more, and, below, being at the very top with loading allowed.
                if(messageList.size() == 0){ //if messageList is empty return
                    return;
                }
                if(!isHasOlderMsg){
                    return;
                }
                // canScrollVertically(-1) is false only when the list can't move further up, that
                // is, the first row is fully shown.
                if (!recyclerView.canScrollVertically(-1) && isAllowedLoadData) {
                    // After 100 ms the top and isFirstCall are checked again, so a fling that only
                    // passes the top, or a second scroll event, does not start another request.
                    loadHistoryImg.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!recyclerView.canScrollVertically(-1) && isFirstCall) {
                                isFirstCall = false;

                                // -2 stands for "no id found" and stops the request.
                                int messageId = -2;
                                if(messageList.size() > 0){
                                    ChatBubleModel chatModel = messageList.get(0);
                                    // A first item with id -1 is skipped and the id is taken from
                                    // the second item.
                                    if(chatModel.getId() == -1){
                                        chatModel = messageList.get(1);
                                    }
                                    messageId = chatModel.getId();
                                }
                                if(messageId == -2){
                                    return;
                                }

                                // Inserts a placeholder row with id -2 at the top. For example,
                                // the list [A(id 57), B] becomes [placeholder, A, B] and the
                                // request asks for messages before id 57.
                                messageList.add(0, new ChatBubleModel("", -2, "", new ArrayList<String>(), -1, "", "", 0));
                                mMessageAdapter.notifyItemRangeInserted(0, 1);
                                // The old first row, now at index 1, is rebound as well as the new
                                // row being inserted.
                                mMessageAdapter.notifyItemChanged(1);

                                reqManager.getOlderMessages(base64ForOlderData(messageId));
                            }
                        }
                    }, 100);
                }
            }
        });


        /**
         * Change notification setting - allow or disable notifications
         */
        notifSettImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is picked from the flag before the request goes out, so it describes
                // the state after the toggle; it starts fully transparent.
                String str = "";
                if (isNotifAllowed) {
                    str = "התראות פוש לא פעילות";
                } else {
                    str = "התראות פוש פעילות";
                }
                notifTxt.setVisibility(View.VISIBLE);
                notifTxt.setAlpha(0);
                notifTxt.setText(str);

                // The flag itself is not changed here; this only sends the request that matches
                // its current value.
                if (isNotifAllowed) {
                    reqManager.disableNotifications(base64ForIsModerator());
                } else {
                    reqManager.enableNotifications(base64ForIsModerator());
                }
            }
        });


        imgTxtSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the next size step, then detaches and re-attaches the layout manager and
                // adapter and rebinds every row so the list is redrawn with the new setting,
                // returning to the newest message.
                setTextSize();

                mMessageRecycler.setLayoutManager(null);
                mMessageRecycler.setAdapter(null);
                mMessageRecycler.setLayoutManager(llManager);
                mMessageRecycler.setAdapter(mMessageAdapter);
                if (messageList.size() > 0) {
                    mMessageRecycler.scrollToPosition(messageList.size()-1);
                }

                mMessageAdapter.notifyDataSetChanged();
            }
        });


        /**
         * full screen image click listener
         * hide full screen image
         */
        fullScreenContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullScreenContainer.setVisibility(View.GONE);
            }
        });


        /**
         * Image picker button listener
         */
        imgSendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder.setTitle("בחר");
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) { //camera
                            // From API 23 camera permission is asked first and storage permission
                            // second, one per tap; the camera opens from this tap only when both
                            // are already granted. Older versions grant at install and open it at
                            // once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
                                } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_CAMERA_PERMISSION_CODE);
                                } else {
                                    dispatchTakePictureIntent();
                                }
                            } else {
                                dispatchTakePictureIntent();
                            }
                            dialog.cancel();
                        } else { //gallery
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                // With multiple selection, API 18 and later return the picks as
                                // ClipData, which onActivityResult reads.
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GALLERY_PIC);
                        }
                    }
                });
                builder.show();
            }
        });


        setupAdapter();

        try {
            // First load, limited to 20 messages; a JSONException here is only logged and no
            // request is sent.
            reqManager.getMessages(getData(company_id, room_module, room_id, limit));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets whatever result a button set
        // earlier, or the default cancelled result if none did.
        finish();
    }

    /**
     * The parameters shadow the static fields of the same names, while member_id and secure_num
     * still come from the statics. The body looks like {"member_id":…, "secure_num":…,
     * "company_id":…, "room_module":…, "room_id":…, "data":{"limit":20}}.
     */
    private String getData(int company_id, int room_module, int room_id, int limit) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("member_id", user_id);
        jsonObject.put("secure_num", sec_number);
        jsonObject.put("company_id", company_id);
        jsonObject.put("room_module", room_module);
        jsonObject.put("room_id", room_id);

        JSONObject parentObs = new JSONObject();
        parentObs.put("limit", limit);
        jsonObject.put("data", parentObs);
        return Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
    }


    /**
     * Body with an empty "data" object, shared by the moderator check, the push status query and
     * both notification toggles. A JSONException is logged and whatever was put so far is still
     * encoded.
     */
    static String  base64ForIsModerator() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("member_id", ChatActivity.user_id);
            jsonObject.put("secure_num", ChatActivity.sec_number);
            jsonObject.put("company_id", company_id);
            jsonObject.put("room_module", room_module);
            jsonObject.put("room_id", room_id);
            JSONObject parentObs = new JSONObject();
            jsonObject.put("data", parentObs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
    }


    /**
     * Asks for messages newer than the newest one held: limit 0 and min_date set to the date of
     * the last list item, or the current time as "yyyy-MM-dd HH:mm:ss" when the list is empty.
     */
    static String base64ForUpdateData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("member_id", ChatActivity.user_id);
            jsonObject.put("secure_num", ChatActivity.sec_number);
            jsonObject.put("company_id", company_id);
            jsonObject.put("room_module", room_module);
            jsonObject.put("room_id", room_id);
            JSONObject parentObs = new JSONObject();
            parentObs.put("limit", 0);

            if(messageList.size() > 0){
                ChatBubleModel chatModel = ChatActivity.messageList.get(ChatActivity.messageList.size()-1);
                parentObs.put("min_date", chatModel.getDate_added());
            }else{
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd" + " " + "HH:mm:ss"); //date format
                String formattedDate = dateFormat.format(date);
                parentObs.put("min_date", formattedDate);
            }
            jsonObject.put("data", parentObs);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
    }


    /**
     * Asks for one page of limit messages before the given id, for example {"limit":20,
     * "direction":"beforeId", "id":57} under "data".
     */
    static String base64ForOlderData(int id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("member_id", user_id);
            jsonObject.put("secure_num", sec_number);
            jsonObject.put("company_id", company_id);
            jsonObject.put("room_module", room_module);
            jsonObject.put("room_id", room_id);

            JSONObject parentObs = new JSONObject();
            parentObs.put("limit", limit);
            parentObs.put("direction", "beforeId");
            parentObs.put("id", id);

            jsonObject.put("data", parentObs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
    }


    /**
     * Does the same teardown as onPause; any exception is caught so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            isActivityRunning = false;
            reqManager.closeRequestQueues();
            Intent intent = new Intent(this, ScheduledService.class);
            intent.setAction("STOP");
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            isActivityRunning = false;
            reqManager.closeRequestQueues();
            Intent intent = new Intent(this, ScheduledService.class);
            intent.setAction("STOP");
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * ScheduledService is started only when some messages are already shown; with an empty list
     * nothing is started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;
        if(messageList.size() > 0){
            startService(new Intent(ChatActivity.this, ScheduledService.class));
        }
    }


    private List<ChatBubleModel> loadOldData(){
        List<ChatBubleModel> messageList = new ArrayList<>();
        boolean card = false;
        for (int i = 0; i < 10; i++) {
            if (!card){
                messageList.add(new ChatBubleModel("1/1/12 1:1:1", i, "", new ArrayList<String>(), 1, "name", "some OLD message", 0));
                card = true;
            } else {
                messageList.add(new ChatBubleModel("1/1/12 1:1:1", i, "", new ArrayList<String>(), 0, "name", "some OLD message", 0));
                card = false;
            }
        }
        return messageList;
    }



    private View backBtn;
    private View homeBtn;
    private View cardBtn;
    private View qrBtn;
    private int firstTop;

    /**
     * Cycles the stored step through 0, 1, 2, 3 and back to 0; with no stored value the first tap
     * stores 1. apply() writes in the background, but the in-memory preferences change at once.
     */
    void setTextSize(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int size = prefs.getInt("text_size_value", 0);
        size = size+1;
        if (size>3) {
            size = 0;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("text_size_value", size);
        editor.apply();
    }


    /**
     * Wraps the static list in a new adapter and attaches it with the shared layout manager;
     * setHasFixedSize tells the list that its own size does not depend on the adapter's contents.
     */
    private void setupAdapter() {
        mMessageAdapter = new ChatAdapter(this, messageList);
        mMessageAdapter.notifyDataSetChanged();
        mMessageRecycler.setLayoutManager(llManager);
        mMessageRecycler.setAdapter(mMessageAdapter);
        mMessageRecycler.setHasFixedSize(true);
        if (messageList.size() > 0) {
            mMessageRecycler.scrollToPosition(messageList.size()-1);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A pick or photo that the user cancels sends nothing.
        switch (requestCode) {
            case REQUEST_GALLERY_PIC:
                // Collects the picked image URIs as strings: several come as ClipData items, a
                // single pick as getData().
                List<String> selectedImgs = new ArrayList<>();
                if (null != data){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                        ClipData clipData = data.getClipData();
                        if(clipData != null){
                            for(int i = 0; i < clipData.getItemCount(); i++){
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                selectedImgs.add(uri.toString());
                            }
                        }else{
                            Uri muri = data.getData();
                            selectedImgs.add(muri.toString());
                        }
                    }else{
                        Uri muri = data.getData();
                        selectedImgs.add(muri.toString());
                    }
                }
                // URIs are gathered whenever data is present, but images are sent only for
                // RESULT_OK.
                if (resultCode == RESULT_OK) {
                    addNewImageMessage(selectedImgs);
                }

                break;
            case REQUEST_CAMERA_PIC:
                if (resultCode == RESULT_OK) {
                    // Loads the photo the camera wrote to mCurrentPhotoPath, saves a copy to the
                    // public Pictures folder, then sends it by its file URI; a failed load skips
                    // only the copy.
                    File imgFile = new File(mCurrentPhotoPath);
                    Uri imgURI = Uri.fromFile(imgFile);
                    try {
                        Bitmap mBp = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imgFile));
                        SaveImage(mBp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    List<String> selectedImages = new ArrayList<>();
                    if (imgURI != null) {
                        selectedImages.add(String.valueOf(imgURI));
                        addNewImageMessage(selectedImages);
                    }
                }
                break;
        }
    }


    /**
     * Builds one image message from all selected URIs: each is loaded, turned upright from its
     * EXIF orientation, scaled to at most 1024 pixels per side, compressed as JPEG at quality 70
     * and added as a "data:image/jpeg;base64," string. An image that fails to load is left out, so
     * the array can hold fewer entries than selectedImgs.
     */
    void addNewImageMessage(List<String> selectedImgs){
        JSONArray imgsArr = new JSONArray();

        for (int i = 0; i < selectedImgs.size(); i++) {

            try {
                Uri filePath = Uri.parse(selectedImgs.get(i));
                Bitmap mBp = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                int orientation = 0;
                try {
                    // EXIF is read from the URI's path; when that can't be read, orientation stays
                    // 0 and the image is left unrotated.
                    ExifInterface exif = new ExifInterface(filePath.getPath());
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(mBp != null){
                    Matrix mat = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        mat.postRotate(90);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        mat.postRotate(180);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        mat.postRotate(270);
                    }
                    // With no rotation set, the matrix is the identity and this returns an
                    // unrotated copy.
                    mBp = Bitmap.createBitmap(mBp, 0, 0, mBp.getWidth(), mBp.getHeight(), mat, false);
                }

                String img = BitMapToString(getResizedBitmap(mBp));
                imgsArr.put("data:image/jpeg;base64," + img);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // An image message has empty content and the images array in place of text.
            jsonObject = sendDataMessage(
                    company_id,
                    room_module,
                    room_id,
                    "",
                    imgsArr
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String base64 = Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateFormat.format(date);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd" + " " + "HH:mm:ss"); //date format
        String formattedDate = dateFormat.format(date);

        // Both the encoded body and the raw URI strings are passed on.
        reqManager.submitMessageImages(base64, currentDate, formattedDate, selectedImgs, user_id);
    }


    /**
     * Opens the camera only when some app can handle the capture intent and a target file was
     * created; the photo is written to that file through a FileProvider URI.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".fileprovider" and has to match a
                // provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this,
                        this.getPackageName() + ".fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_PIC);
            }
        }
    }

    /**
     * createTempFile adds random digits between the prefix and the ".jpg" suffix, so each call
     * gets a new file in the app's own external Pictures folder. The path is kept for the camera
     * result.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + System.currentTimeMillis() + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the public Pictures folder under "_" plus a
     * random number from 0 to 9999, then asks the media scanner to index it; the scan result is
     * only logged.
     */
    private void SaveImage(Bitmap finalBitmap) {

        String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(root);
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "_"+ n +".jpg";
        File file = new File (myDir, fname);
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaScannerConnection.scanFile(this, new String[] { file.toString() },
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri)
                    {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }



    /**
     * Wraps one message as {"data":{"message":{"content":…, "images":[…]}}} next to the room
     * identity fields; text messages pass an empty array and image messages pass empty content.
     */
    public JSONObject sendDataMessage(int mCompany_id, int module, int room_id, String msg_content, JSONArray imgsArr) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("member_id", user_id);
        jsonObject.put("secure_num", sec_number);
        jsonObject.put("company_id", mCompany_id);
        jsonObject.put("room_module", module);
        jsonObject.put("room_id", room_id);

        JSONObject parentObs = new JSONObject();
        JSONObject messageObs = new JSONObject();
        messageObs.put("content", msg_content);
        messageObs.put("images", imgsArr);
        parentObs.put("message", messageObs);
        jsonObject.put("data", parentObs);
        return jsonObject;
    }

    /**
     * Compresses as JPEG at quality 70 and returns the bytes as Base64 with line wraps.
     */
    public String BitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte [] b=baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }



    /**
     * Reverses BitMapToString; returns null when Base64 decoding throws, and decodeByteArray
     * itself returns null for bytes it can't decode.
     */
    public Bitmap StringToBitMap(String encodedString){
        try {
            byte [] encodeByte= Base64.decode(encodedString,Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            e.getMessage();
            return null;
        }
    }


    /**
     * Keeps the aspect ratio and caps the longer side at 1024. For example 4000x3000 has ratio
     * 1.333, giving 1024x(int)(1024/1.333) = 1024x768; 3000x4000 gives 768x1024; a square
     * 2048x2048 takes the else branch and becomes 1024x1024; 800x600 stays as it is.
     */
    public static Bitmap getResizedBitmap(Bitmap image){
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        int MAX_WH = 1024;

        int newWidth = 0;
        int newHeight = 0;
        float ratio = (float)imgWidth / (float)imgHeight;
        if (MAX_WH < imgWidth || MAX_WH < imgHeight){
            if (ratio > 1) { // width bigger then height
                newWidth = MAX_WH;
                newHeight = (int)(newWidth / ratio);
            } else { // height bigger or equal to width
                newHeight = MAX_WH;
                newWidth = (int)(newHeight * ratio);
            }
        } else {
            newWidth = imgWidth;
            newHeight = imgHeight;
        }
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }

    /**
     * Created in onCreate and used by every listener and lifecycle method here.
     */
    ChatReqManager reqManager;



    /**
     * Status 1 swaps the input area for the read-only panel showing content. Any other status
     * shows an alert after 3 seconds: 0 is no access, -1 is banned, and other values give an empty
     * title and message. OK finishes the static activity, not necessarily mContext. The Handler is
     * bound to the calling thread's Looper, so the call must come from a thread that has one.
     */
    static void memberStatusPermission(final int status, final Context mContext, String content) {

        if (status == 1) {

            textChatCL.setVisibility(View.GONE);
            readOnlyCL.setVisibility(View.VISIBLE);
            readOnlyTV.setText(content);

        } else {

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String title = "";
                    String message = "";
                    if (status == 0) {
                        title = "No Access";
                        message = "You have no access to this chat";
                    } else if (status == -1) {
                        title = "Banned";
                        message = "You are banned from this chat";
                    }

                    new AlertDialog.Builder(mContext)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ChatActivity.activity.finish();
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }, 3_000);
        }
    }

}
