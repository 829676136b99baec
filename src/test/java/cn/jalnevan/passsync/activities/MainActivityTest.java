/*
 * Tests MainActivity from the launcher in its two start states. With no saved tokens it asks for
 * the permissions, opens the cloud's authorize page and closes. With tokens it shows a logout
 * button. The permission answer handler is called by hand to check the denial path.
 */
package cn.jalnevan.passsync.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the tests of both activities compare the requested permissions with
     * assertArrayEquals.
     */
    static final String[] PERMISSIONS = {
            "cn.jalnevan.passport.permission.ACCESS", "android.permission.READ_EXTERNAL_STORAGE"};

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

    private MainActivity launch() {
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The launch intent must name MainActivity explicitly, so the launcher entry is checked as
        // well as the activity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private void saveLogin() {
        // Arbitrary values under the three keys the login saves; commit finishes writing before
        // launch reads them.
        preferences.edit().putString("clubid_reftoken", "R").putString("clubid_acctoken", "A")
                .putLong("clubid_accexpires", 1).commit();
    }

    @Test
    public void withoutLoginAsksPermissionsOpensAuthorizeUrlAndCloses() {
        MainActivity activity = launch();

        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.isFinishing());
        Intent view = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri url = view.getData();
        // Dropping the query compares only scheme, host and path; each parameter is checked on its
        // own below.
        assertEquals("https://login.vault.example/oauth2/authorize", url.buildUpon().clearQuery().build().toString());
        assertEquals("code", url.getQueryParameter("response_type"));
        assertEquals("YOUR_CLIENT_ID", url.getQueryParameter("client_id"));
        assertEquals("pp://authorize/", url.getQueryParameter("redirect_uri"));
        assertEquals("https://api.vault.example/oauth2/scope/passsync", url.getQueryParameter("scope"));
        assertEquals("authorization_code", url.getQueryParameter("access_type"));

        launch();
        // Each launch starts a new attempt with a fresh state, so a redirect from an earlier
        // attempt carries a state that does not match.
        String nextState = shadowOf(application).getNextStartedActivity().getData().getQueryParameter("state");
        assertNotEquals(url.getQueryParameter("state"), nextState);
    }

    @Test
    public void withLoginLogoutClearsTokensAndCloses() {
        saveLogin();
        MainActivity activity = launch();

        // With tokens saved, the whole content view is the logout button.
        Button logout = (Button) shadowOf(activity).getContentView();
        assertEquals("登出", logout.getText().toString());
        logout.performClick();

        // Logout empties the preferences entirely, not just the three token keys.
        assertTrue(preferences.getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyDeniedPermissionShowsToastAndCloses() {
        saveLogin();
        MainActivity activity = launch();

        int granted = PackageManager.PERMISSION_GRANTED;
        // Called directly to play the system's answer to the request.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{granted, granted});
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // One denial among the answers is enough to close the activity with the toast.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals("您需要允许所有权限才能使用 PassSync", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
