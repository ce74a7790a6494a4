/*
 * Sends every chat request through one lazily created Volley queue as a POST with a single form
 * field, data, that holds the caller's Base64 payload, and hands the parsed JSON answer to a
 * per-call Answer. The answers write straight into ChatActivity's static message list, flags,
 * adapter and views, so that list is shared with the screen and with ScheduledService, which polls
 * through its own instance. Incoming messages pass through toModel, which caches their images, and
 * then appendMessage, which skips known ids and inserts day rows; showNewest then refreshes the
 * list and scrolls to its end.
 */
package com.cynoro.cynoro2.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the portal's chat: each call posts the Base64 payload that ChatActivity builds and
 * shows the answer in ChatActivity's shared views and message list.
 */
public class ChatReqManager {

    // A member status that needs no memberStatusPermission: the member may write
    static final int STATUS_ACTIVE = 2;

    /**
     * Used to create the queue, find the cache folder, write preferences and start
     * ScheduledService.
     */
    private Context context;
    /**
     * Null until the first post, and null again after closeRequestQueues.
     */
    private RequestQueue queue;

    /**
     * Callback for a parsed answer; a JSONException thrown here is caught in post and printed, and
     * any list changes made before the throw stay.
     */
    interface Answer {
        void onAnswer(JSONObject json) throws JSONException;
    }

    public ChatReqManager(Context context) {
        this.context = context;
    }

    private void post(String app, final String base64, final Answer answer) {
        // A new queue after closeRequestQueues, so the screen can go on after a pause
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        // The app value picks the portal action in the query string; every call goes to the same
        // host.
        queue.add(new StringRequest(Request.Method.POST, "https://portal.example/?app=" + app,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Volley delivers answers on the main thread, which is why the Answers
                            // can touch ChatActivity's views directly.
                            answer.onAnswer(new JSONObject(response));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure is only logged; the Answer is not called, so
                        // nothing on screen changes.
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The payload travels form-encoded as the single field data.
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", base64);
                return params;
            }
        });
    }

    /**
     * The first page: the newest messages, oldest first, with a row for each day.
     */
    public void getMessages(String base64) {
        post("chat_messages", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // Rows go after whatever the list already holds, and lastDay decides whether the
                // first of them gets a day row.
                appendMessages(json.getJSONArray("messages"));
                ChatActivity.isHasOlderMsg = json.getBoolean("has_older");
                ChatActivity.isAllowedLoadData = true;
                showNewest();
                if (ChatActivity.messageList.size() > 0) {
                    // Polling starts only once something is shown; a further startService while
                    // the service runs only reaches onStartCommand, so a single poll loop runs.
                    context.startService(new Intent(context, ScheduledService.class));
                }
            }
        });
    }

    /**
     * Messages newer than the newest one shown, as ScheduledService asks for them.
     */
    public void getNewMessages(String base64) {
        post("chat_messages", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // appendMessages counts what the portal returned, not what was actually added, so
                // a poll that brings only ids already shown still refreshes and scrolls.
                if (appendMessages(json.getJSONArray("messages")) > 0) {
                    showNewest();
                }
            }
        });
    }

    /**
     * The page before the oldest message shown; it takes the place of the loading row (id -2).
     */
    public void getOlderMessages(String base64) {
        post("chat_messages", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                List<ChatBubleModel> older = new ArrayList<>();
                // Starts empty so the first message always opens a day row; after the loop it
                // holds the day of the page's newest message.
                String day = "";
                JSONArray messages = json.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    ChatBubleModel message = toModel(messages.getJSONObject(i));
                    // The day is the part of date_added before the first space, so a value of the
                    // form "<day> <time>" gives "<day>".
                    String messageDay = message.getDate_added().split(" ")[0];
                    if (!messageDay.equals(day)) {
                        day = messageDay;
                        older.add(dayRow(day));
                    }
                    older.add(message);
                }

                List<ChatBubleModel> list = ChatActivity.messageList;
                // The loading row is dropped first so that the day check below sees the list's
                // real first row.
                if (list.size() > 0 && list.get(0).getId() == -2) {
                    list.remove(0);
                }
                // The older page ends with its own row for the day that the list began with
                if (list.size() > 0 && list.get(0).getId() == -1 && list.get(0).getMessage().equals(day)) {
                    list.remove(0);
                }
                // The page goes in front; lastDay is left alone because the end of the list does
                // not change.
                list.addAll(0, older);
                ChatActivity.isHasOlderMsg = json.getBoolean("has_older");
                ChatActivity.isFirstCall = true;
                // Refreshes without scrolling to the end, unlike showNewest.
                ChatActivity.mMessageAdapter.notifyDataSetChanged();
            }
        });
    }

    public void submitMessage(String base64, final String currentDate, final String formattedDate, final String text, final int user_id) {
        post("chat_send", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // The sent message is added locally with the id the portal assigned, currentDate
                // as its day and an empty name and image; when a later poll returns the same id,
                // appendMessage skips it.
                appendMessage(currentDate, new ChatBubleModel(formattedDate, json.getInt("id"), "", new ArrayList<String>(), user_id, "", text, 0));
                showNewest();
            }
        });
    }

    public void submitMessageImages(String base64, final String currentDate, final String formattedDate, final List<String> images, final int user_id) {
        post("chat_send", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // As in submitMessage, but with the picked image list and empty text.
                appendMessage(currentDate, new ChatBubleModel(formattedDate, json.getInt("id"), "", images, user_id, "", "", 0));
                showNewest();
            }
        });
    }

    /**
     * Keeps whether the member moderates the room, and limits a member who may not write.
     */
    public void isModerator(String base64) {
        post("chat_member", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // Stored as the string "true" or "false", since the preference helper keeps only
                // strings.
                BaseActivity.setDefaults(ChatActivity.PREF_KEY_IS_MODERATOR, String.valueOf(json.getBoolean("is_moderator")), context);
                int status = json.getInt("status");
                // Any status other than 2 hands the portal's content text to ChatActivity.
                if (status != STATUS_ACTIVE) {
                    ChatActivity.memberStatusPermission(status, context, json.getString("content"));
                }
            }
        });
    }

    public void getPushNotificationsStatus(String base64) {
        post("chat_push_status", base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                showPushStatus(json.getBoolean("push"));
            }
        });
    }

    public void enableNotifications(String base64) {
        changeNotifications("chat_push_on", base64);
    }

    public void disableNotifications(String base64) {
        changeNotifications("chat_push_off", base64);
    }

    /**
     * Turning pushes on and off shares one answer handler; only the app value differs.
     */
    private void changeNotifications(String app, String base64) {
        post(app, base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                showPushStatus(json.getBoolean("push"));
                // The label that ChatActivity set is raised into view, then fades again
                ChatActivity.notifTxt.animate().alpha(1).setStartDelay(0).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ChatActivity.notifTxt.animate().alpha(0).setStartDelay(1500).setDuration(500);
                    }
                });
            }
        });
    }

    private void showPushStatus(boolean allowed) {
        // The flag and the icon follow the portal's reported state, not the state that was asked
        // for.
        ChatActivity.isNotifAllowed = allowed;
        ChatActivity.notifSettImg.setImageResource(allowed ? R.drawable.chat_push_on : R.drawable.chat_push_off);
    }

    public void deleteMsgRequest(String base64, int id) {
        changeRemoved("chat_remove", base64, id);
    }

    public void recoverMsgRequest(String base64, int id) {
        changeRemoved("chat_recover", base64, id);
    }

    private void changeRemoved(String app, String base64, final int id) {
        post(app, base64, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                List<ChatBubleModel> list = ChatActivity.messageList;
                // Every row with that id is updated and redrawn at its own position.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId() == id) {
                        list.get(i).setIs_removed(json.getInt("is_removed"));
                        ChatActivity.mMessageAdapter.notifyItemChanged(i);
                    }
                }
            }
        });
    }

    /**
     * Delegates to the shared preference read, using the context passed in rather than the one
     * held here.
     */
    public String getDefaults(String key, Context context) {
        return BaseActivity.getDefaults(key, context);
    }

    public void closeRequestQueues() {
        if (queue != null) {
            // Stopping halts the queue's dispatchers, and clearing the field makes the next post
            // build a new queue.
            queue.stop();
            queue = null;
        }
    }

    private int appendMessages(JSONArray messages) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            ChatBubleModel message = toModel(messages.getJSONObject(i));
            // The day key comes from the message's own date_added.
            appendMessage(message.getDate_added().split(" ")[0], message);
        }
        return messages.length();
    }

    /**
     * Adds a message at the end, after a row for its day when the day changes. A message that is
     * already shown, such as one sent here and then polled, is not added again.
     */
    private static void appendMessage(String day, ChatBubleModel message) {
        // Scans the whole list for each message, so a page of n messages against m rows costs
        // about n times m checks.
        for (ChatBubleModel row : ChatActivity.messageList) {
            if (row.getId() == message.getId()) {
                return;
            }
        }
        // lastDay is the day of the last row appended; a new day gets its day row first. Two
        // messages from day A and one from day B give A row, message, message, B row, message.
        if (!day.equals(ChatActivity.lastDay)) {
            ChatActivity.lastDay = day;
            ChatActivity.messageList.add(dayRow(day));
        }
        ChatActivity.messageList.add(message);
    }

    private static ChatBubleModel dayRow(String day) {
        // Both date and message carry the day text; id and member_id -1 mark the row as a day row.
        return new ChatBubleModel(day, -1, "", new ArrayList<String>(), -1, "", day, 0);
    }

    private static void showNewest() {
        ChatActivity.mMessageAdapter.notifyDataSetChanged();
        ChatActivity.mMessageRecycler.scrollToPosition(ChatActivity.messageList.size() - 1);
    }

    private ChatBubleModel toModel(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        List<String> images = new ArrayList<>();
        // getJSONArray makes images a required field; a message without it throws, and the rest of
        // the page is not added.
        JSONArray data = json.getJSONArray("images");
        for (int i = 0; i < data.length(); i++) {
            images.add(cacheImage(id, i, data.getString(i)));
        }
        // Only member_image is optional; optString gives an empty string when it is absent.
        return new ChatBubleModel(json.getString("date_added"), id, json.optString("member_image"), images,
                json.getInt("member_id"), json.getString("member_name"), json.getString("message"), json.getInt("is_removed"));
    }

    /**
     * Bubbles load only local URIs, so an image that the portal sends as a data URI is kept in
     * the cache and shown from there.
     */
    private String cacheImage(int id, int index, String image) {
        // The name depends only on the message id and image index, so polling a message again
        // rewrites the same file.
        File file = new File(context.getCacheDir(), "chat_" + id + "_" + index + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Everything after the first comma is decoded, which drops a data-URI header; with no
            // comma, indexOf gives -1 and the whole string is decoded.
            out.write(Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file URI is returned even when writing failed.
        return Uri.fromFile(file).toString();
    }
}
