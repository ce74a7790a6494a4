package com.cynoro.cynoro2.ui.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.cynoro.cynoro2.injection.component.ActivityComponent;
import com.cynoro.cynoro2.injection.component.DaggerActivityComponent;

/**
 * Injects the activity's dependencies before the subclass's onCreate body runs, and binds its
 * views once the content view is set.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inject(DaggerActivityComponent.factory().create(this));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
    }

    protected abstract void inject(ActivityComponent activityComponent);

    /**
     * Get data from sharedPreferences
     *
     * @param key     - preference key
     * @param context current activity
     * @return the stored value, or an empty string
     */
    public static String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, "");
    }

    /**
     * Set data to sharedPreferences
     *
     * @param key     - preference key
     * @param value   - value to store
     * @param context current activity
     */
    public static void setDefaults(String key, String value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
