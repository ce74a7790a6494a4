/*
 * Holds the values of one chat row, all set in the constructor. Only is_removed can change
 * afterwards, through its setter. Every row, whether a message, a day row or the loading row, has
 * the same shape, so the adapter and the id-based lookups treat them alike and tell them apart by
 * their negative ids.
 */
package com.cynoro.cynoro2.ui.chat;

import java.util.List;

/**
 * One row of the chat: a message, a day row (member id -1, id -1) or the loading row (id -2).
 */
public class ChatBubleModel {
    private String date_added;
    private int id;
    private String member_image;
    private List<String> images_data;
    private int member_id;
    private String member_name;
    private String message;
    /**
     * An int as the portal sends it; ChatReqManager overwrites it from each delete or recover
     * answer.
     */
    private int is_removed;

    public ChatBubleModel(String date_added, int id, String member_image, List<String> images_data, int member_id, String member_name, String message, int is_removed) {
        this.date_added = date_added;
        this.id = id;
        this.member_image = member_image;
        this.images_data = images_data;
        this.member_id = member_id;
        this.member_name = member_name;
        this.message = message;
        this.is_removed = is_removed;
    }

    public String getDate_added() {
        return date_added;
    }

    public int getId() {
        return id;
    }

    public List<String> getImages_data() {
        return images_data;
    }

    public int getMember_id() {
        return member_id;
    }

    public String getMember_name() {
        return member_name;
    }

    public String getMessage() {
        return message;
    }

    public int getIs_removed() {
        return is_removed;
    }

    public void setIs_removed(int is_removed) {
        this.is_removed = is_removed;
    }
}
