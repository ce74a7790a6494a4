/*
 * Runs the login screen, which has two routes. In the manual route, a reusable dialog collects a
 * card number and a security code, and the presenter reads them through the view methods at the
 * bottom. In the social route, a Google or Facebook sign-in is sent to a server by Volley POST,
 * and the server answers with credentials that go to the presenter. When the multi_company
 * resource is positive, a company list is fetched in onCreate and stored in companyKeysList.
 * Social sign-ins then go through a company picker and a mobile-number dialog, which posts to a
 * separate endpoint. onCreate must attach the presenter and find the dialog fields before onResume
 * prefills them from a deep link, and before the asynchronous Firebase callback passes the token
 * on.
 */
package com.cynoro.cynoro2.ui.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.cynoro.cynoro2.R;
import com.cynoro.cynoro2.injection.component.ActivityComponent;
import com.cynoro.cynoro2.ui.base.BaseActivity;
import com.cynoro.cynoro2.ui.webview.WebViewActivity;
import com.cynoro.cynoro2.util.SoftKeyboardHelper;
import com.cynoro.cynoro2.widget.ProgressIndicator;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginMvpView so the presenter can read the dialog fields and drive loading, errors
 * and navigation through the overrides near the end of the class.
 */
public class LoginActivity extends BaseActivity implements LoginMvpView {
    /**
     * Its label and text colour change according to the company string resource in onCreate.
     */
    @BindView(R.id.join)
    Button buttonjoin;
    @BindView(R.id.loginLogo)
    ImageView logo;

    /**
     * Shown and hidden by the presenter through showLoading, and also around the company list
     * request.
     */
    @BindView(R.id.login_progress)
    ProgressIndicator progressIndicator;

    /**
     * The root view that showError anchors its Snackbar to.
     */
    @BindView(R.id.content)
    View content;

    @Inject
    LoginPresenter presenter;

    @Inject
    SoftKeyboardHelper softKeyboardHelper;

    /**
     * The terms-of-use checkbox; the manual login, Google and Facebook cover buttons each check it
     * and show cantLoginAlert when it is unchecked.
     */
    public CheckBox checkBox;
    public TextView termsTV;
    Context context;

    //security and username screens elements
    EditText security, username;
    /**
     * Error holders for the dialog fields; showEmpty*Error sets their errors and the OnTextChanged
     * handlers clear them as soon as the user types.
     */
    TextInputLayout securityWrapper, usernameWrapper;
    //dialog parameters
    AlertDialog.Builder dialogBuilder;
    /**
     * The last dialog created by loginDialogAlert; null until the first manual login, and replaced
     * by a new dialog on each later one.
     */
    AlertDialog dialog;
    /**
     * Inflated once in onCreate and reused by every login dialog, so the field references above
     * stay valid across dialogs.
     */
    View mView;

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int REQUEST_READ_PHONE_STATE = 10101;
    static final int CAMERA_REQUEST_CODE = 10102;
    static final int WRITE_EXTERNAL_STORAGE_CODE = 10103;

    /**
     * Static, so every instance shares them. devId is set from the stored UUID in onCreate, and
     * tokenId is reset to empty and then filled when Firebase returns.
     */
    static String tokenId, devId;

    Button facebookCoverBtn;

    /**
     * Created in onCreate; all three POST requests in this class are queued on it, so it must
     * exist before postReqCompanyKeysList runs.
     */
    private RequestQueue queue;

    // Request code to use when launching the resolution activity
    final int GOOGLE = 10001;

    //Google Auth object
    GoogleSignInClient mGoogleSignInClient;

    //sign in google btn
    SignInButton googleBtn;

    //sign in facebook btn
    LoginButton facebookloginBtn;

    //facebook
    private CallbackManager callbackManager;

    //prefix url - the first path segment of the opening link
    String prefix = "";

    //fullurl
    String fullUrl = "";

    /**
     * Filled asynchronously by postReqCompanyKeysList and read by both social sign-in handlers. An
     * empty list means the fetch has not finished or found no company.
     */
    List<CompanyModule> companyKeysList = new ArrayList<>();

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    //facebook tracker
    AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
        // Facebook login is completed here rather than in the LoginButton callback. A null token
        // comes from a logout, for example the one in onStart, and only prints; any other token
        // starts the profile load.
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            if (currentAccessToken == null){
                System.out.println("user logged out");

            }
            else
            {
                loadFacebookProfile(currentAccessToken);
            }
        }
    };

    /**
     * The order of steps matters here: the queue and the dialog views are set up before anything
     * that can send a request or fill a field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        queue = Volley.newRequestQueue(LoginActivity.this);
        facebookCoverBtn = findViewById(R.id.facebookCoverBtn);
        dialogBuilder = new AlertDialog.Builder(this);
        // Inflated without a parent, because the view is attached to a dialog only later, in
        // loginDialogAlert.
        mView = getLayoutInflater().inflate(R.layout.dialog_alert_login, null);

        //initialize update user dialog data
        securityWrapper = mView.findViewById(R.id.securityWrapper);
        usernameWrapper = mView.findViewById(R.id.usernameWrapper);
        security = mView.findViewById(R.id.security);
        username = mView.findViewById(R.id.username);
        // Final, so the Enter-key listener on the security field can trigger this same button.
        final Button loginDiaBtn = mView.findViewById(R.id.loginDialogBtn);

        // The presenter reads the card and security values back through getCardNumber and
        // getSecurityNumber, so the fields must hold the user's input when onClickLogin runs.
        loginDiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                softKeyboardHelper.hideKeyboard(security);
                presenter.onClickLogin();

                // The field holds the dialog currently showing this view, so dismissing it closes
                // the dialog that contains this button.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        facebookCoverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()){
                    // POPUP Facebook
                    facebookloginBtn.performClick();
                }
                else
                {
                    cantLoginAlert();
                }
            }
        });

        //searching for from, which contains prefix of api client
        Intent intent = getIntent();
        // A deep link such as a path of /abc/123456/0000 sets prefix to abc and keeps the whole
        // link string, which onResume splits into the two fields.
        if (intent != null) {
            Uri appLinkData = intent.getData();
            if (appLinkData != null) {
                //url parts
                List<String> paths = appLinkData.getPathSegments();
                // When the link has no path segments, prefix stays empty and onResume leaves the
                // fields alone.
                if (paths.size() > 0) {
                    prefix = paths.get(0);
                    fullUrl = appLinkData.toString();
                }
            }
        }

        //check old uuid
        String tmpDevice = UUID.randomUUID().toString() + Calendar.getInstance().getTimeInMillis();
        // A stored UUID is reused so the device id stays the same across launches. Only on first
        // run does the random UUID with the current millisecond time appended become the id.
        if (!getUserUUID().isEmpty()) {
            //if we got old uuid
            tmpDevice = getUserUUID();
        }

        //define device uuid
        devId = tmpDevice;

        //save his uuid
        setUserUUID(tmpDevice);

        //terms of use checkbox and link
        checkBox = findViewById(R.id.termsCB);
        termsTV = findViewById(R.id.termsTV);
        // The checkbox carries no text of its own; its label comes from termsTV.
        checkBox.setText("");
        termsTV.setTextColor(getResources().getColor(R.color.joinTextLoginPage));
        String value = "<a href='https://portal.example/?app=app_terms'>לתנאי השימוש</a>";
        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod below makes that
        // span open the terms page when tapped.
        termsTV.setText(Html.fromHtml("קראתי והסכמתי " + value));
        termsTV.setClickable(true);
        termsTV.setMovementMethod(LinkMovementMethod.getInstance());

        context = this;

        // Pressing Enter on a hardware key or the IME Go action behaves exactly like tapping the
        // dialog's login button.
        security.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                //if user clicks enter
                if (((keyEvent != null && ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                        || actionId == EditorInfo.IME_ACTION_GO)) {
                    loginDiaBtn.performClick();
                    return true;
                }

                return false;
            }
        });

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null);
        // A drawable with no positive intrinsic height is treated as no logo, so the image view is
        // removed from the layout instead.
        if (drawable.getIntrinsicHeight() > 0) {
            logo.setImageDrawable(drawable);
        } else {
            logo.setVisibility(View.GONE);
        }

        // Must come before the Firebase request, whose success callback calls into the presenter.
        presenter.attachView(this);

        //update token if needed
        tokenId = "";
        // The listener is tied to this activity, so the token arrives asynchronously and only
        // while the activity is active. Until then tokenId stays empty.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(LoginActivity.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                //update token
                tokenId = instanceIdResult.getToken();
                presenter.setFirebaseToken(tokenId);
            }
        });

        //Check permission request for camera
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            //Dangerous permission's list (Same as Manifest)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST_CODE);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //Dangerous permission's list (Same as Manifest)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_CODE);
        }

        // Company-specific styling is chosen by comparing the company string resource with fixed
        // values.
        if (getResources().getString(R.string.company).equals("center") == true) {
            buttonjoin.setText(getResources().getText(R.string.join_text));
        }

        if (getResources().getString(R.string.company).equals("tirathacrmel") == true ||  getResources().getString(R.string.company).equals("yok") == true) {
            termsTV.setBackgroundColor(Color.WHITE);
        }

        try {
            // getIdentifier returns 0 when no colour resource by that name exists in this package,
            // and in that case the text colour is left unchanged.
            if (this.getResources().getIdentifier("joinTextLoginPage", "color", this.getPackageName()) != 0) {
                buttonjoin.setTextColor(getResources().getColor(R.color.joinTextLoginPage));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //initialize google and facebook buttons
        googleBtn = findViewById(R.id.googleBtn);
        facebookloginBtn = findViewById(R.id.facebookLogin);

        //------Google settings------
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        //setup google btn custom design
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signs out first so the Google account chooser appears again rather than reusing
                // the last account. The sign-out is asynchronous and is not awaited before the
                // sign-in intent starts.
                if (checkBox.isChecked() == true) {
                    signOut();
                    googleSignInAction();
                }
                else
                {
                    cantLoginAlert();
                }
            }
        });

        //init facebook login
        callbackManager = CallbackManager.Factory.create();
        //read permissions
        facebookloginBtn.setPermissions(Arrays.asList("email"));

        // The success handler only prints; the profile load is started by accessTokenTracker once
        // the new token is set.
        facebookloginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                System.out.println("success");

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {

            }
        });

        // Tries the native Facebook app first and falls back to the web dialog when it is not
        // available.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        facebookloginBtn.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

        //Only if multi login is activated
        if (getResources().getInteger(R.integer.multi_company) > 0) {
            // Started early so the list is usually ready by the time a social sign-in returns.
            postReqCompanyKeysList();
        }

    }

    //Facebook login functions
    private void loadFacebookProfile(AccessToken token){
        // The callback picks the login path from the multi_company resource and the size of
        // companyKeysList. A missing name, email or id field makes getString throw, which lands in
        // the catch and logs out of Facebook.
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // Import details from json
                    String account_name = object.getString("name"); //name
                    String email = object.getString("email");
                    String member_id = object.getString("id"); //id
                    // The profile picture URL is built from the member id rather than read from
                    // the Graph response.
                    String image_url = "https://graph.facebook.com/" + member_id + "/picture?type=normal";

                    //Only if multi-company login
                    if (getResources().getInteger(R.integer.multi_company) > 0) {
                        //Check if we got company keys list
                        if (companyKeysList.isEmpty()) { //list is empty
                            // With no companies loaded yet, the list is fetched again, the user is
                            // told to retry in a moment, and the Facebook session is dropped so
                            // the next attempt starts fresh.
                            postReqCompanyKeysList();
                            Toast.makeText(LoginActivity.this, "נסה שנית בעוד כמה רגעים", Toast.LENGTH_LONG).show();
                            //Logout facebook
                            LoginManager.getInstance().logOut();
                        } else if (companyKeysList.size() == 1) { //list gots only one company
                            // With exactly one company the picker is skipped, and that company's
                            // id goes straight to the phone-number dialog.
                            alertDialog("facebook", member_id, account_name, image_url, email, companyKeysList.get(0).getId());

                        } else { //list gots more than one company
                            //Popout a new menu for him to pick
                            alertCompanyPicker(companyKeysList.toArray(new CompanyModule[0]), "facebook",
                                    member_id, account_name, image_url, email);
                        }
                    } else {
                        //Wa can call for Requst auto login
                        postReqAutoLogin(getResources().getString(R.string.company),"facebook", member_id, account_name, image_url, email);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "שגיאה", Toast.LENGTH_LONG).show();
                    //Logout facebook
                    LoginManager.getInstance().logOut();
                }
            }
        });

        //Facebook sdk params requst
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,birthday");
        request.setParameters(parameters);
        // Runs off the main thread; onCompleted delivers the response back to the activity.
        request.executeAsync();
    }

    /**
     * Init sign in with google action
     * Starts the Google sign-in activity
     */
    private void googleSignInAction() {
        // The result comes back through onActivityResult under the GOOGLE request code.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only when the result code is RESULT_OK; any other result just prints
        // the googleSignInStatus extra if there is one.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GOOGLE: //Google
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    signInHandleTask(task);
                    break;
                case 64206: //Facebook
                    // Passes the result to the Facebook SDK so that the callback registered on
                    // facebookloginBtn is called.
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                    break;
            }

        } else {
            if (data != null && data.getExtras() != null) {
                System.out.println(data.getExtras().get("googleSignInStatus"));
            }
        }
    }

    /**
     * Performs the server login after the Google sign-in activity
     * @param completedTask result of the Google sign-in activity
     */
    private void signInHandleTask(Task<GoogleSignInAccount> completedTask) {
        // Unlike the Facebook path, an empty company list here only shows a toast; it neither
        // refetches nor signs out.
        try {
            // getResult throws ApiException when the sign-in failed, which the catch below turns
            // into an error toast.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            if (acct != null) {
                String personId = acct.getId();
                String personName = acct.getDisplayName();
                String personEmail = acct.getEmail();
                // Defaults to an empty string because a Google account may have no photo URL.
                String personPhoto = "";
                if (acct.getPhotoUrl() != null) {
                    personPhoto = acct.getPhotoUrl().toString();
                }

                //condition for multi company
                if (getResources().getInteger(R.integer.multi_company) > 0) { //Multi company login app (so we need to check where needed to login)
                    if (companyKeysList.isEmpty()) { //if list is empty
                        Toast.makeText(this, "נסה שנית בעוד כמה רגעים", Toast.LENGTH_LONG).show();
                    } else if (companyKeysList.size() == 1) { //list contains only 1 company
                        alertDialog("google", personId, personName, personPhoto, personEmail, companyKeysList.get(0).getId());
                    } else { //more companies then one
                        alertCompanyPicker(companyKeysList.toArray(new CompanyModule[0]), "google", personId, personName, personPhoto, personEmail);
                    }
                } else {
                    postReqAutoLogin(getResources().getString(R.string.company), "google", personId, personName, personPhoto, personEmail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "שגיאה", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Signs out of Google and Facebook each time the screen starts, so any social login begins
     * without a cached session. The Facebook logout also makes accessTokenTracker report a null
     * token.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // Check if user is signed in (non-null)
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        //Check condition
        if (account != null) {
            //We call for sign out
            signOut();
        }

        //Logout facebook
        LoginManager.getInstance().logOut();
    }

    /**
     * Sign out for google account
     */
    private void signOut() {
        // Asynchronous; the completion listener does nothing, so callers carry on without waiting
        // for the sign-out to finish.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    /**
     * Alert dialogg with phone nubmer input inside
     * @param type - acc type (facebook/google)
     * @param id - account id on type <x>
     * @param name - account name on type <x>
     * @param profile_url - account profile_url on type <x>
     * @param email - account email on type <x>
     * @param comp_id - account comp_id on type <x>
     */
    void alertDialog(String type, String id, String name, String profile_url, String email, String comp_id) {
        // Asks for a mobile number and, once it passes validation, sends it with the social
        // account data and the chosen comp_id to the phone login endpoint.
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        alert.setTitle("כניסה");
        alert.setMessage("הקלד מספר טלפון נייד");

        // Create text input
        final EditText input = new EditText(this);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.LTGRAY);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        alert.setView(input);

        // An empty listener so that the positive button is created; its behaviour is replaced
        // after show below.
        alert.setPositiveButton("המשך", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Cancelling also drops the Facebook session, so the next attempt has to sign in again.
        alert.setNegativeButton("סגור",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LoginManager.getInstance().logOut();
                dialog.cancel();
            }
        });

        // getButton returns the button only after show. Replacing its click listener stops the
        // dialog from closing by itself, so it stays open when the number is invalid and closes
        // only on success.
        final AlertDialog dialog = alert.create();
        dialog.show();

        //Overriding the handler immediately after show is probably a better approach than OnShowListener
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        //Init on click listener (that AFTER we're doing what we want)
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //fetch number
                String enData = input.getText().toString().trim();
                //condition to check size
                boolean zeroCond = enData.length() != 10;

                // For example, "052123456" has 9 characters and gets the error toast with the
                // dialog still open, while "0521234567" passes this check.
                if (zeroCond) {
                    //we proccess
                    Toast.makeText(LoginActivity.this, "המספר שגוי", Toast.LENGTH_LONG).show();

                } else {
                    //condition to check that the mobile number begins with 05
                    zeroCond = enData.substring(0, 2).equals("05");

                    // Only numbers of exactly ten characters that start with "05" get past this
                    // check.
                    if (!zeroCond) {
                        //we proccess
                        Toast.makeText(LoginActivity.this, "המספר שגוי", Toast.LENGTH_LONG).show();

                    } else { //Length ok - Pattern ok
                        //Proccessing format (add a hyphen after 3 first digits)
                        StringBuffer buffer = new StringBuffer(enData);
                        // For example, "0521234567" becomes "052-1234567", and that is the form
                        // sent as mobile and saved by the presenter.
                        buffer.insert(3, "-");

                        //Go to post on this case (Number ok!)
                        postReqAutoLogin(getResources().getString(R.string.company), type, id, name, profile_url, email,
                                buffer.toString(), comp_id);
                        // The dialog closes as soon as the request is queued; the server's answer
                        // is handled later in the response listener.
                        dialog.dismiss();
                    }
                }
            }

        });

    }

    /**
     * If we got a prefix in url and its match to company show it on view
     */
    @Override
    protected void onResume() {
        // Prefills the manual login fields from the deep link saved in onCreate, but only when the
        // link's first path segment equals the company string resource.
        super.onResume();

        if (!prefix.isEmpty()) {
            if (prefix.equals(getResources().getString(R.string.company))) {
                //prefix for fullurl
                String fullurlPrefix = prefix + "/";
                // For example, a link ending in abc/123456/0000 with prefix abc splits into a
                // second part of "123456/0000".
                String[] parts = fullUrl.split(fullurlPrefix);
                // A link with nothing after the prefix gives empty values, and then both fields
                // are set to empty strings.
                String values = parts.length > 1 ? parts[1] : ""; //123457/0000
                String[] parts2 = values.split("/");//[0] - 123456 | [1] - 0000
                String accNum = parts2[0];
                // The security part is optional; a link ending in abc/123456 fills only the card
                // number.
                String secNum = parts2.length > 1 ? parts2[1] : "";

                username.setText("");
                security.setText("");

                username.setText(accNum);
                security.setText(secNum);
            }
        }
    }

    /**
     * Permissions are requested one after another: onCreate asks for the camera first, and storage
     * is requested from here once the camera is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Re-checks the permission itself instead of relying only on grantResults
                    // before going on to the storage request.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        //Dangerous permission's list (Same as Manifest)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_CODE);
                    }
                }
                break;
            case CAMERA_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        //Dangerous permission's list (Same as Manifest)
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_CODE);
                    }
                }
                break;
            case WRITE_EXTERNAL_STORAGE_CODE:
                // A granted storage permission needs no further action on this screen.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //We got permossion

                }

        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tracker so that token changes can no longer call into this destroyed activity,
        // then detaches the presenter before the base class is destroyed.
        accessTokenTracker.stopTracking();
        presenter.detachView();
        super.onDestroy();
    }

    @OnTextChanged(R.id.username)
    void onUsernameTextChanged() {
        // Clears the empty-field error as soon as the user types into the field.
        usernameWrapper.setError(null);
    }

    @OnTextChanged(R.id.security)
    void onSecurityTextChanged() {
        securityWrapper.setError(null);
    }

    @Override
    protected void inject(ActivityComponent activityComponent) {
        activityComponent.inject(this);
    }

    /**
     * Pop up user dialog (security and username of user)
     */
    private void loginDialogAlert() {
        // A view can have only one parent, so mView is detached from the previous dialog before it
        // is reused; setting it on a new dialog while still attached would throw.
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        dialogBuilder.setView(mView);
        // Builds a new dialog each time and overwrites the field, so the dialog button always
        // dismisses the one currently showing.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    //login button
    @OnClick(R.id.login)
    void onClickLogin() {

        // Manual login is only possible after the terms checkbox is ticked.
        if (checkBox.isChecked() == true) {
            //go to postb
            loginDialogAlert();
        }
        else { cantLoginAlert(); }

    }

    /**
     * Social login used when multi_company is not positive, so no phone number or company id is
     * sent. Terms_of_use is stored as accepted before the request goes out.
     */
    void postReqAutoLogin(String company, String account_type, String member_id, String account_name, String image_url, String email) {
        setDefaults("Terms_of_use", "true", context);

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://portal.example/?app=social_login",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObj;

                            //Chck if string begins with the byte order mark (read as three characters)
                            if (response.contains("\u00ef\u00bb\u00bf")) {
                                //We remove substring prefix
                                String parsedResp = response.substring(3);
                                // Drops the first three characters before parsing, because the
                                // byte order mark would otherwise make the JSON parser fail.
                                jsonObj = new JSONObject(parsedResp);
                            } else { //Go Normal
                                jsonObj = new JSONObject(response);
                            }

                            // A positive apiNum counts as success and is passed, together with
                            // apiSec, to the presenter. Zero or a negative value is turned into a
                            // message by err.
                            String error = jsonObj.getString("apiNum");

                            //Condition for json
                            if (Integer.valueOf(error) > 0) { //we go to login
                                String special_auth = jsonObj.getString("apiSec");
                                //success - we go to login
                                presenter.onClickLogin(error, special_auth);


                            } else { //Error
                                //return error
                                Toast.makeText(LoginActivity.this, err(Integer.valueOf(error)), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // A malformed body also ends the Facebook session, so the user must
                            // sign in again.
                            e.printStackTrace();
                            //Logout facebook
                            LoginManager.getInstance().logOut();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // Network and server failures are only logged here, and the Facebook session
                    // is dropped.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", error.toString());
                        //Logout facebook
                        LoginManager.getInstance().logOut();
                    }
                }
        ) {
            // Volley sends this map form-encoded as the POST body.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("key", "SOCIAL_LOGIN_KEY_PLACEHOLDER");
                params.put("app_name", company);
                params.put("social_from", account_type);
                params.put("social_member_id", member_id);
                params.put("name", account_name);
                params.put("social_image", image_url);
                params.put("email", email);

                return params;
            }
        };

        //add req
        this.queue.add(postRequest);

    }

    /**
     * Phone login used in multi-company mode, carrying the chosen comp_id and the hyphenated
     * mobile number. On success the phone number is also saved through the presenter.
     */
    void postReqAutoLogin(String company ,String account_type, String member_id, String account_name, String image_url, String email, String phone, String comp_id) {
        setDefaults("Terms_of_use", "true", context);

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://portal.example/?app=phone_login",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObj;

                            //Chck if string begins with the byte order mark (read as three characters)
                            if (response.contains("\u00ef\u00bb\u00bf")) {
                                //We remove substring prefix
                                String parsedResp = response.substring(3);
                                // Same byte order mark handling as in the social login response.
                                jsonObj = new JSONObject(parsedResp);
                            } else { //Go Normal
                                jsonObj = new JSONObject(response);
                            }

                            String error = jsonObj.getString("apiNum");

                            //Condition for json
                            if (Integer.valueOf(error) > 0) { //we go to login
                                // The presenter starts the login before the phone number is saved,
                                // both in the same callback.
                                String special_auth = jsonObj.getString("apiSec");
                                //success - we go to login
                                presenter.onClickLogin(error, special_auth);
                                //Save the phone number under preferences
                                presenter.savePhoneNumber(phone);


                            } else { //Error
                                //return error
                                Toast.makeText(LoginActivity.this, err(Integer.valueOf(error)), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            //Logout facebook
                            LoginManager.getInstance().logOut();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", error.toString());
                        //Logout facebook
                        LoginManager.getInstance().logOut();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // Unlike the social login, no app_name is sent; the company is identified by
                // comp_id.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("key", "PHONE_LOGIN_KEY_PLACEHOLDER");
                params.put("social_from", account_type);
                params.put("social_member_id", member_id);
                params.put("name", account_name);
                params.put("social_image", image_url);
                params.put("email", email);
                params.put("mobile", phone);
                params.put("comp_id", comp_id);


                return params;
            }
        };

        //add req
        this.queue.add(postRequest);

    }

    /**
     * This method will retirve a list of company keys foreach company in appklication
     * if there's only one company in method it will return it as a list with one element
     */
    private void postReqCompanyKeysList() {
        //Start indicator
        progressIndicator.show();
        // The list is replaced at once, so any sign-in returning while this request is in flight
        // sees an empty list.
        companyKeysList = new ArrayList<>();

        setDefaults("Terms_of_use", "true", context);

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://portal.example/?app=group_login",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject jsonObj;

                            // No byte order mark is stripped here, unlike in the two login
                            // responses.
                            jsonObj = new JSONObject(response);

                            //Our parameters
                            String KEY_TO_MULTI = "MULTY";
                            String KEY_TO_SINGLE = "SINGLE_COMPANY";

                            //condition
                            boolean cond = jsonObj.getString("apiMsg").contains(KEY_TO_MULTI);

                            // An apiMsg containing MULTY fills the list from apiArr, one
                            // containing SINGLE_COMPANY adds only apiTitle and apiId, and any
                            // other message leaves the list empty.
                            if (cond == true) { //a multi companies
                                JSONArray jsonList = jsonObj.getJSONArray("apiArr");
                                companyKeysList = new ArrayList<>();

                                //iterate over apiArr
                                for (int i = 0; i < jsonList.length(); i++) {
                                    //getting each company title and id
                                    String title = Html.fromHtml(jsonList.getJSONObject(i).getString("title")).toString();
                                    // Titles are decoded from HTML entities so the picker shows
                                    // plain text, while ids are kept exactly as the server sent
                                    // them.
                                    String id = jsonList.getJSONObject(i).getString("id");
                                    companyKeysList.add(new CompanyModule(title, id));
                                }

                            } else {
                                //checking single company condition for jsons
                                cond = jsonObj.getString("apiMsg").contains(KEY_TO_SINGLE);
                                if (cond) { //single
                                    //reinitialize array
                                    companyKeysList = new ArrayList<>();
                                    String title = Html.fromHtml(jsonObj.getString("apiTitle")).toString();
                                    String id = jsonObj.getString("apiId");

                                    companyKeysList.add(new CompanyModule(title, id));
                                }
                            }

                            //=====finishing method actions=====
                            //Stop indicator
                            progressIndicator.hide();

                        } catch (JSONException e) {
                            // A parse error leaves companyKeysList empty, so later social sign-ins
                            // take the "try again" branch.
                            e.printStackTrace();

                            //====we got json error=======
                            //Stop indicator
                            progressIndicator.hide();
                            //Logout facebook
                            LoginManager.getInstance().logOut();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.d("Error.Response", error.toString());
                        //Logout facebook
                        LoginManager.getInstance().logOut();
                        //Stop indicator
                        progressIndicator.hide();
                    }
                }
        ) {
            // The company string resource tells the server which group of companies to return.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("key", "GROUP_LOGIN_KEY_PLACEHOLDER");
                params.put("app_name", getResources().getString(R.string.company));

                return params;
            }
        };

        //add req
        this.queue.add(postRequest);

    }

    /**
     * Returns the message for an error code from the server response and logs out of facebook
     */
    String err(int code) {
        // Maps -7 to its own message and every other code to the generic error text. It also logs
        // out of Facebook as a side effect, since callers use it while building the error toast.
        String msg;
        switch (code) {
            case -7:
                msg = "המשתמש לא פעיל";
                break;
            default:
                msg = "שגיאה";
        }
        //Logout facebook
        LoginManager.getInstance().logOut();
        return msg;
    }

    @OnClick(R.id.join)
    void onClickJoin() {
        // Joining is left to the presenter and does not check the terms checkbox.
        presenter.onClickJoin();
    }

    @Override
    public String getSecurityNumber() {
        // Trimmed, so an entry of only spaces reads as empty for the presenter's empty-field
        // check.
        return security.getText().toString().trim();
    }

    @Override
    public String getCardNumber() {
        return username.getText().toString().trim();
    }

    @Override
    public void showEmptySecurityError() {
        securityWrapper.setError(getString(R.string.error_empty_field));
    }

    @Override
    public void showEmptyCardError() {
        usernameWrapper.setError(getString(R.string.error_empty_field));
    }

    @Override
    public void goToUrl(String url, boolean finishActivity) {
        // Opens the given URL in the in-app web view; the login screen stays on the back stack
        // unless finishActivity is true.
        startActivity(WebViewActivity.newIntent(this, url));
        if (finishActivity) {
            finish();
        }
    }

    @Override
    public void showLoading(boolean value) {
        if (value) {
            progressIndicator.show();
        } else {
            progressIndicator.hide();
        }
    }

    @Override
    public void showError(int errorMessageId) {
        // Shows the error for the given string resource id as a long Snackbar on the content view.
        Snackbar.make(content, errorMessageId, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Set user uuid
     * @param uuid
     */
    public void setUserUUID(String uuid) {
        // Saved under PREF_KEY_USER_UUID; onCreate calls this on every launch with either the
        // stored or a new value.
        setDefaults("PREF_KEY_USER_UUID", uuid, this);
    }

    /**
     * get User UUID
     *
     * @return
     */
    public String getUserUUID() {
        // onCreate calls isEmpty on the result to decide whether a new device id has to be made.
        return getDefaults("PREF_KEY_USER_UUID", this);
    }


    /**
     * Shown whenever a login is attempted without ticking the terms checkbox; it has no buttons
     * and closes by tapping outside it or pressing back.
     */
    public void cantLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("תנאי שימוש");
        builder.setMessage("יש לאשר את תנאי השימוש");

        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        //Display alert
        dialog.show();

    }

    /**
     * Titles appear in list order, so the tapped position also indexes the company array. With -1
     * no item starts selected; choosing one closes the picker and opens the phone dialog with that
     * company's id.
     */
    void alertCompanyPicker(CompanyModule[] array, final String acc_type, final String id, final String name, final String imageUrl, final String email) {
        //Build strings array
        String[] arrayTitle = new String[array.length];
        for (int i = 0; i < arrayTitle.length; i++) {
            arrayTitle[i] = array[i].getTitle();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("בחר אירוע")
                .setSingleChoiceItems(arrayTitle, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // alertDialog method with all data inside and the phone number
                        alertDialog(acc_type, id, name, imageUrl, email, array[which].getId());
                        dialog.dismiss(); // dismiss dialog

                    }

                });

        builder.create().show();
    }
}
