/*
 * Shows the member's portal in a WebView loaded with the address from the intent, and sends portal
 * links that name an app screen to native activities instead. The chat is started for a result,
 * and its answer can send the WebView to the home, card or QR page; the card and QR pages are
 * built by appending a path segment to the home address. The bottom-bar handlers load those pages
 * or move through the WebView's history.
 */
package com.cynoro.cynoro2.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.injection.component.ActivityComponent;
import com.cynoro.cynoro2.ui.base.BaseActivity;
import com.cynoro.cynoro2.ui.car_accident.CarAccidentActivity;
import com.cynoro.cynoro2.ui.chat.ChatActivity;
import com.cynoro.cynoro2.ui.fuel_calculator.CalculatorListActivity;
import com.cynoro.cynoro2.widget.ProgressView;

/**
 * The member's portal. Its views are bound by WebViewActivity_ViewBinding; portal links in the
 * "?app=" form open the app's own screens.
 */
public class WebViewActivity extends BaseActivity {
    /**
     * Request code by which onActivityResult recognises the chat's answer.
     */
    static final int REQUEST_CHAT = 12001;

    WebView webView;
    ProgressView progress;
    ViewGroup webViewWrapper;
    View cardButton;
    View homeButton;
    View qrButton;

    // The address the screen was opened with: the member's home page
    String homeUrl;

    public static Intent newIntent(Context context, String url) {
        return new Intent(context, WebViewActivity.class).putExtra("url", url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any view is used, because BaseActivity binds the fields inside
        // setContentView.
        setContentView(R.layout.activity_web_view);

        homeUrl = getIntent().getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading a link that opened a native
                // screen; false lets it load normally.
                return openAppScreen(Uri.parse(url));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // ProgressView hides itself once the progress reaches its maximum.
                progress.setProgress(newProgress);
            }
        });
        webView.loadUrl(homeUrl);
    }

    /**
     * Opens the screen that a portal link names, and tells whether it did.
     */
    boolean openAppScreen(Uri link) {
        // Links to any other host are loaded by the WebView itself.
        if (!"portal.example".equals(link.getHost())) {
            return false;
        }
        // String.valueOf turns a missing parameter into the text "null", which matches no case,
        // instead of a null that the switch would throw on.
        String app = String.valueOf(link.getQueryParameter("app"));
        switch (app) {
            case "chat":
                Intent chat = new Intent(this, ChatActivity.class);
                // Parameters absent from the link are put as null extras.
                for (String key : new String[]{"member_id", "member_sec", "company_id", "room_id", "room_module"}) {
                    chat.putExtra(key, link.getQueryParameter(key));
                }
                startActivityForResult(chat, REQUEST_CHAT);
                return true;
            case "fuel_calculator":
                startActivity(new Intent(this, CalculatorListActivity.class));
                return true;
            case "car_accident":
                startActivity(new Intent(this, CarAccidentActivity.class));
                return true;
        }
        // Any other app value, or none, is loaded as a web page.
        return false;
    }

    String memberPage(String page) {
        // The segment goes after the home path and the query is kept: a path /company/a/b with a
        // token query gives /company/a/b/card with the same query.
        return Uri.parse(homeUrl).buildUpon().appendPath(page).build().toString();
    }

    void onClickHome() {
        webView.loadUrl(homeUrl);
    }

    void onClickCard() {
        webView.loadUrl(memberPage("card"));
    }

    void onClickQR() {
        webView.loadUrl(memberPage("qr"));
    }

    void onClickLeft() {
        // Does nothing at the start of the history; onClickRight likewise does nothing at its end.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    void onClickRight() {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHAT && data != null) {
            // Only the three known answers navigate; a chat that returns no data, or any other
            // value, leaves the page as it is.
            String result = String.valueOf(data.getStringExtra("web_result"));
            switch (result) {
                case "home":
                    onClickHome();
                    break;
                case "card":
                    onClickCard();
                    break;
                case "qr":
                    onClickQR();
                    break;
            }
        }
    }

    /**
     * Nothing in this screen needs injecting.
     */
    @Override
    protected void inject(ActivityComponent activityComponent) {
    }
}
