/*
 * Shows a centred "requesting permissions" text and asks for the same two permissions as
 * MainActivity. It closes as soon as any result arrives, without looking at what was granted.
 */
package cn.jalnevan.passsync.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class RequestPermissionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(24);
        tv.setPadding(20,20,20,20);
        tv.setText("正在请求权限...");
        setContentView(tv);

        // Below API 23 no request is made, so onRequestPermissionsResult is not called and the
        // activity stays open showing only the text.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{
                    "cn.jalnevan.passport.permission.ACCESS",
                    "android.permission.READ_EXTERNAL_STORAGE"
            }, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
