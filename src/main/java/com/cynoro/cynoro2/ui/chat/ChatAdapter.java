/*
 * Renders a list of chat messages in a RecyclerView as three kinds of bubble: an info line, a
 * message by the current user, and a message by anyone else. getItemViewType picks the kind by
 * comparing the message's member id with ChatActivity.user_id, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder fills it. Each holder reads the text size
 * preference once when it is created. On every bind it resets its recycled views, then shows text,
 * a removed notice or a column of images, and a tapped image opens in ChatActivity's shared
 * full-screen view. For moderators, a long press on a sent or received bubble sends a Base64 JSON
 * request built from ChatActivity's static session fields.
 */
package com.cynoro.cynoro2.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoro.cynoro2.R;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so the three values must stay distinct.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private static final int VIEW_TYPE_INFO = 3;

    private Context mContext;
    /**
     * Held by reference, so the owner's later changes to the list show up here once the usual
     * RecyclerView notify calls are made.
     */
    private List<ChatBubleModel> mMessageList;
    /**
     * Built from the adapter's context and shared by both long-press handlers, which use it to
     * read the moderator flag and to send requests.
     */
    private ChatReqManager reqManager;
    private Random random = new Random();
    /**
     * Drawn once per adapter, from 0 to 9, and added into every received name colour. A member
     * keeps one colour while this adapter lives but may get another colour in a new adapter.
     */
    private final int randomColor = random.nextInt(10);

    ChatAdapter(Context context, List<ChatBubleModel> messageList) {
        mContext = context;
        mMessageList = messageList;
        reqManager = new ChatReqManager(context);
    }

    @Override
    public int getItemCount() {
        // One row per message, info rows included.
        return mMessageList.size();
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;

        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sender_bbl_chat, parent, false);
            // mContext is handed to the holder so its constructor can read the text size
            // preference.
            viewHolder = new SentMessageHolder(view, mContext);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.receiver_bbl_chat, parent, false);
            viewHolder = new ReceivedMessageHolder(view, mContext);
        } else {
            // getItemViewType returns only 1, 2 or 3, so this branch serves VIEW_TYPE_INFO.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.info_bbl_chat, parent, false);
            viewHolder = new InfoMessageHolder(view, mContext);
        }

        return viewHolder;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Looks up the message by the holder's current adapter position rather than by the
        // position argument.
        ChatBubleModel message = mMessageList.get(holder.getAdapterPosition());

        // The casts hold because onCreateViewHolder built each holder from this same view type.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_INFO:
                ((InfoMessageHolder) holder).bind(message);
        }
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        // A member id of -1 marks an info row. It is checked before the user comparison, so an
        // info row is never shown as a sent bubble.
        if (mMessageList.get(position).getMember_id() == -1)
            return VIEW_TYPE_INFO;
        else {
            // Only an exact match with the static ChatActivity.user_id makes a row a sent bubble;
            // every other member id becomes a received bubble.
            boolean isCurrentUser = ChatActivity.user_id == mMessageList.get(position).getMember_id();

            if (isCurrentUser)
                return VIEW_TYPE_MESSAGE_SENT;
            else
                return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }

    class InfoMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        LinearLayout imgContainer;

        InfoMessageHolder(View itemView, Context context) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            imgContainer = itemView.findViewById(R.id.progressLL);

            // Maps the stored size step to sp: 0 gives 14, 1 gives 16, 2 gives 18 and 3 gives 20.
            // Any other value keeps the layout's own size. This runs only in the constructor, so a
            // changed preference reaches only newly created holders.
            switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("text_size_value", 0)) {
                case 0:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    break;
                case 1:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    break;
                case 2:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
                case 3:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    break;
            }
        }

        void bind(ChatBubleModel message) {
            // An empty message shows the progressLL container instead of text. The text is cleared
            // so that a recycled holder does not keep the old string.
            if (message.getMessage().isEmpty()) {
                imgContainer.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);
                messageText.setText("");
            } else {
                messageText.setText(message.getMessage());
                messageText.setVisibility(View.VISIBLE);
                imgContainer.setVisibility(View.GONE);
            }
        }
    }

    // Inner class for ViewHolder to display send messages
    class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;
        LinearLayout imgContainer;
        ConstraintLayout msgCL;

        SentMessageHolder(View itemView, Context context) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            imgContainer = itemView.findViewById(R.id.imgLL);
            msgCL = itemView.findViewById(R.id.msgCL);

            // Body text runs from 16 to 22 sp and time text from 14 to 20 sp, with the body always
            // 2 sp larger at each step. Values outside 0 to 3 leave the layout sizes.
            switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("text_size_value", 0)) {
                case 0:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    break;
                case 1:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    break;
                case 2:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
                case 3:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    break;
            }
        }

        void bind(final ChatBubleModel message) {
            // The listener is replaced on every bind, so it always captures the message currently
            // shown in this holder.
            msgCL.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The flag is stored as a string and read at press time. Boolean.parseBoolean
                    // accepts only "true", ignoring case, so any other value skips the request.
                    String isModerator = reqManager.getDefaults(ChatActivity.PREF_KEY_IS_MODERATOR, mContext);

                    if (isModerator != null && !isModerator.isEmpty() && Boolean.parseBoolean(isModerator)) {
                        String encodedBody = "";

                        // The body carries the session fields from ChatActivity's statics plus a
                        // nested data object holding only the message id.
                        JSONObject bodyJson = new JSONObject();
                        try {
                            bodyJson.put("member_id", ChatActivity.user_id);
                            bodyJson.put("secure_num", ChatActivity.sec_number);
                            bodyJson.put("company_id", ChatActivity.company_id);
                            bodyJson.put("room_module", ChatActivity.room_module);
                            bodyJson.put("room_id", ChatActivity.room_id);

                            JSONObject dataJson = new JSONObject();
                            dataJson.put("id", message.getId());
                            bodyJson.put("data", dataJson);

                            // The JSON is encoded as UTF-8 bytes and then as Base64 with DEFAULT
                            // flags, which wrap lines and add a trailing newline. If a
                            // JSONException is thrown, encodedBody stays empty and the request
                            // below is still sent.
                            encodedBody = Base64.encodeToString(bodyJson.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A nonzero is_removed selects recoverMsgRequest; zero selects
                        // deleteMsgRequest. Both calls get the encoded body and the message id.
                        if (message.getIs_removed() != 0) {
                            reqManager.recoverMsgRequest(encodedBody, message.getId());
                        } else {
                            reqManager.deleteMsgRequest(encodedBody, message.getId());
                        }
                    }

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            // Holders are reused, so images added for the previously bound message must be removed
            // before new ones are added.
            imgContainer.removeAllViews();
            // Undoes the red colour a removed notice may have left on this recycled view.
            messageText.setTextColor(Color.BLACK);

            // Keeps the second space-separated token, so "d 12:30:00" shows "12:30:00". A value
            // with no space is shown whole.
            if (message.getDate_added().contains(" "))
                timeText.setText(message.getDate_added().split(" ")[1]);
            else
                timeText.setText(message.getDate_added());

            // Any nonzero is_removed, negative included, replaces both the text and the images
            // with the notice.
            if (message.getIs_removed() != 0) {
                messageText.setTextColor(Color.RED);
                messageText.setText("THIS MESSAGE HAS BEEN REMOVED");
            } else {
                messageText.setText(message.getMessage());

                if (!message.getMessage().isEmpty()) {
                    messageText.setText(message.getMessage());
                } else {
                    messageText.setText("");

                    // Images are built only when the message text is empty and the message is not
                    // removed.
                    if (message.getImages_data().size() > 0) {
                        for (int i = 0; i < message.getImages_data().size(); i++) {
                            final ImageView img = new ImageView(mContext);

                            // setImageURI loads the image on the spot. If the URI yields no
                            // drawable, getDrawable returns null below.
                            img.setImageURI(Uri.parse(message.getImages_data().get(i)));

                            System.out.println(message.getImages_data().get(i));

                            img.setScaleType(ImageView.ScaleType.FIT_CENTER);

                            LinearLayout.LayoutParams params;
                            // An unloadable image gets a system placeholder icon, 400 px wide with
                            // wrapped height. A loaded image is fixed at 400 by 400 pixels, not
                            // dp.
                            if (img.getDrawable() == null) {
                                img.setImageResource(android.R.drawable.ic_menu_report_image);
                                params = new LinearLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT);
                            } else {
                                params = new LinearLayout.LayoutParams(400, 400);
                            }

                            img.setLayoutParams(params);

                            // A tap passes this view's drawable object to ChatActivity's static
                            // fullScreenImg and then makes the full-screen container visible.
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Drawable fullImgDraw = img.getDrawable();

                                    ChatActivity.fullScreenImg.setImageDrawable(fullImgDraw);
                                    ChatActivity.fullScreenContainer.setVisibility(View.VISIBLE);
                                }
                            });

                            // Images stack in the container in the same order as images_data.
                            imgContainer.addView(img);
                        }
                    }
                }
            }
        }
    }

    // Inner class for ViewHolder to display received messages
    class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText, nameText;
        LinearLayout imgContainer;
        ConstraintLayout msgCL;

        ReceivedMessageHolder(View itemView, Context context) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            imgContainer = itemView.findViewById(R.id.imgLL);
            msgCL = itemView.findViewById(R.id.msgCL);

            // Body and time sizes match the sent bubble at each step, and the sender name uses the
            // same size as the time.
            switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("text_size_value", 0)) {
                case 0:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    break;
                case 1:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    break;
                case 2:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
                case 3:
                    messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    break;
            }
        }

        void bind(final ChatBubleModel message) {
            // Picks a name colour from (member_id + 10 + randomColor) % 9. For example, member 5
            // with randomColor 3 gives 18 % 9 = 0, which is black. Java's % keeps the sign, so
            // member -20 with randomColor 0 gives -10 % 9 = -1, which falls to the default, black.
            switch ((message.getMember_id() + 10 + randomColor) % 9) {
                // Black
                case 0:
                    nameText.setTextColor(Color.BLACK);
                    break;
                // Blue
                case 1:
                    nameText.setTextColor(Color.BLUE);
                    break;
                // Red
                case 2:
                    nameText.setTextColor(Color.RED);
                    break;
                // Green
                case 3:
                    nameText.setTextColor(Color.GREEN);
                    break;
                // Yellow
                case 4:
                    nameText.setTextColor(Color.YELLOW);
                    break;
                // Aqua
                case 5:
                    nameText.setTextColor(Color.CYAN);
                    break;
                // Fuschia
                case 6:
                    nameText.setTextColor(Color.MAGENTA);
                    break;
                // Grey
                case 7:
                    nameText.setTextColor(Color.GRAY);
                    break;
                case 8:
                    nameText.setTextColor(Color.MAGENTA);
                    break;
                default:
                    nameText.setTextColor(Color.BLACK);
                    break;
            }

            // Same moderator long-press handler as the sent bubble: it builds the same body and
            // picks recover or delete from is_removed.
            msgCL.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String isModerator = reqManager.getDefaults(ChatActivity.PREF_KEY_IS_MODERATOR, mContext);

                    if (isModerator != null && !isModerator.isEmpty() && Boolean.parseBoolean(isModerator)) {
                        String encodedBody = "";

                        JSONObject bodyJson = new JSONObject();
                        try {
                            bodyJson.put("member_id", ChatActivity.user_id);
                            bodyJson.put("secure_num", ChatActivity.sec_number);
                            bodyJson.put("company_id", ChatActivity.company_id);
                            bodyJson.put("room_module", ChatActivity.room_module);
                            bodyJson.put("room_id", ChatActivity.room_id);

                            JSONObject dataJson = new JSONObject();
                            dataJson.put("id", message.getId());
                            bodyJson.put("data", dataJson);

                            encodedBody = Base64.encodeToString(bodyJson.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (message.getIs_removed() != 0) {
                            reqManager.recoverMsgRequest(encodedBody, message.getId());
                        } else {
                            reqManager.deleteMsgRequest(encodedBody, message.getId());
                        }
                    }

                    return false;
                }
            });

            // Clears images from the previously bound message before this one's are added.
            imgContainer.removeAllViews();
            // Resets the colour a previous removed notice may have set on this recycled view.
            messageText.setTextColor(Color.BLACK);

            // Formats text to display time only
            if (message.getDate_added().contains(" "))
                timeText.setText(message.getDate_added().split(" ")[1]);
            else
                timeText.setText(message.getDate_added());

            // Adds name of sender to received messages
            nameText.setText(message.getMember_name());

            // Only a positive is_removed shows the notice here, while the long-press handler above
            // treats any nonzero value as removed when it picks recover or delete.
            if (message.getIs_removed() > 0) {
                messageText.setTextColor(Color.RED);
                messageText.setText("THIS MESSAGE HAS BEEN REMOVED");
            } else if (!message.getMessage().isEmpty()) {
                messageText.setText(message.getMessage());
            } else {
                messageText.setText("");

                // Reached only when the text is empty, so a message with both text and images
                // shows just its text.
                if (message.getImages_data().size() > 0) {
                    for (int i = 0; i < message.getImages_data().size(); i++) {
                        final ImageView img = new ImageView(mContext);

                        // If the URI yields no drawable, the branch below shows the placeholder
                        // icon and sizes it like the sent bubble does.
                        img.setImageURI(Uri.parse(message.getImages_data().get(i)));
                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        LinearLayout.LayoutParams params;
                        if (img.getDrawable() == null) {
                            img.setImageResource(android.R.drawable.ic_menu_report_image);
                            params = new LinearLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else {
                            params = new LinearLayout.LayoutParams(400, 400);
                        }

                        img.setLayoutParams(params);

                        // A tap shows this image's drawable in ChatActivity's shared full-screen
                        // view.
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Drawable fullImgDraw = img.getDrawable();

                                ChatActivity.fullScreenImg.setImageDrawable(fullImgDraw);
                                ChatActivity.fullScreenContainer.setVisibility(View.VISIBLE);
                            }
                        });

                        imgContainer.addView(img);
                    }
                }
            }
        }
    }
}
