/*
 * Runs the app end to end inside Robolectric and prints what each step shows, asserting nothing
 * itself. It uses the same sign-in helper as the tests and the same binder layout as
 * PasssyncServiceTest, but it reads its host and login from system properties.
 */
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
 * The start: Robolectric does the host's part. The launcher opens MainActivity. With
 * -Dpasssync.login, the browser then signs in with that name on the login page that it opened,
 * served by the stand-in, and hands the redirect to the app, and the launcher opens MainActivity
 * again. Last, the password-manager app binds PasssyncService and checks the version. The app
 * reaches the cloud at -Dpasssync.api. Not a test: run it with mvn -B test -Dtest=PasssyncStart
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PasssyncStart {

    /** Starts the activity that the intent names or resolves to, as the system does. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // An explicit component is started as named; otherwise the package manager picks the
        // activity, as it does for the browser's view intent of the redirect.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : application.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup runs create, start and resume, so the activity has done its start-up work before
        // it is returned.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // print, not println: the callers add the rest of this line.
        System.out.print(name);
        return activity;
    }

    /** Opens MainActivity as the launcher does, and returns the login page that it opens, if any. */
    private static Uri launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity main = open(launcher);
        System.out.println(" asks for "
                + Arrays.toString(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        View content = shadowOf(main).getContentView();
        if (content instanceof TextView) {
            System.out.println("  shows: " + ((TextView) content).getText());
        }
        // MainActivity hands the login page to the browser by starting a view intent, which
        // Robolectric records instead of opening.
        Intent opened = shadowOf(application).getNextStartedActivity();
        // Null when nothing was started or the start was not a view; start then skips the sign-in.
        if (opened == null || !Intent.ACTION_VIEW.equals(opened.getAction())) {
            return null;
        }
        System.out.println("  opens " + opened.getData());
        return opened.getData();
    }

    @Test
    public void start() throws Exception {
        Uri loginPage = launch();
        String login = System.getProperty("passsync.login");
        // Signing in needs both a login page from the first launch and a name given with
        // -Dpasssync.login.
        if (loginPage != null && login != null) {
            Uri redirect = CloudTestBase.signIn(System.getProperty("passsync.api"), loginPage, login);
            System.out.println("The login page redirects to " + redirect);
            Intent view = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
            Activity loginActivity = open(view);
            ViewGroup layout = (ViewGroup) shadowOf(loginActivity).getContentView();
            // Waits up to 500 × 20 ms, about 10 s, idling the main looper each round so the
            // login's result can reach the screen; a Button also ends the wait, since it is a
            // TextView, while a ProgressBar does not.
            for (int i = 0; i < 500 && !(layout.getChildAt(0) instanceof TextView); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // If the wait runs out, this cast throws and the run ends.
            System.out.println(" shows: " + loginActivity.getTitle() + " / " + ((TextView) layout.getChildAt(0)).getText());
            layout.getChildAt(0).performClick();
            // A second launch shows what MainActivity does once the tokens are saved.
            launch();
        }

        IBinder binder = Robolectric.setupService(PasssyncService.class).onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The layout the AIDL stub reads: descriptor, 1 for a non-null argument, then the request.
        data.writeInterfaceToken("cn.jalnevan.passsync.aidl.IPasssyncAidlInterface");
        data.writeInt(1);
        new PasssyncParcelableImpl.Builder(PasssyncParcelableImpl.Header.TYPE_STANDARD)
                .setMethod("check_version").setMessage("7").build().writeToParcel(data, 0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.readException();
        // Skips the non-null flag that comes before the returned parcelable.
        reply.readInt();
        Bundle answer = PasssyncParcelable.CREATOR.createFromParcel(reply).getBundle();
        System.out.println("PasssyncService answers check_version 7: code " + answer.getInt("code")
                + ", message " + answer.getString("message") + ", session " + answer.getInt("session"));
    }
}
