/*
 * Checks that RequestPermissionActivity shows its waiting text, asks for the permissions, and
 * stays open until the answer arrives.
 */
package cn.jalnevan.passsync.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

    @Test
    public void showsRequestAsksPermissionsAndClosesOnAnswer() {
        RequestPermissionActivity activity = Robolectric.setupActivity(RequestPermissionActivity.class);

        assertEquals("正在请求权限...", ((TextView) shadowOf(activity).getContentView()).getText().toString());
        // Shares the permission list with MainActivityTest, so both activities must ask in the
        // same order.
        assertArrayEquals(MainActivityTest.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());

        // The answer is delivered by hand; both granted is enough to finish it, and denials are
        // not tried here.
        activity.onRequestPermissionsResult(0, MainActivityTest.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }
}
