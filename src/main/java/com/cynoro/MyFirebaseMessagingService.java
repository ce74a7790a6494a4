/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is kept in the static
 * myToken for other code to read, and each incoming message is logged by sender and makes the
 * device vibrate for 500 ms.
 */
package com.cynoro;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";
    public static String myToken;
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        myToken =  s;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and later need a VibrationEffect, while older releases use vibrate(long); a
        // missing vibrator service skips both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (v != null) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (v != null) {
                v.vibrate(500);
            }
        }
    }
}
