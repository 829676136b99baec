/*
 * Backs up a database to a remote HTTP API through Retrofit, signing in with OAuth 2 authorization
 * codes and keeping tokens in the default SharedPreferences. initApi must run before any network
 * method, because api stays null until then. startOAuthLogin opens the authorize page in a browser
 * tab and saves a random state; loginWithAuthCode accepts the redirect's code only when its state
 * matches, then saves the tokens. Each API method first calls refreshTokenIfNeeded and then sends
 * the access token as a Bearer header. Calls use execute(), so they block the calling thread.
 */
package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.browser.customtabs.CustomTabsIntent;

import app.model.AccessTokenResponse;
import app.model.AnnounceResponse;
import app.model.ProfileResponse;
import app.model.ValidateResponse;

import cn.jalnevan.passsync.driver.BackupDriver;
import cn.jalnevan.passsync.model.PasssyncAPI;
import cn.jalnevan.passsync.model.calls.Meta;

import com.google.gson.GsonBuilder;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CloudDriver extends BackupDriver {

    /**
     * Cloud Backup Driver
     */

    public String accessToken = null;
    /**
     * Null until initApi runs.
     */
    public PasssyncAPI api;

    /**
     * Read fresh on each call; holds the keys clubid_state, clubid_reftoken, clubid_acctoken and
     * clubid_accexpires.
     */
    public final SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public CloudDriver(Context context)
    {
        super(context);
    }

    /**
     * Reports available without checking whether a token is saved.
     */
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Meta getMeta() throws Exception {
        refreshTokenIfNeeded();
        // The metadata object is parsed by Gson from the response body.
        return api.getMeta("Bearer " + accessToken).execute().body();
    }

    @Override
    public byte[] fetchData() throws Exception {
        refreshTokenIfNeeded();
        // Reads the whole response body into memory as one array.
        return api.download("Bearer " + accessToken).execute().body().bytes();
    }

    @Override
    public void uploadData(byte[] data) throws Exception {
        // The base driver's upload step runs before any token or network work.
        super.uploadData(data);

        refreshTokenIfNeeded();

        // Sends the raw bytes as one multipart file part with an octet-stream type.
        MultipartBody.Part formData = MultipartBody.Part.createFormData(
                "passwords",
                "passwords.db",
                RequestBody.create(MediaType.parse("application/octet-stream"), data)
        );

        // The local meta's version, token and last-update values go with the file.
        Response<ResponseBody> response = api.upload("Bearer " + accessToken,
                getLocalMeta().db_version,
                getLocalMeta().db_token,
                getLocalMeta().lastUpdate,
                formData
        ).execute();

        // Success needs HTTP 200 and a body equal to "ok" ignoring case, so "OK" passes but "okay"
        // fails. Otherwise the error body text, or a fixed message, is thrown.
        if(response.code() != 200 || !response.body().string().toLowerCase().equals("ok"))
        {
            throw new RuntimeException(response.errorBody() != null ? response.errorBody().string() : "Upload failed");
        }

        // Reached only after the server confirmed the upload.
        setUploadDone(true);
    }

    public void startOAuthLogin()
    {
        URL authorizeUrl = null;
        try {
            authorizeUrl = new URL("https://login.vault.example/oauth2/authorize");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host(authorizeUrl.getHost());
        // addPathSegments takes segments without a leading slash, so "/oauth2/authorize" becomes
        // "oauth2/authorize".
        builder.addPathSegments(authorizeUrl.getPath().substring(1));
        builder.addQueryParameter("response_type", "code");
        builder.addQueryParameter("client_id", "YOUR_CLIENT_ID");
        // Must equal the redirect URI sent in loginWithAuthCode's token exchange.
        builder.addQueryParameter("redirect_uri", "pp://authorize/");
        builder.addQueryParameter("scope", "https://api.vault.example/oauth2/scope/passsync");
        builder.addQueryParameter("access_type", "authorization_code");
        // A new random state is made for every login attempt and saved, so that
        // loginWithAuthCode takes only the redirect of this attempt.
        String state = UUID.randomUUID().toString();
        getPreferences().edit().putString("clubid_state", state).apply();
        builder.addQueryParameter("state", state);
        HttpUrl url = builder.build();

        // Returns at once; the code and state reach the app only through the redirect.
        new CustomTabsIntent.Builder().build().launchUrl(getContext(), Uri.parse(url.toString()));
    }

    public void loginWithAuthCode(String code, String state) throws Exception {
        // A null state, or no saved state, fails too, since equals against a null saved value is
        // false.
        if (state == null || !state.equals(getPreferences().getString("clubid_state", null))) {
            throw new IllegalStateException("Cannot login");
        }
        Response<AccessTokenResponse> r = api.getAccessTokenByAuthorizationCode(
                "pp://authorize/",
                code,
                "https://api.vault.example/oauth2/scope/passsync",
                "authorization_code"
                ).execute();
        // Only exactly 200 is accepted; a 201 counts as successful for Retrofit but still throws.
        if(r.isSuccessful() && r.code() == 200)
        {
            AccessTokenResponse resp = r.body();
            // Expiry is stored as an absolute time in milliseconds: expires_in of 3600 gives now
            // plus 3,600,000. Removing the state makes a second call with the same state fail.
            getPreferences().edit()
                    .putString("clubid_reftoken",resp.getRefreshToken())
                    .putString("clubid_acctoken",resp.getAccessToken())
                    .putLong("clubid_accexpires",resp.getExpiresIn() * 1000 + System.currentTimeMillis())
                    .remove("clubid_state")
                    .apply();
            // Setting the in-memory token lets the next calls skip refreshing until the stored
            // expiry passes.
            accessToken = resp.getAccessToken();
        } else {
            throw new IllegalStateException("Cannot login");
        }
    }

    public ValidateResponse validateUser() throws Exception {
        refreshTokenIfNeeded();
        Response<ValidateResponse> r = api.validateUser("Bearer " + accessToken).execute();
        // Same rule as login: only a 200 returns the parsed body.
        if(r.isSuccessful() && r.code() == 200)
        {
            return r.body();
        } else {
            throw new IllegalStateException("Cannot login");
        }
    }

    public void initApi()
    {
        // The base URL can be overridden with the passsync.api system property, and an override
        // must end in a slash, because Retrofit rejects a base URL without one. Lenient Gson also
        // parses loosely formed JSON.
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("passsync.api", "https://api.vault.example/passsync/v7/"))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setLenient().create()))
                .build()
                .create(PasssyncAPI.class);
    }

    /**
     * Signed-in state rests on the refresh token alone; an access token without it does not count.
     */
    public boolean hasSavedToken()
    {
        return getPreferences().getString("clubid_reftoken",null) != null;
    }

    public void refreshTokenIfNeeded() throws Exception {
        // Refreshes only when a refresh token is saved and the in-memory token is missing or the
        // stored expiry has passed; a missing expiry reads as -1 and counts as passed. After a
        // restart accessToken is null, so the first call always refreshes, because the saved
        // clubid_acctoken is not read back.
        if(hasSavedToken() && (accessToken == null || getPreferences().getLong("clubid_accexpires",-1) < System.currentTimeMillis()))
        {
            Response<AccessTokenResponse> r = api.getAccessTokenByRefreshToken(
                    getPreferences().getString("clubid_reftoken",null),
                    "https://api.vault.example/oauth2/scope/passsync",
                    "refresh_token"
            ).execute();
            if(r.isSuccessful() && r.code() == 200)
            {
                AccessTokenResponse resp = r.body();
                // The refresh token from the response replaces the saved one; if it is null,
                // putString(null) removes the key and hasSavedToken turns false.
                getPreferences().edit()
                        .putString("clubid_reftoken",resp.getRefreshToken())
                        .putString("clubid_acctoken",resp.getAccessToken())
                        .putLong("clubid_accexpires",resp.getExpiresIn() * 1000 + System.currentTimeMillis())
                        .apply();
                accessToken = resp.getAccessToken();
            } else {
                // A failed refresh throws and leaves the saved tokens unchanged.
                throw new IllegalStateException("Cannot login");
            }
        }
    }

    public void clearTokens()
    {
        // Only the saved values are removed; the in-memory accessToken keeps its value.
        getPreferences().edit()
                .remove("clubid_reftoken")
                .remove("clubid_acctoken")
                .remove("clubid_accexpires")
                .apply();
    }

    public AnnounceResponse fetchAnnouncement() throws Exception {
        refreshTokenIfNeeded();
        Response<AnnounceResponse> r = api.getAnnounce("Bearer " + accessToken).execute();
        // A non-200 reply throws instead of returning a body.
        if(r.isSuccessful() && r.code() == 200)
        {
            return r.body();
        } else {
            throw new IllegalStateException("Failed to retrieve announcements");
        }
    }

    public ProfileResponse fetchProfile() throws Exception {
        refreshTokenIfNeeded();
        Response<ProfileResponse> r = api.getProfile("Bearer " + accessToken).execute();
        // Same pattern as fetchAnnouncement: refresh, send the Bearer token, and accept only 200.
        if(r.isSuccessful() && r.code() == 200)
        {
            return r.body();
        } else {
            throw new IllegalStateException("Failed to retrieve user profile");
        }
    }
}
