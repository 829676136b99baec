package cn.jalnevan.passsync.base;

import android.app.Activity;

/**
 * The base of the app's own activities.
 */
public class BaseActivity extends Activity {
}
