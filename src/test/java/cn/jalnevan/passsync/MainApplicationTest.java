/*
 * Checks that Robolectric starts MainApplication as the app, that both its static getter and its
 * Companion return it, and that the shared driver was built with it as context.
 */
package cn.jalnevan.passsync;

import static org.junit.Assert.assertSame;

import android.app.Application;

import cn.jalnevan.passsync.app.PasssyncWorkerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void hostCreatesMainApplicationWithTheCloudDriver() {
        Application application = RuntimeEnvironment.getApplication();
        assertSame(application, MainApplication.getInstance());
        assertSame(application, MainApplication.Companion.getInstance());
        assertSame(application, PasssyncWorkerImpl.dalvikClubDriver.getContext());
    }
}
