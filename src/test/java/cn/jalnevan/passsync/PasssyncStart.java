package cn.jalnevan.passsync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalnevan.passsync.aidl.PasssyncParcelable;
import cn.jalnevan.passsync.aidl.PasssyncParcelableImpl;
import cn.jalnevan.passsync.aidl.PasssyncService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric does the host's part. With -Dpasssync.redirect, the browser first hands
 * the login page's redirect to the app; then the launcher opens MainActivity, and the
 * password-manager app binds PasssyncService and checks the version. The app reaches the cloud
 * at -Dpasssync.api. Not a test: run it with mvn -B test -Dtest=PasssyncStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PasssyncStart {

    /** Starts the activity that the intent names or resolves to, as the system does. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : application.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        System.out.print(name);
        return activity;
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String redirect = System.getProperty("passsync.redirect");
        if (redirect != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
            ViewGroup layout = (ViewGroup) shadowOf(open(view)).getContentView();
            for (int i = 0; i < 500 && !(layout.getChildAt(0) instanceof TextView); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(" shows: " + ((TextView) layout.getChildAt(0)).getText());
            layout.getChildAt(0).performClick();
        }

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity main = open(launcher);
        System.out.println(" asks for "
                + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        View content = shadowOf(main).getContentView();
        if (content instanceof TextView) {
            System.out.println("  shows: " + ((TextView) content).getText());
        }
        Intent opened = shadowOf(application).getNextStartedActivity();
        if (Intent.ACTION_VIEW.equals(opened.getAction())) {
            System.out.println("  opens " + opened.getData());
        }

        IBinder binder = Robolectric.setupService(PasssyncService.class).onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("cn.jalnevan.passsync.aidl.IPasssyncAidlInterface");
        data.writeInt(1);
        new PasssyncParcelableImpl.Builder(PasssyncParcelableImpl.Header.TYPE_STANDARD)
                .setMethod("check_version").setMessage("7").build().writeToParcel(data, 0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.readException();
        reply.readInt();
        Bundle answer = PasssyncParcelable.CREATOR.createFromParcel(reply).getBundle();
        System.out.println("PasssyncService answers check_version 7: code " + answer.getInt("code")
                + ", message " + answer.getString("message") + ", session " + answer.getInt("session"));
    }
}
