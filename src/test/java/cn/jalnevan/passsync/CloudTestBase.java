package cn.jalnevan.passsync;

import android.content.SharedPreferences;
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
        cloud = new CloudServer(0, "维护通知");
        System.setProperty("passsync.api", cloud.baseUrl());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
        System.clearProperty("passsync.api");
    }

    protected static CloudDriver driver() {
        return PasssyncWorkerImpl.dalvikClubDriver;
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** What the browser does: the stand-in's login page with a login, to the code it redirects with. */
    protected static String authorize(String login) throws Exception {
        URL page = new URL(cloud.baseUrl().replace(CloudServer.API, "/oauth2/authorize")
                + "?response_type=code&redirect_uri=pp%3A%2F%2Fauthorize%2F&state=S&login=" + login);
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        return location.substring(location.indexOf("code=") + 5, location.indexOf("&state="));
    }

    /** Logs in through the app's driver, which saves the tokens. */
    protected static void login(String login) throws Exception {
        driver().initApi();
        driver().loginWithAuthCode(authorize(login));
    }
}
