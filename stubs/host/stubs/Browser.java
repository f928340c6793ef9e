/* Stand-in for the device's browser: it takes the page that the Auth0 SDK opens, signs a user in
   at the tenant stand-in's form (or follows a logout's returnTo), and returns to the app. */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.auth0.android.provider.WebAuthProvider;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Browser {
    /** Lets the SDK find a browser on the device. */
    public static void install(Context context) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "stubs.browser";
        info.activityInfo.name = "stubs.browser.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
    }

    /** Opens the page that the SDK started from the activity; returns false when it started none. */
    public static boolean open(Activity activity, String username, String password) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            return false;
        }
        Uri page = started.getParcelableExtra("com.auth0.android.EXTRA_AUTHORIZE_URI");
        // A user who gives no username closes the browser: the app gets an intent without data.
        Intent back = new Intent();
        if (username != null) {
            String returnTo = page.getQueryParameter("returnTo");
            back.setData(Uri.parse(returnTo != null ? returnTo : signIn(page.toString(), username, password)));
        }
        WebAuthProvider.resume(back);
        return true;
    }

    private static String signIn(String page, String username, String password) {
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request form = new Request.Builder().url(page)
                .post(new FormBody.Builder().add("username", username).add("password", password).build()).build();
        try (Response response = client.newCall(form).execute()) {
            return response.header("Location");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
