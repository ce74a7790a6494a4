/*
 * Hides the soft keyboard for the window that holds a given view; it has no state, and Dagger can
 * build it through the injected constructor.
 */
package com.cynoro.cynoro2.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import javax.inject.Inject;

public class SoftKeyboardHelper {

    @Inject
    public SoftKeyboardHelper() {
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
