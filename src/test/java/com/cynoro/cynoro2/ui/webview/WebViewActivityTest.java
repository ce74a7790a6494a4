/*
 * Robolectric tests of WebViewActivity: the member page with its progress bar and navigation
 * buttons, and portal links that open the app's own screens. `open` builds the activity from
 * `newIntent` with a URL. `click` runs the main looper and, when the WebView's URL differs from
 * the current history item, pushes that URL into the shadow history so back and forward have
 * entries to move through. Chat results come back through `receiveResult`.
 */
package com.cynoro.cynoro2.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.car_accident.CarAccidentActivity;
import com.cynoro.cynoro2.ui.chat.ChatActivity;
import com.cynoro.cynoro2.ui.fuel_calculator.CalculatorListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The buttons are expected to keep the `?token=t1` query when they build the card and QR pages
     * from this URL.
     */
    static final String MEMBER_PAGE = "https://portal.example/igudMenaleySport/1001/4321?token=t1";
    /**
     * The chat link's query values are passed on as extras to the chat screen.
     */
    static final String CHAT_LINK = "https://portal.example/?app=chat&member_id=1001&member_sec=4321&company_id=11&room_id=7&room_module=3";

    public static WebViewActivity open(String url) {
        return Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.newIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
    }

    /** Clicks, and lets the page that the click asked for load into the history. */
    static void click(WebViewActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new history entry is pushed only when the URL changed and is not already the current
        // item, so back and forward clicks add no duplicates.
        if (!activity.webView.getUrl().equals(activity.webView.copyBackForwardList().getCurrentItem().getUrl())) {
            shadowOf(activity.webView).pushEntryToHistory(activity.webView.getUrl());
        }
    }

    @Test
    public void showsTheMemberPageWithItsProgressAndTheBar() {
        WebViewActivity activity = open(MEMBER_PAGE);
        assertEquals(MEMBER_PAGE, activity.webView.getUrl());
        // Records the first page in the history, as the base the back and forward buttons move
        // over.
        shadowOf(activity.webView).pushEntryToHistory(MEMBER_PAGE);

        // Progress 40 shows the bar at 40; progress 100 hides it.
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progress.getProgress());
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progress.getVisibility());

        click(activity, R.id.web_button_card);
        // "/card" goes before the query: `.../1001/4321?token=t1` becomes
        // `.../1001/4321/card?token=t1`.
        assertEquals("https://portal.example/igudMenaleySport/1001/4321/card?token=t1", activity.webView.getUrl());
        click(activity, R.id.web_button_qr);
        assertEquals("https://portal.example/igudMenaleySport/1001/4321/qr?token=t1", activity.webView.getUrl());
        // Left goes back from the QR page to the card, right goes forward again, and home returns
        // to the member page.
        click(activity, R.id.web_button_left);
        assertTrue(activity.webView.getUrl().endsWith("/card?token=t1"));
        click(activity, R.id.web_button_right);
        assertTrue(activity.webView.getUrl().endsWith("/qr?token=t1"));
        click(activity, R.id.web_button_home);
        assertEquals(MEMBER_PAGE, activity.webView.getUrl());
    }

    @Test
    public void portalLinksOpenTheAppsScreens() {
        WebViewActivity activity = open(MEMBER_PAGE);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // True means the app handles the link itself rather than loading it; a chat link starts
        // ChatActivity for a result, with the query values as string extras.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, CHAT_LINK));
        ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChatActivity.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("4321", chat.intent.getStringExtra("member_sec"));
        assertEquals("3", chat.intent.getStringExtra("room_module"));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/?app=fuel_calculator"));
        assertEquals(CalculatorListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/?app=car_accident"));
        assertEquals(CarAccidentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A member page path is not taken over, and it loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://portal.example/igudMenaleySport/1001/4321/card"));

        // The chat's QR button leads to the QR page
        shadowOf(activity).receiveResult(chat.intent, Activity.RESULT_OK, new Intent().putExtra("web_result", "qr"));
        // A "qr" result from the chat loads the QR page with the member's token.
        assertEquals("https://portal.example/igudMenaleySport/1001/4321/qr?token=t1", activity.webView.getUrl());
    }
}
