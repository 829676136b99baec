/*
 * Shared setup for tests that need the cloud: one local CloudServer for the whole class, and
 * helpers that run the OAuth login the way the app and a browser would. The order is
 * startOAuthLogin, sign-in at the authorize page, then initApi and loginWithAuthCode with the
 * redirect's code and state.
 */
package cn.jalnevan.passsync;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.cloud.CloudDriver;

import cloud.CloudServer;

import cn.jalnevan.passsync.app.PasssyncWorkerImpl;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the cloud stand-in on this machine and points the app at it through passsync.api.
 */
public abstract class CloudTestBase {

    protected static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl then reports; the second argument
        // is the announcement text the cloud serves.
        cloud = new CloudServer(0, "维护通知");
        System.setProperty("passsync.api", cloud.baseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
        // Cleared so a later test class does not point the app at a stopped server.
        System.clearProperty("passsync.api");
    }

    protected static CloudDriver driver() {
        return PasssyncWorkerImpl.dalvikClubDriver;
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * What the browser does: signs in with a login on the stand-in at the api's host, on the
     * login page that the app opened, and takes the redirect that the stand-in answers.
     */
    public static Uri signIn(String api, Uri loginPage, String login) throws Exception {
        // The absolute path replaces any path in api, so only its scheme, host and port are kept;
        // the login page's query is passed on unchanged.
        URL page = new URL(new URL(api), "/oauth2/authorize?" + loginPage.getEncodedQuery() + "&login=" + login);
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Not following the redirect leaves it in the Location header, where it is read as the
        // answer.
        connection.setInstanceFollowRedirects(false);
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** The app opens the login page, and the browser signs in there with a login. */
    protected static Uri authorize(String login) throws Exception {
        driver().startOAuthLogin();
        return signIn(cloud.baseUrl(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData(), login);
    }

    /** Logs in through the app's driver, which saves the tokens. */
    protected static void login(String login) throws Exception {
        Uri redirect = authorize(login);
        driver().initApi();
        driver().loginWithAuthCode(redirect.getQueryParameter("code"), redirect.getQueryParameter("state"));
    }
}
