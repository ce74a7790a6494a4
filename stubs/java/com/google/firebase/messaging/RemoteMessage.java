package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for a Firebase push message: the delivered Intent's extras, "from" among them.
 */
public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data == null ? new Bundle() : data;
    }

    public String getFrom() {
        return data.getString("from");
    }
}
