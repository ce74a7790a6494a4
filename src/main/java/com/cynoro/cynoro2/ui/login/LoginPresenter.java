/*
 * Turns the login screen's input into portal addresses. It checks the typed card and security
 * numbers, stores them and the phone number in default preferences, and asks the attached view to
 * open the address it builds. A view must be attached with attachView before any click method
 * runs, since each one calls it directly, and a push token set earlier is added to the login
 * address.
 */
package com.cynoro.cynoro2.ui.login;

import android.content.Context;
import android.net.Uri;

import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.base.BaseActivity;

import javax.inject.Inject;

public class LoginPresenter {

    private final Context context;
    private LoginMvpView view;
    /**
     * Until setFirebaseToken runs, the token query parameter is still sent, with an empty value.
     */
    private String firebaseToken = "";

    @Inject
    LoginPresenter(Context context) {
        this.context = context;
    }

    public void attachView(LoginMvpView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void setFirebaseToken(String token) {
        firebaseToken = token;
    }

    /**
     * Logs in with the numbers typed in the login dialog, or shows which of them is missing.
     */
    public void onClickLogin() {
        String cardNumber = view.getCardNumber();
        String securityNumber = view.getSecurityNumber();
        // Both checks always run, so when both fields are empty both errors show at once.
        if (cardNumber.isEmpty()) {
            view.showEmptyCardError();
        }
        if (securityNumber.isEmpty()) {
            view.showEmptySecurityError();
        }
        if (!cardNumber.isEmpty() && !securityNumber.isEmpty()) {
            onClickLogin(cardNumber, securityNumber);
        }
    }

    /**
     * Keeps the member's numbers and opens the member's portal page:
     * https://portal.example/company/card/security, which also carries the push token.
     */
    public void onClickLogin(String cardNumber, String securityNumber) {
        BaseActivity.setDefaults("card_number", cardNumber, context);
        BaseActivity.setDefaults("security_number", securityNumber, context);
        // Uri.Builder encodes each path segment, so a typed number stays a single segment.
        String url = portal().appendPath(context.getString(R.string.company))
                .appendPath(cardNumber)
                .appendPath(securityNumber)
                .appendQueryParameter("token", firebaseToken)
                .build().toString();
        view.goToUrl(url, true);
    }

    public void savePhoneNumber(String phone) {
        BaseActivity.setDefaults("phone_number", phone, context);
    }

    public void onClickJoin() {
        String url = portal().appendQueryParameter("app", "join")
                .appendQueryParameter("company", context.getString(R.string.company))
                .build().toString();
        // Passes false, unlike login, so the login screen stays behind the join page.
        view.goToUrl(url, false);
    }

    private static Uri.Builder portal() {
        return new Uri.Builder().scheme("https").authority("portal.example").path("/");
    }
}
