package com.cynoro.cynoro2.ui.chat;

/**
 * An entry of the image picker dialog: its text and icon.
 */
public class PickerItemModel {
    public final String text;
    public final int icon;

    public PickerItemModel(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
