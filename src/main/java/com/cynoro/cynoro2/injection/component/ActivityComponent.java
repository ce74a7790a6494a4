package com.cynoro.cynoro2.injection.component;

import android.content.Context;

import com.cynoro.cynoro2.ui.login.LoginActivity;

import dagger.BindsInstance;
import dagger.Component;

/**
 * One component per activity; the activity itself is the Context that its dependencies get.
 */
@Component
public interface ActivityComponent {

    void inject(LoginActivity loginActivity);

    @Component.Factory
    interface Factory {
        ActivityComponent create(@BindsInstance Context context);
    }
}
