/*
 * Talks to PasssyncService only through raw binder transactions, writing and reading the parcels
 * by hand as the password-manager app's AIDL proxy would. A fresh service is bound before each
 * test. The session number the service hands back is kept and sent with every later request. Most
 * tests log in and put data in the cloud through the shared driver first, then check the code,
 * message or bytes each method answers. Long work is polled until it stops answering 503.
 */
package cn.jalnevan.passsync.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.aidl.PasssyncAidl;

import cn.jalnevan.passsync.CloudTestBase;
import cn.jalnevan.passsync.aidl.PasssyncParcelableImpl.Header;
import cn.jalnevan.passsync.app.PasssyncWorkerImpl;
import cn.jalnevan.passsync.model.calls.Meta;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The password-manager app's side: binder transactions on the binder that onBind returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PasssyncServiceTest extends CloudTestBase {

    private static final String DESCRIPTOR = "cn.jalnevan.passsync.aidl.IPasssyncAidlInterface";

    private PasssyncService service;
    private IBinder binder;
    /**
     * 0 until the first answer; sending 0 asks the service to open a new session.
     */
    private int session;

    @Before
    public void bind() {
        // A new service for each test, so its workers map starts empty.
        service = Robolectric.setupService(PasssyncService.class);
        binder = service.onBind(new Intent());
    }

    private static PasssyncParcelableImpl.Builder request(Header header, String method) {
        return new PasssyncParcelableImpl.Builder(header).setMethod(method);
    }

    /** Sends a request in this test's session, opening one when there is none yet. */
    private Bundle sync(PasssyncParcelableImpl.Builder request) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // 1 marks the request parcelable as non-null, as AIDL writes before a parcelable argument.
        data.writeInt(1);
        request.setSession(session).build().writeToParcel(data, 0);
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        // Rethrows any exception the service wrote into the reply before its results.
        reply.readException();
        assertEquals(1, reply.readInt());
        Bundle result = PasssyncParcelable.CREATOR.createFromParcel(reply).getBundle();
        // The reply carries the request back as a second parcelable after the result, so its
        // method must match the one sent.
        assertEquals(1, reply.readInt());
        assertEquals(request.bundle.getString("method"), PasssyncParcelable.CREATOR.createFromParcel(reply).getBundle().getString("method"));
        // Keeps the current session when the answer carries none.
        session = result.getInt("session", session);
        return result;
    }

    private Bundle sync(String method, String message) throws Exception {
        return sync(request(Header.TYPE_STANDARD, method).setMessage(message));
    }

    private int code(String method) throws Exception {
        return sync(method, null).getInt("code");
    }

    private void await(String method) throws Exception {
        // Polls up to 500 × 20 ms, about 10 s, while the answer is 503, then requires a 200.
        for (int i = 0; i < 500 && code(method) == 503; i++) {
            Thread.sleep(20);
        }
        assertEquals(200, code(method));
    }

    private static byte[] database() {
        // 2 × 262,144 + 1,000 = 525,288 bytes, so it splits into two full parts and one of 1,000;
        // the fixed seed gives the same bytes on every run.
        byte[] data = new byte[PasssyncWorkerImpl.PART_SIZE * 2 + 1000];
        new Random(7).nextBytes(data);
        return data;
    }

    private static Meta meta(String token) {
        Meta meta = new Meta();
        meta.db_version = 3;
        meta.db_token = token;
        meta.lastUpdate = 1700000000000L;
        return meta;
    }

    /** Puts a database in the cloud through the app's driver. */
    private static void upload(byte[] data, Meta meta) throws Exception {
        // The meta is set before uploadData, in the same order as the worker's onUpload.
        driver().setLocalMeta(meta);
        driver().uploadData(data);
    }

    @Test
    public void binderAnswersDescriptorAndSyncAndRefusesAnotherToken() throws Exception {
        assertTrue(binder instanceof PasssyncAidl.Stub);
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION answers with the descriptor string.
        binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        assertEquals(DESCRIPTOR, reply.readString());

        Bundle answer = sync("check_version", "7");
        assertEquals("check_version", answer.getString("method"));
        assertEquals("request", answer.getString("header"));

        Parcel wrong = Parcel.obtain();
        wrong.writeInterfaceToken("another.Interface");
        wrong.writeInt(1);
        request(Header.TYPE_STANDARD, "check_version").setMessage("7").build().writeToParcel(wrong, 0);
        Parcel refused = Parcel.obtain();
        // A request under another interface token is refused: the stub writes a SecurityException
        // into the reply.
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, wrong, refused, 0);
        assertThrows(SecurityException.class, refused::readException);
    }

    @Test
    public void sessionZeroOpensSessionWithItsOwnWorker() throws Exception {
        sync("check_version", "7");
        int first = session;
        assertNotEquals(0, first);
        sync("check_version", "7");
        assertEquals(first, session);
        assertEquals(1, service.workers.size());

        // Sending 0 again opens a second session with its own worker instead of reusing the first.
        session = 0;
        sync("check_version", "7");
        assertNotEquals(first, session);
        assertEquals(2, service.workers.size());
    }

    @Test
    public void checkVersionAcceptsOnlySevenAndPreparesTheWorker() throws Exception {
        Bundle accepted = sync("check_version", "7");
        assertEquals(200, accepted.getInt("code"));
        assertEquals("7", accepted.getString("message"));
        // An accepted version also leaves the driver with its API built.
        assertNotNull(driver().api);

        assertEquals(450, sync("check_version", "6").getInt("code"));
    }

    @Test
    public void prepareAnswersWhetherALoginIsSaved() throws Exception {
        // Before login no token is saved, so prepare answers 401.
        assertEquals(401, code("prepare"));
        login("dora");
        assertEquals(200, code("prepare"));
    }

    @Test
    public void getMataAnswersTheCloudMeta() throws Exception {
        login("erin");
        upload(new byte[]{1, 2, 3}, meta("T1"));
        sync("check_version", "7");

        // get_mata answers with the cloud's meta as JSON in its message.
        Meta meta = new Gson().fromJson(sync("get_mata", null).getString("message"), Meta.class);
        assertEquals(3, meta.db_version);
        assertEquals("T1", meta.db_token);
        assertEquals(1700000000000L, meta.lastUpdate);
    }

    @Test
    public void downloadHandsTheCloudCopyOverInParts() throws Exception {
        login("fay");
        byte[] data = database();
        upload(data, meta("T2"));
        sync("check_version", "7");
        // Before start_download the status answers 503.
        assertEquals(503, code("download_status"));

        sync("start_download", null);
        await("download_status");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int parts = 0;
        Bundle part;
        // Every part but the last has header binary_part; the last has binary, which ends the
        // loop.
        do {
            part = sync("retrieve_download", null);
            received.write(part.getByteArray("binary"));
            parts++;
        } while (part.getString("header").equals("binary_part"));
        assertEquals("binary", part.getString("header"));
        // Three parts for 525,288 bytes: 262,144, 262,144 and 1,000.
        assertEquals(3, parts);
        assertArrayEquals(data, received.toByteArray());
    }

    @Test
    public void uploadSendsThePartsAndMetaToTheCloud() throws Exception {
        login("gus");
        sync("check_version", "7");
        Bundle status = sync("upload_status", null);
        assertEquals(503, status.getInt("code"));
        assertEquals("Passsync", status.getString("message"));

        byte[] data = database();
        int size = PasssyncWorkerImpl.PART_SIZE;
        for (int from = 0; from < data.length; from += size) {
            byte[] part = Arrays.copyOfRange(data, from, Math.min(from + size, data.length));
            // The loop starts at 0, 262,144 and 524,288; only the last start, where 524,288 +
            // 262,144 ≥ 525,288, is sent as TYPE_BINARY with the meta JSON, and the others go as
            // TYPE_PARTLY_BINARY without it.
            boolean last = from + size >= data.length;
            sync(request(last ? Header.TYPE_BINARY : Header.TYPE_PARTLY_BINARY, "upload").setBinary(part)
                    .setMessage(last ? new Gson().toJson(meta("T3")) : null));
        }
        await("upload_status");
        assertEquals("Passsync", sync("upload_status", null).getString("message"));

        // Reads the cloud's copy back through the driver to prove the parts were joined in order.
        assertArrayEquals(data, driver().fetchData());
        assertEquals("T3", driver().getMeta().db_token);
    }

    @Test
    public void systemInfoAnswersWhetherTheAccountIsEligible() throws Exception {
        login("hal");
        sync("check_version", "7");
        // The cloud account starts out not eligible, so system_info answers 402 until setEligible.
        assertEquals(402, code("system_info"));

        cloud.setEligible("hal", true);
        assertEquals(200, code("system_info"));
    }

    @Test
    public void getAnnounceAnswersTheCloudAnnouncement() throws Exception {
        login("ida");
        sync("check_version", "7");

        // The message is the cloud's announcement as JSON, carrying the text given to CloudServer
        // when the class started.
        assertEquals("{\"announce\":\"维护通知\",\"have_announce\":true}", sync("get_announce", null).getString("message"));
    }

    @Test
    public void getProfileAnswersTheLoggedInUser() throws Exception {
        login("jon");
        sync("check_version", "7");

        String profile = sync("get_profile", null).getString("message");
        assertTrue(profile, profile.contains("\"loginName\":\"jon\"") && profile.contains("\"mail\":\"jon@vault.example\""));
    }

    @Test
    public void failingCallOrUnknownSessionAnswers500WithTheException() throws Exception {
        sync("check_version", "7");
        // With no login in this test, the announcement call throws an IllegalStateException, and
        // the service answers 500 with the exception's toString as the message.
        Bundle failed = sync("get_announce", null);
        assertEquals(500, failed.getInt("code"));
        assertEquals("java.lang.IllegalStateException: Failed to retrieve announcements", failed.getString("message"));

        // No session 12345 was opened; the call ends in a NullPointerException, which comes back
        // as a 500.
        session = 12345;
        Bundle unknown = sync("prepare", null);
        assertEquals(500, unknown.getInt("code"));
        assertTrue(unknown.getString("message"), unknown.getString("message").startsWith("java.lang.NullPointerException"));
    }
}
