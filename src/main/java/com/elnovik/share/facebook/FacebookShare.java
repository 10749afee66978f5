/*
 * Signs the user in to Facebook and then either just reports the sign-in or opens a feed-publish
 * dialog for one item. The static entry points shareWithFacebook and signIn set the static mode
 * flag, listener and analytics parameters, then start this activity. onCreate reuses a stored
 * token or authorizes. A worker thread then fetches the profile, plus the granted permissions
 * after a fresh authorization, and stores the results in SharedPreference before posting
 * mAfterSignIn to the UI thread. Because the mode and listener are static, each entry-point call
 * replaces what the previous one set.
 */
package com.elnovik.share.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.share.ShareAppLogic;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShare extends Activity {
    public static final String appId = "YOUR_FACEBOOK_APP_ID";
    /**
     * Set only by signIn and called by mAfterSignIn in login mode; being static, it outlives any
     * single activity instance.
     */
    private static ShareAppLogic.SocialSignInListener socialSignInListener;
    /**
     * shareWithFacebook sets this to false and signIn sets it to true, just before starting the
     * activity; mAfterSignIn reads it once sign-in is done.
     */
    public static boolean isOnlyLogin = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * the worker threads run on the UI thread.
     */
    private Handler mRunOnUi = new Handler();
    // on the UI thread once signed in: a social login is done, a share posts
    private final Runnable mAfterSignIn = new Runnable() {
        @Override
        public void run() {
            // The worker thread can finish after the user has left with the back key, so the step
            // is skipped once finishing.
            if (isFinishing()) {
                return;
            }
            //After authorization check if its only social login or share
            if (!isOnlyLogin) {
                postToFacebook();
            } else {
                //If social login then call listener to go to next activity
                socialSignInListener.onSocialLogin();

                //Finish FacebookShare Activity
                finish();
            }
        }
    };
    /**
     * One session object per activity instance; authorize, the "me" request, the publish dialog
     * and authorizeCallback all act on the token it holds.
     */
    Facebook facebook = new Facebook(appId);
    final String TAG = getClass().getName();
    String msgToPost;
    /**
     * Static and set by shareWithFacebook, so a later post logs the parameters of the most recent
     * share call.
     */
    private static EventParameter[] eventParams;
    /**
     * Filled by postToFacebook and read later by the dialog callback and WallPostListener when the
     * share is reported to the server.
     */
    private String strLink;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_share_loading_screen);

        // Sets a thread policy that permits all operations on this thread; StrictMode only exists
        // from API 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        TextView txtMsg = (TextView) findViewById(R.id.TextViewMainMsg);
        txtMsg.setText(getResources().getString(R.string.waiting_for_facebook));

        // Get Facebook message to post
        msgToPost = getIntent().getStringExtra("MSSSAGE");

        //Get existing access_token if any
        String accessToken = SharedPreference.readString("facebookAccessToken", null);
        // The permissions flag defaults to true, so a token saved before any permission check is
        // still reused; when a check stored false, the session stays empty and authorization runs
        // again.
        if (accessToken != null && SharedPreference.readBoolean("facebookPermissionsOn", true)) {
            facebook.setAccessToken(accessToken);
        }

        // Only call authorize if the session is not valid.
        // 1 = authorize through the Facebook app, -1 = authorize through the dialog
        if (!facebook.isSessionValid()) {
            // Tries the installed Facebook app first; onFacebookError falls back to the dialog
            // flow.
            authorizeFacebook(1);
        } else {
            // the profile request goes to the network: off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFBId();
                    // Posted whether or not getFBId succeeded, because getFBId catches its own
                    // failures.
                    mRunOnUi.post(mAfterSignIn);
                }
            }).start();
        }
    }

    /**
     * Asks for four permissions. A completed authorization starts the background profile and
     * permission steps, while cancel or error ends the activity. A Facebook error in app mode
     * (flag 1) retries once with the dialog (flag -1), and a second error ends the activity, so
     * there are at most two attempts.
     */
    private void authorizeFacebook(final int iDialogAuthFlag) {
        facebook.authorize(FacebookShare.this, new String[]{
                "publish_stream", "read_stream", "offline_access", "email"}, iDialogAuthFlag, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                // Saved before the worker starts because getPermissionsFromFB reads the token back
                // from preferences, not from the session.
                SharedPreference.writeString("facebookAccessToken",
                        facebook.getAccessToken());

                // the profile and permission requests go to the network: off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Must run before getPermissionsFromFB, which builds its request path from
                        // the user id this call stores.
                        getFBId();

                        // Store whether the required permissions were granted
                        if (getPermissionsFromFB()) {
                            // onCreate reads facebookPermissionsOn on the next launch to decide
                            // whether the saved token may be reused.
                            SharedPreference.writeBoolean("facebookOn", true);
                            SharedPreference.writeBoolean("facebookPermissionsOn", true);

                        } else {
                            SharedPreference.writeBoolean("facebookOn", false);
                            SharedPreference.writeBoolean("facebookPermissionsOn", false);
                        }

                        // Sign-in proceeds to login or share even when the permission check came
                        // back false.
                        mRunOnUi.post(mAfterSignIn);
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                LogUtils.LOGI(TAG, "on cancel");
                finish();
            }

            @Override
            public void onError(DialogError e) {
                LogUtils.LOGI(TAG, "on error");
                finish();
            }

            @Override
            public void onFacebookError(FacebookError e) {
                if (iDialogAuthFlag == 1) {
                    LogUtils.LOGI(TAG, "on App FB error");
                    // Retries through the dialog; since that call passes -1, a further Facebook
                    // error takes the else branch and ends the activity.
                    authorizeFacebook(-1);
                } else {
                    LogUtils.LOGI(TAG, "on FB Dialog error");
                    finish();
                }
            }

        });
    }

    /**
     * @param title title of news
     * @param link  link of news
     * @param msg   description of news
     */
    public static void shareWithFacebook(Context ctx, String title, String link, String msg, EventParameter... args) {
        // Stored before the network check, so the parameters are kept even when no activity is
        // started.
        eventParams = args;
        if (NetworkUtil.isNetworkAvailable(ctx)) {
            // Reset to false so that a previous signIn call does not make this launch end after
            // sign-in instead of sharing.
            isOnlyLogin = false;
            Intent intent = new Intent(ctx, FacebookShare.class);

            // postToFacebook reads these three extras back as the caption, link and message.
            intent.putExtra("facebookName", title);
            intent.putExtra("facebookLink", link);
            intent.putExtra("facebookMsg", msg);
            ctx.startActivity(intent);
        } else {
            // Without a network the activity is never started; the user sees a short toast and an
            // analytics event is recorded.
            Toast.makeText(ctx, ctx.getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            AnalyticsManager.log("Network error reported");
        }
    }

    /**
     * Method to do social authorization sign in with FaceBook
     *
     * @param ctx                   context of FaceBook Authorization activity
     * @param mSocialSignInListener {@link com.elnovik.share.ShareAppLogic.SocialSignInListener}
     */
    public static void signIn(Context ctx, ShareAppLogic.SocialSignInListener mSocialSignInListener) {
        // The listener is kept even when the network is down and nothing is launched.
        socialSignInListener = mSocialSignInListener;
        if (NetworkUtil.isNetworkAvailable(ctx)) {
            isOnlyLogin = true;
            Intent intent = new Intent(ctx, FacebookShare.class);
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            AnalyticsManager.log("Network error reported");
        }
    }

    /**
     * Runs a blocking Graph "me" request, so it must stay off the UI thread. It stores the user's
     * full name and id. On any of the four caught exceptions, it prints the stack trace and leaves
     * the stored values unchanged. A response without "id" throws before either write, so neither
     * value is stored.
     */
    public void getFBId() {
        // Bundle of request parameters (none are set)
        Bundle bundle = new Bundle();
        String response;
        try {
            response = facebook.request("me", bundle);

            LogUtils.LOGI(TAG, "friends response " + response);

            // Parse the JSON response
            JSONObject json = Util.parseJson(response);
            String facebookID = json.getString("id");
            String firstName = json.optString("first_name");
            String lastName = json.optString("last_name");
            LogUtils.LOGI(TAG, "EMAIL " + json.optString("email"));

            // Missing name parts become empty strings, e.g. first "Ann" with no last name stores
            // "Ann " with a trailing space.
            SharedPreference.writeString("facebookUser", (firstName + " " + lastName));
            SharedPreference.writeString("facebookUserId", facebookID);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            e.printStackTrace();
        }
    }

    /**
     * Call Facebook Permissions API to check what all permissions
     * have been given by the user to the app
     */
    public boolean getPermissionsFromFB() {
        boolean bStatus = false;
        String uid = SharedPreference.readString("facebookUserId", "");
        String accessToken = SharedPreference.readString("facebookAccessToken", "");
        // Both values come from preferences, so the path uses whatever id and token were last
        // stored, or empty strings if none were.
        String path = "https://graph.facebook" + ".com/" + uid + "/permissions?access_token=" + accessToken;

        // Making a HTTPS request
        HTTPSConnection httpsConnection = new HTTPSConnection(this);

        String response = httpsConnection.getDataFromServer(path);

        if (response != null)
            LogUtils.LOGI(TAG, "facebook permissions " + response);
        try {
            FBPermissionsResult res =
                    new Gson().fromJson(response, FBPermissionsResult.class);
            LogUtils.LOGE(TAG, res.toString());
            // Only the first entry of the data list is inspected; any further entries are ignored.
            if (res != null && res.getData().size() > 0) {
                int installedSt = res.getData().get(0).getInstalled();
                int emailSt = res.getData().get(0).getEmail();
                int publishStreamSt = res.getData().get(0).getPublish_stream();
                if (installedSt == 1 && emailSt == 1
                        && publishStreamSt == 1) {
                    bStatus = true;
                }
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "FBPermissionsResult Error: " + e.getMessage());
        }
        return bStatus;
    }

    /**
     * Builds the publish parameters from the intent extras and the attachment JSON, then opens the
     * stream.publish dialog. Only a result containing post_id counts as posted, and it triggers
     * the success toast, the server notification and the analytics log. Every listener path ends
     * the activity.
     */
    public void postToFacebook() {
        try {

            new AsyncFacebookRunner(facebook);

            Bundle params = new Bundle();

            String strTitle = getIntent().getStringExtra("facebookName");
            strLink = getIntent().getStringExtra("facebookLink");
            String strMessage = getIntent().getStringExtra("facebookMsg");

            params.putString("caption", strTitle);
            params.putString("link", strLink);
            params.putString("message", strMessage);
            // getAttachments returns an empty string when the config cannot be read, so the dialog
            // then gets empty properties.
            params.putString("properties", getAttachments());

            facebook.dialog(FacebookShare.this, "stream.publish", params,
                    new Facebook.DialogListener() {
                        @Override
                        public void onFacebookError(FacebookError e) {
                            LogUtils.LOGE("SHAREAPP", "onFacebookError: " + e.getMessage());
                            displayToast(getResources().getString(R.string.failed_to_post_on_facebook));
                            finish();
                        }

                        @Override
                        public void onError(DialogError e) {
                            LogUtils.LOGE("SHAREAPP", "Error: " + e.getMessage());
                            displayToast(getResources().getString(R.string.failed_to_post_on_facebook));
                            finish();
                        }

                        @Override
                        public void onComplete(Bundle values) {
                            try {
                                // A completed dialog without post_id ends quietly, with no toast
                                // and no report.
                                if (values != null && values.containsKey("post_id")) {
                                    displayToast(getResources().getString(R.string.posted_on_facebook));
                                    CommonUtilities.notifyShareToServer(FacebookShare.this, strLink);
                                    // Null only when shareWithFacebook never ran in this process;
                                    // an empty varargs call stores an empty array, which is still
                                    // logged.
                                    if (eventParams != null)
                                        AnalyticsManager.log("User shared an item", eventParams);
                                }
                            } catch (Exception e) {
                                LogUtils.LOGE("SHAREAPP", "Error: " + e.getMessage());
                            }
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the name, id and token, so the next launch finds no token and authorizes again; the
     * two permission flags keep their values.
     */
    public static void signout(Context context) {
        SharedPreference.writeString("facebookUser", null);
        SharedPreference.writeString("facebookUserId", null);
        SharedPreference.writeString("facebookAccessToken", null);
    }

    /**
     * Handles a share request's raw response by parsing it as FB_ERROR: an error with a message
     * shows the failure toast, and anything else counts as success and is reported with its link.
     * Each callback posts to the UI handler because toasts and resources need the main thread. The
     * exception callbacks are empty, so those failures show nothing.
     */
    private final class WallPostListener extends BaseRequestListener {
        public void onComplete(final String response) {
            mRunOnUi.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.LOGI(TAG, response);
                }
            });
        }

        /*
         * Called when the request to share message finished
         */
        @Override
        public void onComplete(final String res, final Object state) {
            mRunOnUi.post(new Runnable() {
                @Override
                public void run() {
                    if (res != null) {
                        LogUtils.LOGE("SHAREAPP", res);

                        try {
                            FB_ERROR result = new Gson().fromJson(res,
                                    FB_ERROR.class);
                            // A body without an "error" object, or with one that has no message,
                            // takes the success branch.
                            if (result.getError() != null
                                    && result.getError().message != null) {
                                displayToast(getResources().getString(R.string.failed_to_post_on_facebook));
                            } else {
                                displayToast(getResources().getString(R.string.posted_on_facebook));
                                CommonUtilities.notifyShareToServer(FacebookShare.this, strLink);
                                AnalyticsManager.log("Item shared with Facebook", EventParameter.from("Link", strLink));
                            }

                            LogUtils.LOGE("SHAREAPP", res);
                        } catch (Exception e) {
                            LogUtils.LOGE("SHAREAPP",
                                    "Error: " + e.getMessage());
                        }
                    }
                }
            });
        }

        @Override
        public void onIOException(IOException e, Object state) {
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state) {
        }

        @Override
        public void onMalformedURLException(MalformedURLException e,
                                            Object state) {
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
        }

    }

    /**
     * Gson mapping for a body shaped as {"error":{"message":...}}; the field names must match the
     * JSON keys for parsing to fill them.
     */
    class FB_ERROR {

        class fb_error {
            String message;

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }
        }

        fb_error error;

        public fb_error getError() {
            return error;
        }

        public void setError(fb_error error) {
            this.error = error;
        }
    }

    /**
     * Builds {title: {"text": ..., "href": ...}} from the app config, using a built-in default for
     * each empty config value. When the config is empty throughout, all three defaults are used.
     * Any exception, such as a missing config, is logged and an empty string is returned.
     */
    private String getAttachments() {
        try {
            ElnovikConfig.AppConfig config = ElnoVikApplication.getinstance().config.getAppConfig();
            JSONObject main = new JSONObject();


            JSONObject data = new JSONObject();
            data.put("text", !TextUtils.isEmpty(config.getFacebookShareActionMessage()) ? config.getFacebookShareActionMessage() : "See here");
            data.put("href", !TextUtils.isEmpty(config.getFacebookShareActionURL()) ? config.getFacebookShareActionURL() : "http://www.streamhub.example/");
            main.put(!TextUtils.isEmpty(config.getFacebookShareActionTitle()) ? config.getFacebookShareActionTitle() : "What's Streamhub?", data);

            return main.toString();

        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
        }

        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so that app-based authorization (flag 1) can complete and reach the
        // DialogListener in authorizeFacebook.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The back key ends the activity and reports the key as handled; every other key gets the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Shows a success or failure toast, then ends the activity in both cases.
     */
    public void onAuthenticationResult(Boolean success) {
        if (success) {
            displayToast("Facebook preferences posted!");
        } else {
            displayToast("Fail to post facebook preferences!");
        }
        finish();
    }

    /**
     * Uses a long toast and must be called on the UI thread, as the dialog callbacks and
     * WallPostListener runnables do.
     */
    private void displayToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void onPause() {
        super.onPause();
    }
}
