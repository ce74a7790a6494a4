/*
 * Runs a poll loop on a main-thread Handler. onCreate schedules the first run one period later,
 * and each run asks this service's own ChatReqManager for new messages and then reschedules
 * itself. The loop ends when the chat screen stops or a STOP start arrives, and onDestroy removes
 * the pending run and stops the queue.
 */
package com.cynoro.cynoro2.ui.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * While the chat screen runs, asks the portal every few seconds for messages newer than the
 * newest one shown. The action STOP ends it.
 */
public class ScheduledService extends Service {
    static final long PERIOD_MS = 3000;

    private final Handler handler = new Handler();
    private ChatReqManager reqManager;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // Checked before every poll, so the service ends itself within one period after the
            // screen stops.
            if (!ChatActivity.isActivityRunning) {
                stopSelf();
                return;
            }
            reqManager.getNewMessages(ChatActivity.base64ForUpdateData());
            // Rescheduled once the request is queued, not after its answer, so polls stay 3000 ms
            // apart whether or not answers arrive.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        reqManager = new ChatReqManager(this);
        handler.postDelayed(update, PERIOD_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(update);
        reqManager.closeRequestQueues();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
