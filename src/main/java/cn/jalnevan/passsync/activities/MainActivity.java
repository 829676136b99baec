/*
 * Entry screen. It asks for two permissions, then checks the shared CloudDriver if it reports
 * itself available. With no saved token it starts the OAuth login and closes at once; with a token
 * it shows a single logout button that clears the tokens and closes. A denied permission shows a
 * toast and closes the activity.
 */
package cn.jalnevan.passsync.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

import app.cloud.CloudDriver;

import cn.jalnevan.passsync.app.PasssyncWorkerImpl;
import cn.jalnevan.passsync.base.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned preferences are discarded; the call only obtains the default shared
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(this);

        // The request is asynchronous, so the driver checks below run before the user has
        // answered.
        requestPermissions(new String[]{
            "cn.jalnevan.passport.permission.ACCESS",
            "android.permission.READ_EXTERNAL_STORAGE"
        },0);

        CloudDriver cloudDriver = PasssyncWorkerImpl.dalvikClubDriver;
        if (cloudDriver.isAvailable()) {
            if (!cloudDriver.hasSavedToken()) {
                // The activity closes right after handing off to the login flow, so nothing is
                // shown here in that case.
                cloudDriver.startOAuthLogin();
                finish();
            } else {
                Button button = new Button(this);
                button.setOnClickListener((v)->{
                    cloudDriver.clearTokens();
                    finish();
                });
                button.setText("登出");
                setContentView(button);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied entry is enough to show the toast and finish.
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this,"您需要允许所有权限才能使用 PassSync", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
