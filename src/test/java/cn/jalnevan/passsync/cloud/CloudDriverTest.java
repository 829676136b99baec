package cn.jalnevan.passsync.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import cn.jalnevan.passsync.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudDriverTest extends CloudTestBase {

    @Test
    public void refreshesWhenNoAccessTokenInMemoryOrItExpired() throws Exception {
        login("bob");
        String firstRefresh = preferences().getString("clubid_reftoken", null);
        driver().accessToken = null; // as in a new process, which has only the saved tokens

        driver().fetchProfile();
        String access = driver().accessToken;
        assertNotNull(access);
        String refresh = preferences().getString("clubid_reftoken", null);
        assertNotEquals(firstRefresh, refresh);

        driver().fetchProfile();
        assertEquals(access, driver().accessToken);
        assertEquals(refresh, preferences().getString("clubid_reftoken", null));

        preferences().edit().putLong("clubid_accexpires", System.currentTimeMillis() - 1).commit();
        assertEquals("bob", driver().fetchProfile().loginName);
        assertNotEquals(access, driver().accessToken);
        assertEquals(driver().accessToken, preferences().getString("clubid_acctoken", null));
    }

    @Test
    public void loginAsAnotherAccountUsesItsToken() throws Exception {
        login("bob");
        driver().fetchProfile();
        login("carol");

        assertEquals("carol", driver().fetchProfile().loginName);
    }

    @Test
    public void refusedRefreshFailsTheCallWithCannotLogin() throws Exception {
        login("bob");
        driver().fetchProfile();
        preferences().edit().putString("clubid_reftoken", "revoked").putLong("clubid_accexpires", 0).commit();

        Exception e = assertThrows(IllegalStateException.class, () -> driver().getMeta());
        assertEquals("Cannot login", e.getMessage());
    }
}
