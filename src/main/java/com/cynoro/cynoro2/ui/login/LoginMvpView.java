/*
 * The login screen's contract: the presenter reads the typed numbers through it and reports
 * errors, loading and navigation.
 */
package com.cynoro.cynoro2.ui.login;

public interface LoginMvpView {

    String getSecurityNumber();

    String getCardNumber();

    void showEmptySecurityError();

    void showEmptyCardError();

    void goToUrl(String url, boolean finishActivity);

    void showLoading(boolean value);

    void showError(int errorMessageId);
}
