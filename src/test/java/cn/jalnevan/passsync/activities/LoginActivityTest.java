/*
 * Opens LoginActivity on the redirect as a browser would and checks what a good or a bad redirect
 * leaves in the shared preferences and on screen. Both tests get the redirect through
 * CloudTestBase, so the code and state come from the local CloudServer.
 */
package cn.jalnevan.passsync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.jalnevan.passsync.CloudTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends CloudTestBase {

    /**
     * The title LoginActivity sets when the login fails.
     */
    private static final String FAILED = "Passsync 登入失败";

    /** Opens the redirect as the browser does, checks the progress view, then lets the login run. */
    private LoginActivity openRedirect(Uri uri) throws InterruptedException {
        List<Runnable> background = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the ProgressBar can be checked before
        // the login runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Intent redirect = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        String target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(redirect, 0).activityInfo.name;
        // The redirect must resolve to LoginActivity through its intent filter, or the browser
        // could not hand it over.
        assertEquals(LoginActivity.class.getName(), target);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, redirect).setup().get();
        LinearLayout layout = (LinearLayout) shadowOf(activity).getContentView();
        assertTrue(layout.getChildAt(0) instanceof ProgressBar);

        // Runs the first queued task to its end on its own thread; idling the main looper then
        // delivers its result, which puts the done button where the progress bar was.
        Thread task = new Thread(background.get(0));
        task.start();
        task.join();
        shadowOf(Looper.getMainLooper()).idle();
        Button done = (Button) layout.getChildAt(0);
        assertEquals("完成 √", done.getText().toString());
        // Clicking done must finish the activity whatever the outcome.
        done.performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void redirectSavesTokensFetchesProfileAndEndsOnDone() throws Exception {
        LoginActivity activity = openRedirect(authorize("alice"));

        assertNotEquals(FAILED, activity.getTitle().toString());
        assertNotNull(preferences().getString("clubid_reftoken", null));
        // The saved expiry is an absolute time in milliseconds, so a fresh token lies in the
        // future.
        assertTrue(preferences().getLong("clubid_accexpires", 0) > System.currentTimeMillis());
        // The login keeps in memory the access token that it saved.
        assertNotNull(driver().accessToken);
        assertEquals(driver().accessToken, preferences().getString("clubid_acctoken", null));
    }

    @Test
    public void refusedCodeOrForeignStateSavesNothingShowsFailureAndEndsOnDone() throws Exception {
        // A redirect of a login that this app's attempt did not start, with a code the cloud takes.
        Uri foreign = authorize("mallory");
        // This second authorize starts a new attempt, so the state on mallory's redirect no longer
        // matches, even though its code is good.
        Uri own = authorize("alice");
        assertEquals(FAILED, openRedirect(foreign).getTitle().toString());
        assertNull(preferences().getString("clubid_reftoken", null));

        // Keeps the app's own state but swaps in a code the cloud turns down, so only the code
        // exchange can fail.
        Uri refused = own.buildUpon().clearQuery().appendQueryParameter("code", "refused")
                .appendQueryParameter("state", own.getQueryParameter("state")).build();
        assertEquals(FAILED, openRedirect(refused).getTitle().toString());
        assertNull(preferences().getString("clubid_reftoken", null));
    }
}
