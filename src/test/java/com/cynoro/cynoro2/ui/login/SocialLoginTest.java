/*
 * Robolectric tests of the Google and Facebook sign-in paths, the company picker, the phone prompt
 * and the portal's refusals. `@Before` starts a fresh login screen, waits until both companies are
 * loaded and ticks the terms. `answer` plays the host by returning the sign-in result with the
 * account in the extras that the Google and Facebook stubs read. `phoneDialog` fills and confirms
 * the phone prompt, and `awaitMemberPage` waits for the member page. A sign-in test runs in the
 * order click, answer, pick a company, enter the phone, await the page.
 */
package com.cynoro.cynoro2.ui.login;

import static com.cynoro.cynoro2.ui.login.LoginActivityTest.click;
import static com.cynoro.cynoro2.ui.login.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;

import com.cynoro.cynoro2.Portal;
import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.ui.base.BaseActivity;
import com.cynoro.cynoro2.ui.webview.WebViewActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    LoginActivity activity;

    @Before
    public void startWithTheCompanies() throws Exception {
        Portal.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = start(null);
        // Waits until both companies are loaded so that the picker lists both.
        Portal.await(() -> activity.companyKeysList.size() == 2);
        activity.checkBox.setChecked(true);
    }

    /** The host's part: answers the sign-in that the click started with the user's account. */
    void answer(String action, int requestCode, Intent account) {
        // Consumes the sign-in request the click started and checks its action and request code.
        // `receiveResult` then returns RESULT_OK with the account to the activity.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, signIn.intent.getAction());
        assertEquals(requestCode, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, account);
    }

    AlertDialog phoneDialog(String phone) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("הקלד מספר טלפון נייד", shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText(phone);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return dialog;
    }

    void awaitMemberPage(String card, String security) throws Exception {
        // Peeking does not consume the intent. The wait needs an intent with an explicit
        // component, which `getNextStartedActivity` then takes.
        Portal.await(() -> shadowOf(activity).peekNextStartedActivity() != null && shadowOf(activity).peekNextStartedActivity().getComponent() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The "?" after the security number makes the match exact, so card 100 would not pass for
        // 1001.
        assertTrue(page.getStringExtra("url").startsWith("https://portal.example/igudMenaleySport/" + card + "/" + security + "?"));
    }

    @Test
    public void googleSignInPicksTheCompanyAndThePhoneThenLogsIn() throws Exception {
        click(activity.findViewById(R.id.googleBtn));
        // The extras are the ones the Google stub reads: "id", "display_name" and "email".
        answer(GoogleSignInClient.ACTION_SIGN_IN, activity.GOOGLE, new Intent().putExtra("id", "g-77")
                .putExtra("display_name", "דנה כהן").putExtra("email", "dana@mail.example"));

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second company; the test then picks item 0, the first.
        assertEquals("מנהלי ספורט דרום", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker).clickOnItem(0);
        phoneDialog("0501234567");

        awaitMemberPage("1001", "4321");
        // The phone is stored with a dash after the first three digits: "0501234567" becomes
        // "050-1234567".
        assertEquals("050-1234567", BaseActivity.getDefaults("phone_number", activity));
    }

    @Test
    public void singleCompanySocialLoginAndItsRefusals() throws Exception {
        // Calls the auto-login directly with a known company, skipping the picker and the phone
        // prompt. The account g-1001 is expected to open card 1001 with security 4321.
        activity.postReqAutoLogin("igudMenaleySport", "google", "g-1001", "דנה כהן", "", "dana@mail.example");
        awaitMemberPage("1001", "4321");

        activity.postReqAutoLogin("igudMenaleySport", "facebook", "fb-1003", "רון אברהם", "", "ron@mail.example");
        // fb-1003 is answered with the inactive-user toast, and g-5 with the error toast.
        Portal.await(() -> "המשתמש לא פעיל".equals(ShadowToast.getTextOfLatestToast()));
        activity.postReqAutoLogin("igudMenaleySport", "google", "g-5", "אורח", "", "guest@mail.example");
        Portal.await(() -> "שגיאה".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void facebookLoginReadsTheProfileAndAsksForTheCompany() throws Exception {
        // A login screen that was closed no longer hears of Facebook logins
        ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class).setup();
        // Waits for the companies so the closed screen has finished its own fetch before it is
        // destroyed.
        Portal.await(() -> closed.get().companyKeysList.size() == 2);
        closed.pause().stop().destroy();

        click(activity.findViewById(R.id.facebookCoverBtn));
        // The action and request code are the ones the stub LoginButton sends, and the extras are
        // the ones the stub CallbackManager reads.
        answer("com.facebook.login.LOGIN", CallbackManager.LOGIN_REQUEST_CODE, new Intent().putExtra("user_id", "fb-1002")
                .putExtra("name", "יוסי לוי").putExtra("email", "yossi@mail.example"));
        // The profile is read through a Graph request answered on a later main-looper turn, so the
        // picker appears only after waiting.
        Portal.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("בחר אירוע", shadowOf(picker).getTitle().toString());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The stub tracker reports each token change to every tracker still registered, so
            // this checks that no shown dialog belongs to the destroyed screen.
            assertNotSame(closed.get(), ((ContextWrapper) shown.getContext()).getBaseContext());
        }
        shadowOf(picker).clickOnItem(0);
        phoneDialog("0527654321");

        // Facebook account fb-1002 is expected to reach card 1002 with security 5555.
        awaitMemberPage("1002", "5555");
    }

    @Test
    public void aFacebookProfileWithoutAnEmailIsRefusedAndLoggedOut() throws Exception {
        click(activity.findViewById(R.id.facebookCoverBtn));
        // No "email" extra means the token, and so the profile, has no email; the login is refused
        // with the error toast.
        answer("com.facebook.login.LOGIN", CallbackManager.LOGIN_REQUEST_CODE, new Intent().putExtra("user_id", "fb-1002").putExtra("name", "יוסי לוי"));
        Portal.await(() -> "שגיאה".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal also logs out, which clears the current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void thePhoneDialogRefusesAWrongNumber() {
        // Opens the phone prompt directly with an account, skipping sign-in and picker.
        activity.alertDialog("google", "g-77", "דנה כהן", "", "dana@mail.example", "11");
        // One number is a digit short, and the other starts with "06"; both are refused.
        for (String wrong : new String[]{"050123456", "0601234567"}) {
            AlertDialog dialog = phoneDialog(wrong);
            assertEquals("המספר שגוי", ShadowToast.getTextOfLatestToast());
            // A refused number leaves the prompt open for another try.
            assertTrue(dialog.isShowing());
        }
    }
}
