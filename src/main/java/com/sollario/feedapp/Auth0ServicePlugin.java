/*
 * Bridges a Flutter method channel named Auth0SDK to the Auth0 Android SDK for browser login, MFA
 * step-up, username-password login, logout, token renewal and credential checks. Engine attachment
 * creates the static channel. Activity attachment then installs this object as the channel's
 * handler, creates a main-looper Handler and records the activity that starts browser flows and
 * backs credential storage. Dart must call "init" after an activity is attached and before the
 * other methods, because it builds the Auth0 account, API client and secure credentials manager
 * that they use. Browser flows, logins and renewals report back as channel calls into Dart posted
 * through the Handler, while the credential checks answer the original Result.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class Auth0ServicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware{

    /**
     * Static, so every instance shares it. It is created on engine attach and set to null on
     * engine detach, which is why each posted runnable checks it for null before calling into
     * Dart.
     */
    public static MethodChannel channel;
    private static final String CHANNEL_NAME = "Auth0SDK";
    private static final String TAG = "Auth0SDK";
    /**
     * Main-thread Handler created on activity attach. SDK callbacks post through it so that
     * channel calls into Dart run on the main thread. While it is null, events are dropped and
     * logout's chained callback is skipped too.
     */
    private static Handler handler;
    private Auth0 auth0;
    private AuthenticationAPIClient apiClient;
    /**
     * Built only by "init". hasValidCredentials, checkValidCredentials, reauthenticate, logout and
     * authSuccess dereference it, so using them before a successful init throws.
     */
    private SecureCredentialsManager credentialsManager;
    /**
     * The attached activity, used as the context for credential storage; activity detach clears
     * it.
     */
    private Context ctx;
    /**
     * Activity that the browser login and logout flows are started from.
     */
    private Activity mActivity;
    private EventChannel.EventSink eventSink;
    private String clientId;
    private String domain;
    /**
     * Scheme stored by "init". loginWithMFA uses this stored value, while login and logout take
     * the scheme passed with their own call.
     */
    private String scheme;
    /**
     * Scope for browser login and for renewal; loginWithMFA appends one more scope to it.
     */
    private static final String SCOPE = "openid profile offline_access email "
            + "acs_cookie acs_cookie_secure acs_cpn PINK SCRIP MTI ROSE INV GNCS";

    /**
     * Plugin registration
     * @param context
     */
    private void init(BinaryMessenger messenger, Context context) {
        // Only the channel is made here; this object becomes its handler in createLauncher, so
        // calls arriving before an activity attaches are not dispatched to it.
        channel = new MethodChannel(messenger, CHANNEL_NAME);
    }

    /**
     * Plugin registration
     * @param activity
     */
    private void createLauncher(Activity activity) {
        // Runs on first attach and after each config-change reattach, replacing the Handler and
        // both activity references each time.
        channel.setMethodCallHandler(this);
        handler = new Handler(Looper.getMainLooper());
        ctx = activity;
        mActivity = activity;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try{
            // A method name matching no case falls through without touching result, so Dart gets
            // no reply.
            switch(call.method) {
                case "init":
                    clientId = call.argument("auth0clientid");
                    domain = call.argument("auth0domain");
                    scheme = call.argument("auth0scheme");

                    // Without both client id and domain nothing is built, but the call still
                    // answers true and the earlier objects, or nulls, stay in place.
                    if(clientId != null && domain != null) {
                        auth0 = new Auth0(clientId, domain);

                        apiClient = new AuthenticationAPIClient(auth0);
                        // Built with ctx, which is the activity, and persists tokens through
                        // SharedPreferences-backed storage.
                        credentialsManager = new SecureCredentialsManager(ctx,
                                apiClient,
                                new SharedPreferencesStorage(ctx));
                    }
                    result.success(true);
                    break;
                case "loginWithAuth0":
                    Log.d("Auth0", "Auth0");
                    String audience = call.argument("auth0audience");
                    String loginScheme = call.argument("auth0scheme");
                    String loginDomain = call.argument("auth0domain");
                    String loginClientId = call.argument("auth0clientid");
                    String auth0Issuer = call.argument("auth0Issuer");

                    // The Result is not answered for this method. The outcome arrives later as
                    // Auth0LoginSuccess, Auth0UserCancelled or Auth0LoginFailure, or only as
                    // Auth0LogoutFailure if the preceding logout fails.
                    this.loginAfterLogout(loginScheme, audience, auth0Issuer);
                    break;
                // Answers true at once. Renewed tokens arrive later as Auth0LoginSuccess with
                // fromReauth set, or a failed renewal as Auth0LoginFailure.
                case "reauth":
                    reauthenticate();
                    result.success(true);
                    break;
                case "logoutWithAuth0":
                    String logoutClientId = call.argument("auth0clientid");
                    String logoutDomain = call.argument("auth0domain");
                    String logoutScheme = call.argument("auth0scheme");

                    if(logoutScheme != null) {
                        // Replaces the Auth0 account with the values passed here, so logout
                        // targets them, while apiClient and credentialsManager keep the ones from
                        // "init". Without a scheme nothing happens, and the Result is left
                        // unanswered in both cases.
                        auth0 = new Auth0(logoutClientId, logoutDomain);
                        logout(logoutScheme, null);
                    }
                    break;
                case "loginWithMFA":
                    // Reuses the audience variable declared in the login case. This case answers
                    // no Result and reports only through Auth0MFASuccess or Auth0MFAFailure.
                    audience = call.argument("auth0MFAAudience");
                    String uuid = call.argument("uuid");

                    if(audience != null && uuid != null){
                        loginWithMFA(audience, uuid);
                    }

                    break;

                case "loginWithUsernamePassword":
                    String username = call.argument("username");
                    String password = call.argument("password");

                    // If either value is null, nothing is sent back at all.
                    if(username != null && password != null){
                        loginWithUsernamePassword(username, password);
                    }
                    break;

                case "checkIfValidCredentials":
                    checkValidCredentials(result);
                    break;

                case "hasValidCredentials":
                    hasValidCredentials(result);
                    break;
            }

        } catch(Throwable t){
            t.printStackTrace();
            // Any Throwable from a synchronous step, such as a null credentialsManager before
            // init, becomes a Result error with the fixed code "IOException encountered" and the
            // method name as message. Failures inside asynchronous callbacks never reach this
            // catch.
            result.error("IOException encountered", call.method, t);
        }
    }

    /**
     * Check if has valid creds (synchronous)
     * @param result
     */
    private void hasValidCredentials(Result result) {
        Map<String, String> response = new HashMap<>();

        // Concatenation turns the boolean into "true" or "false", so every map value is a String.
        response.put("hasValidCredentials", "" + credentialsManager.hasValidCredentials());

        result.success(response);
    }

    /**
     * Sends credentials back to client
     * @param result
     */
    private void checkValidCredentials(Result result) {
        // Checking first lets an empty store answer at once with hasValidCredentials "false"
        // instead of waiting for an SDK failure.
        if (credentialsManager.hasValidCredentials()) {
            // The manager may renew expired tokens before calling back. Both success and failure
            // answer through result.success, so Dart never receives a channel error from this
            // method.
            credentialsManager.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
                @Override
                public void onSuccess(Credentials credentials) {
                    // Logs only whether each token is present, never its value.
                    Log.e("REAuth0RefreshToken: ", " - " + (credentials.getRefreshToken() != null));
                    Log.e("REAuth0AccessToken:", " - " + (credentials.getAccessToken() != null));
                    Map<String, String> response = new HashMap<>();
                    response.put("hasValidCredentials", "true");
                    response.put("auth0AccessToken", credentials.getAccessToken());
                    response.put("auth0IdToken", credentials.getIdToken());
                    response.put("auth0RefreshToken", credentials.getRefreshToken());
                    // expiresAt is the Date's toString text rather than a number, so Dart has to
                    // parse that format.
                    response.put("expiresAt", credentials.getExpiresAt().toString());
                    result.success(response);
                }

                @Override
                public void onFailure(CredentialsManagerException error) {
                    onInValidCredentialsFound(result, error.getMessage());
                }
            });
        } else {
            onInValidCredentialsFound(result,"No valid credentials found");
        }
    }

    /**
     * Shared failure answer for both paths: hasValidCredentials "false" plus the reason, delivered
     * as a success.
     */
    private void onInValidCredentialsFound(Result result, String errorMessage){
        Map<String, String> response = new HashMap<>();
        response.put("hasValidCredentials", "false");
        response.put("errorMessage", errorMessage);
        result.success(response);
    }

    /**
     * Calls logout on auth0 then performs login
     * @param scheme
     * @param audience
     * @param auth0Issuer
     */
    private void loginAfterLogout(String scheme, String audience, String auth0Issuer) {
        // Login is chained onto logout success, so any earlier browser session ends before a new
        // login starts. The success callback runs inside logout's main-thread post.
        this.logout(scheme, new Callback<Void, AuthenticationException>() {
            @Override
            public void onSuccess(Void payload) {
                // A null audience or scheme stops the flow after logout, with no login and no
                // further event.
                if(audience != null && scheme != null){
                    login(scheme, audience, auth0Issuer);
                }
            }

            @Override
            public void onFailure(AuthenticationException error) {

            }
        });
    }

    /**
     * Logout of Auth0 and clear credentials manager
     * @param scheme
     * @param logInCallBack
     */
    private void logout(String scheme, Callback<Void, AuthenticationException> logInCallBack) {
        // Uses the current auth0 field, which is whatever "init" or logoutWithAuth0 set last.
        WebAuthProvider.logout(auth0)
                .withScheme(scheme)
                .start(mActivity, new Callback<Void, AuthenticationException>() {

                    @Override
                    public void onSuccess(@Nullable Void payload) {
                        try{
                            // Stored tokens are cleared before Dart hears of the logout, so a
                            // credential check made in response already finds none.
                            credentialsManager.clearCredentials();

                            if (handler != null) {
                                handler.post(() -> {
                                    try{
                                        if(channel != null){
                                            // payload is always null here.
                                            channel.invokeMethod("Auth0LogoutSuccess", payload);
                                        }

                                        // The chained callback runs after the event on the main
                                        // thread, and any Throwable is caught so it does not
                                        // propagate out of the posted runnable.
                                        if(logInCallBack != null){
                                            logInCallBack.onSuccess(payload);
                                        }
                                    } catch (Throwable t){
                                        t.printStackTrace();
                                    }
                                });
                            }
                        } catch (Throwable t){
                            t.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(@NonNull AuthenticationException exception) {
                        // On failure the stored credentials are left untouched.
                        Log.e(TAG, exception.toString());
                        try{
                            if (handler != null) {
                                handler.post(() -> {
                                    try{
                                        if(channel != null){
                                            channel.invokeMethod("Auth0LogoutFailure", exception.getLocalizedMessage());
                                        }

                                        if(logInCallBack != null){
                                            logInCallBack.onFailure(exception);
                                        }
                                    } catch(Throwable t){
                                        t.printStackTrace();
                                    }
                                });
                            }
                        } catch(Throwable t){
                            t.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Step-up login that asks for the base scope plus ShortLivedTokenPermissions and the given
     * audience, with the uuid sent as the extra authorize parameter "gauuid". Unlike login, the
     * credentials it returns are never saved to the manager.
     */
    private void loginWithMFA(String audience,String uuid) {
        try{
            Map<String, String> parameters = new HashMap<>();
            parameters.put("gauuid", uuid);

            WebAuthProvider.login(auth0)
                    .withScheme(scheme)
                    .withScope(SCOPE + " ShortLivedTokenPermissions")
                    .withAudience(audience)
                    .withParameters(parameters)
                    .start(mActivity, new Callback<Credentials, AuthenticationException>() {
                        @Override
                        public void onFailure(@NonNull AuthenticationException exception) {
                            auth0MFAFailure(exception);
                        }

                        @Override
                        public void onSuccess(@NonNull Credentials credentials) {
                            authMFASuccess(credentials);
                        }
                    });
        } catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Initiates auth0 by browser login ((ie using WebAuthProvider)
     * @param scheme
     * @param audience
     * @param auth0Issuer
     */
    private void login(String scheme, String audience, String auth0Issuer) {
        try{
            WebAuthProvider.Builder authenticationRequest = WebAuthProvider.login(auth0)
                    .withScheme(scheme)
                    .withScope(SCOPE);

            // A null or empty audience adds none. One ending in "/" gets "userinfo" appended, so
            // "api/" becomes "api/userinfo", while "api" is passed unchanged.
            if (audience != null && !audience.equals("")){
                if (audience.endsWith("/")){
                    authenticationRequest = authenticationRequest.withAudience(audience + "userinfo");
                } else {
                    authenticationRequest = authenticationRequest.withAudience(audience);
                }
            }

            // Overrides the issuer used to verify the ID token, only when one is given and
            // non-empty.
            if (auth0Issuer != null && !auth0Issuer.equals("")){
                authenticationRequest = authenticationRequest
                        .withIdTokenVerificationIssuer(auth0Issuer);
            }

            authenticationRequest.start(mActivity, new Callback<Credentials, AuthenticationException>() {
                @Override
                public void onFailure(@NonNull AuthenticationException exception) {
                    authFailure(exception);
                }

                @Override
                public void onSuccess(@NonNull Credentials credentials) {
                    // false because this is a first login, so the payload carries no fromReauth
                    // key.
                    authSuccess(credentials, false);
                }
            });
        } catch(Throwable t){
            // Errors thrown while building or starting the request are only printed, and no event
            // reaches Dart.
            t.printStackTrace();
        }

    }

    /**
     * Perform login via username and password;
     * @param username
     * @param password
     */
    private void loginWithUsernamePassword(String username, String password){
        // Logs in directly against the realm "Username-Password-Authentication" without a browser.
        // The outcome reaches Dart through the same authSuccess and authFailure events as browser
        // login.
        apiClient.login(username, password, "Username-Password-Authentication")
                .start(new Callback<Credentials, AuthenticationException>() {

            @Override
            public void onSuccess(Credentials credentials) {
                authSuccess(credentials, false);
            }

            @Override
            public void onFailure(AuthenticationException error) {
                //Failure. Use the error to tell the user what happened
                authFailure(error);
            }
        });
    }

    /**
     * Renews the id and access token from the stored credentials
     */
    private void reauthenticate() {
        try{
            // Requests credentials for SCOPE with a minimum remaining lifetime of 0, letting the
            // manager renew through the stored refresh token when it must. The result is saved
            // again and sent to Dart flagged fromReauth.
            credentialsManager.getCredentials(SCOPE, 0, new Callback<Credentials, CredentialsManagerException>() {
                @Override
                public void onSuccess(@Nullable Credentials credentials) {
                    authSuccess(credentials, true);
                }

                @Override
                public void onFailure(@NonNull CredentialsManagerException exception) {
                    Log.e(TAG, "Auth0 ERROR: "+exception.getMessage());
                    reauthFailure(exception);
                }
            });
        } catch (CredentialsManagerException exception){
            // If the device cannot use secure storage, this retries with the plain
            // CredentialsManager over the same SharedPreferences storage. Any other
            // CredentialsManagerException is only printed, no failure event is sent, and the
            // "reauth" call still answers true.
            if (exception.isDeviceIncompatible()) {
                //Secure storage is not supported on this device, fall back to the non-encrypted CredentialsManager.
                try {
                    final CredentialsManager credentialsManagerOld = new CredentialsManager(apiClient, new SharedPreferencesStorage(ctx));

                    // This fallback call passes no scope or minimum lifetime, unlike the secure
                    // call above.
                    credentialsManagerOld.getCredentials(new Callback<Credentials, CredentialsManagerException>() {
                        @Override
                        public void onSuccess(@Nullable Credentials credentials) {
                            authSuccess(credentials, true);
                        }

                        @Override
                        public void onFailure(@NonNull CredentialsManagerException exception) {
                            Log.e(TAG, "Auth0 ERROR: "+exception.getMessage());
                            reauthFailure(exception);
                        }
                    });
                } catch(Throwable t){
                    t.printStackTrace();
                }
            } else {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Tells Dart that the stored tokens could not be renewed
     * @param exception
     */
    private void reauthFailure(CredentialsManagerException exception) {
        // Reuses the Auth0LoginFailure event name, so Dart cannot tell a failed renewal from a
        // failed login by name alone; the text sent is the exception message.
        if (handler != null) {
            handler.post(() -> {
                try {
                    if (channel != null) {
                        channel.invokeMethod("Auth0LoginFailure", exception.getMessage());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Actions to perform on Auth0 Success result
     * @param credentials - The credential from the auth0 result
     * @param fromReauth - If the source of this call is from renewing token
     */
    private void authSuccess(@NonNull Credentials credentials, boolean fromReauth) {
        // Credentials from both login and renewal are persisted before Dart is told. This call
        // sits outside the try, so if saving throws, no event is posted.
        credentialsManager.saveCredentials(credentials);
        Log.d(TAG,"authSuccess");
        try{
            if (handler != null) {
                handler.post(() -> {
                    try{
                        if(channel != null){
                            Map<String, String> payload = new HashMap<>();
                            payload.put("token", credentials.getIdToken());
                            payload.put("accessToken", credentials.getAccessToken());
                            payload.put("refreshToken", credentials.getRefreshToken());
                            payload.put("expiresAt", credentials.getExpiresAt().toString());

                            // The fromReauth key is present only for renewals, holding the string
                            // "true". For logins it is absent rather than "false".
                            if(fromReauth){
                                payload.put("fromReauth", String.valueOf(true));
                            }

                            channel.invokeMethod("Auth0LoginSuccess", payload);
                        }
                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                });
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    private void authMFASuccess(@NonNull Credentials credentials){
        Log.d(TAG,"authMFASuccess");
        try{
            if (handler != null) {
                handler.post(() -> {
                    try{
                        if(channel != null){
                            Map<String, String> payload = new HashMap<>();
                            payload.put("accessToken", credentials.getAccessToken());
                            // The expiresIn value is the expiry instant in whole seconds since the
                            // epoch, not a remaining duration. For example, an expiresAt of
                            // 1,700,000,000,500 ms gives "1700000000".
                            payload.put("expiresIn", String.valueOf((credentials.getExpiresAt().getTime()/1000)));

                            channel.invokeMethod("Auth0MFASuccess",payload);
                        }
                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                });
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    private void auth0MFAFailure(AuthenticationException exception) {
        Log.d(TAG,exception.getDescription());
        // A cancellation and any other failure both post Auth0MFAFailure with the description, so
        // Dart sees the same event either way.
        if (exception!=null && exception.getCode()!=null
                && exception.getCode().equalsIgnoreCase("a0.authentication_canceled")) {
            if (handler != null) {
                handler.post(() -> {
                    try {
                        if (channel != null) {
                            channel.invokeMethod("Auth0MFAFailure", exception.getDescription());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        } else {
            try{
                if (handler != null) {
                    handler.post(() -> {
                        try{
                            if(channel != null){
                                channel.invokeMethod("Auth0MFAFailure", exception.getDescription());
                            }
                        } catch(Throwable t){
                            t.printStackTrace();
                        }
                    });
                }
            } catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    /**
     * Action to perform when Auth0 failure occurs
     * @param exception
     */
    private void authFailure(AuthenticationException exception){
        Log.d(TAG,exception.getDescription());
        // The code "a0.authentication_canceled", matched ignoring case, becomes
        // Auth0UserCancelled. Every other failure, including one with a null code, becomes
        // Auth0LoginFailure with the description.
        if (exception!=null && exception.getCode()!=null
                && exception.getCode().equalsIgnoreCase("a0.authentication_canceled")) {
            if (handler != null) {
                handler.post(() -> {
                    try {
                        if (channel != null) {
                            channel.invokeMethod("Auth0UserCancelled", exception.getDescription());
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        } else {
            try{
                if (handler != null) {
                    handler.post(() -> {
                        try{
                            if(channel != null){
                                channel.invokeMethod("Auth0LoginFailure", exception.getDescription());
                            }
                        } catch(Throwable t){
                            t.printStackTrace();
                        }
                    });
                }
            } catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Creates the channel; the context for credential storage comes later from the activity in
        // createLauncher.
        init(binding.getBinaryMessenger(), binding.getApplicationContext());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Drops this object as handler and nulls the static channel, so events posted afterwards
        // are skipped by their null checks.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Finishes setup; the "init" call from Dart builds storage on the ctx set here.
        createLauncher(binding.getActivity());

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the activity references are cleared and the Handler stays, so events still reach
        // Dart. A browser flow started before reattach is handed a null activity.
        mActivity = null;
        ctx = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Restores the handler and activity after a configuration change, while credentialsManager
        // keeps the context it was built with.
        createLauncher(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {
        mActivity = null;
        ctx = null;
    }
}
