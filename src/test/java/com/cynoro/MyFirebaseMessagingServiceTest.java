/*
 * Drives MyFirebaseMessagingService through Robolectric with two raw intents: a message intent,
 * after which the shadow vibrator must report 500 ms, and a new-token intent, after which the
 * static myToken must hold the token that was sent.
 */
package com.cynoro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aPushVibratesForHalfASecondAndANewTokenIsKept() {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("from", "club")).create().startCommand(0, 1);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", "token-2")).create().startCommand(0, 1);
        // Read from a static field, so the value outlives the service instance just built.
        assertEquals("token-2", MyFirebaseMessagingService.myToken);
    }
}
