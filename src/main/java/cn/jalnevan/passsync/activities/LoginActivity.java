/*
 * Finishes a login after a redirect. The code and state query parameters of the launching Intent's
 * data URI are handed to a background task. That task initialises the shared CloudDriver, logs it
 * in with them and fetches the profile. A spinner is shown while it runs, then replaced by a
 * button that closes the activity, and a failure changes only the title.
 */
package cn.jalnevan.passsync.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.jalnevan.passsync.app.PasssyncWorkerImpl;
import cn.jalnevan.passsync.base.BaseActivity;

public class LoginActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: code must be passed first and state second, because doInBackground
        // reads them as strings[0] and strings[1].
        String code = getIntent().getData().getQueryParameter("code");
        String state = getIntent().getData().getQueryParameter("state");

        setTitle("Passsync 正在登入...");
        new LoginTask(this).execute(code, state);
    }

    /**
     * onPreExecute runs on the UI thread and creates layout, and onPostExecute later reuses that
     * same layout, so the two depend on each other. doInBackground never throws; it records any
     * failure in error for onPostExecute to read.
     */
    public static class LoginTask extends AsyncTask<String,Void,Void> {

        public LinearLayout layout;
        @SuppressLint("StaticFieldLeak")
        public LoginActivity activity;
        public Exception error;

        public LoginTask(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(128,128);
            layoutParams.gravity = Gravity.CENTER;
            ProgressBar progressBar = new ProgressBar(activity);
            layout = new LinearLayout(activity);
            layout.addView(progressBar,layoutParams);
            activity.setContentView(layout);
        }

        @Override
        public Void doInBackground(String... strings) {
            try {
                // The three steps run in this order. If one throws, the later ones are skipped and
                // the exception is kept in error instead of reaching the UI thread.
                PasssyncWorkerImpl.dalvikClubDriver.initApi();
                PasssyncWorkerImpl.dalvikClubDriver.loginWithAuthCode(strings[0], strings[1]);
                PasssyncWorkerImpl.dalvikClubDriver.fetchProfile();
            } catch (Exception e) {
                error = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The done button appears whether or not the login failed; only the title tells the
            // two cases apart.
            if (error != null) activity.setTitle("Passsync 登入失败");
            Button done = new Button(activity);
            done.setText("完成 √");
            done.setOnClickListener((v) -> activity.finish());
            layout.removeAllViews();
            layout.addView(done);
        }
    }
}
