/*
 * Robolectric tests that drive LoginActivity through its screen, permission requests, card login,
 * app links, join page, company fetch and push token. Each test starts the activity with `start`,
 * which may take a null intent or an app-link intent. It acts through `click`, which also runs the
 * main looper's queued work, and then checks the next started intent with `startedUrl`.
 * `Portal.start()` and the granted permissions in `@Before` run ahead of every test.
 * SocialLoginTest reuses the static helpers `start` and `click`.
 */
package com.cynoro.cynoro2.ui.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.cynoro.cynoro2.Portal;
import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.base.BaseActivity;
import com.cynoro.cynoro2.ui.webview.WebViewActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startPortal() throws Exception {
        // The portal is started before each test, so the company fetch and the portal URLs the
        // tests expect are in place for every activity created.
        Portal.start();
        // Both permissions are granted so that most tests get past the permission requests. The
        // first test denies them again to watch the order in which they are asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static LoginActivity start(Intent intent) {
        // `setup()` takes the activity through create, start and resume, so its views and
        // listeners are ready for the test.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static void click(View view) {
        view.performClick();
        // Click handlers can post work and show dialogs through the main looper, so the looper is
        // run until idle before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String startedUrl(LoginActivity activity) {
        // `getNextStartedActivity` consumes the intent, so a second call sees the next one. If
        // nothing was started it gives null, and the line below fails.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    static void logInWithCard(LoginActivity activity, String card, String security) {
        // The terms box is ticked first; without it every login button shows the terms alert
        // instead, as `everyLoginWithoutTheTermsShowsTheTermsAlert` checks.
        activity.checkBox.setChecked(true);
        click(activity.findViewById(R.id.login));
        activity.username.setText(card);
        activity.security.setText(security);
        // The confirm button is looked up in `mView` rather than in the activity's own layout,
        // after the login click has run.
        click(activity.mView.findViewById(R.id.loginDialogBtn));
    }

    @Test
    public void startShowsTheScreenAsksCameraThenStorageAndKeepsTheDeviceId() {
        // Undoes the grant from `@Before`, so that starting the activity has to ask for the
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity activity = start(null);
        for (int id : new int[]{R.id.loginLogo, R.id.termsCB, R.id.termsTV, R.id.login, R.id.join, R.id.googleBtn, R.id.facebookCoverBtn}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("קראתי והסכמתי לתנאי השימוש", activity.termsTV.getText().toString());
        // Only the camera is asked for at first; storage is asked for only after the camera's
        // result arrives.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The grant is made before the result is delivered, so any permission check the activity
        // makes while handling the result sees the camera as allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(LoginActivity.CAMERA_REQUEST_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The device id is kept in the defaults under "PREF_KEY_USER_UUID".
        String deviceId = BaseActivity.getDefaults("PREF_KEY_USER_UUID", activity);
        assertFalse(deviceId.isEmpty());
        start(null);
        // A second start reuses the stored id rather than making a new one, and the static `devId`
        // holds it.
        assertEquals(deviceId, LoginActivity.devId);
    }

    @Test
    public void everyLoginWithoutTheTermsShowsTheTermsAlert() {
        LoginActivity activity = start(null);
        for (int id : new int[]{R.id.login, R.id.googleBtn, R.id.facebookCoverBtn}) {
            // Clearing the latest dialog ensures that each check reads the alert from this click,
            // not one left from the previous button.
            ShadowAlertDialog.reset();
            click(activity.findViewById(id));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("יש לאשר את תנאי השימוש", shadowOf(alert).getMessage().toString());
        }
        // None of the three buttons started any screen while the terms were unticked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cardLoginStoresTheNumbersAndOpensTheMemberPage() {
        LoginActivity activity = start(null);
        logInWithCard(activity, "1001", "4321");

        assertEquals("1001", BaseActivity.getDefaults("card_number", activity));
        assertEquals("4321", BaseActivity.getDefaults("security_number", activity));
        // The member page URL is built as company/card/security followed by a token query, for
        // example `/igudMenaleySport/1001/4321?token=`.
        assertTrue(startedUrl(activity).startsWith("https://portal.example/igudMenaleySport/1001/4321?token="));
        // Opening the member page also finishes the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGoKeyOfTheSecurityFieldLogsIn() {
        LoginActivity activity = start(null);
        activity.checkBox.setChecked(true);
        click(activity.findViewById(R.id.login));
        activity.username.setText("1001");
        activity.security.setText("4321");
        // Simulates the keyboard's Go key on the security field, which the test expects to log in
        // and close the dialog, just like the dialog's button.
        activity.security.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(startedUrl(activity).startsWith("https://portal.example/igudMenaleySport/1001/4321?token="));
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void anEmptyFieldShowsItsError() {
        LoginActivity activity = start(null);
        logInWithCard(activity, "1001", "");

        // Only the empty field gets the error; the filled card field keeps none, and no page is
        // opened.
        assertEquals("יש למלא את השדה", activity.securityWrapper.getError().toString());
        assertNull(activity.usernameWrapper.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anAppLinkOfTheAppsCompanyFillsBothFields() {
        // An app link with path company/card/security fills both fields, as here with 1001 and
        // 4321.
        LoginActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/igudMenaleySport/1001/4321")));
        assertEquals("1001", activity.username.getText().toString());
        assertEquals("4321", activity.security.getText().toString());

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/center/2001/9999")));
        // A link whose company segment is not `igudMenaleySport` fills nothing.
        assertEquals("", activity.username.getText().toString());

        // A link with the card alone fills the card
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/igudMenaleySport/1001")));
        assertEquals("1001", activity.username.getText().toString());
        assertEquals("", activity.security.getText().toString());
    }

    @Test
    public void theTermsLinkIsNotTakenByTheLoginScreenButTheAppLinkIs() {
        LoginActivity activity = start(null);
        Spanned terms = (Spanned) activity.termsTV.getText();
        // Clicking the first URLSpan in the terms text starts a view intent for the terms link.
        terms.getSpans(0, terms.length(), URLSpan.class)[0].onClick(activity.termsTV);
        Intent termsLink = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/?app=app_terms", termsLink.getDataString());
        // No activity of the app resolves the terms link, so it opens elsewhere, while a browsable
        // link with a company/card/security path resolves to LoginActivity.
        assertTrue(activity.getPackageManager().queryIntentActivities(termsLink, 0).isEmpty());

        Intent appLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/igudMenaleySport/1002/5555")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginActivity.class.getName(), activity.getPackageManager().resolveActivity(appLink, 0).activityInfo.name);
    }

    @Test
    public void joinOpensTheJoinPageAndLoginStays() {
        LoginActivity activity = start(null);
        click(activity.findViewById(R.id.join));

        // The join URL carries the company as a query parameter, and the login screen stays open
        // after it.
        assertEquals("https://portal.example/?app=join&company=igudMenaleySport", startedUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCompanyListIsFetchedAtStartWithProgress() throws Exception {
        // Only `create()` is run, so the progress indicator can be checked as soon as the fetch
        // starts.
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(View.VISIBLE, activity.progressIndicator.getVisibility());

        // Waits until the indicator is hidden, which marks the end of the fetch.
        Portal.await(() -> activity.progressIndicator.getVisibility() == View.GONE);
        // The fetched list has two companies: the first titled "מנהלי ספורט צפון", the second with
        // id "12".
        assertEquals(2, activity.companyKeysList.size());
        assertEquals("מנהלי ספורט צפון", activity.companyKeysList.get(0).getTitle());
        assertEquals("12", activity.companyKeysList.get(1).getId());
    }

    @Test
    public void thePushTokenGoesToThePortalWithTheLogin() {
        LoginActivity activity = start(null);
        // The token is read ahead of login so that it can be compared with the `token` query
        // parameter of the member page URL.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        logInWithCard(activity, "1001", "4321");

        assertEquals(token, Uri.parse(startedUrl(activity)).getQueryParameter("token"));
    }
}
