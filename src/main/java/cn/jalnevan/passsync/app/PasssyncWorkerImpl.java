/*
 * Holds one sync session's state between the password-manager app's separate requests, passing
 * each to the static dalvikClubDriver. onDownload starts the fetch and isDownloadDone is polled.
 * getDownloadedAwait then hands the bytes out part by part, starting from retrievedSize. Uploads
 * go the other way: onUploadAwait buffers parts until onUpload adds the last one and sends the
 * whole on its own thread, and isUploadDone is polled after that.
 */
package cn.jalnevan.passsync.app;

import android.content.Context;

import app.cloud.CloudDriver;
import app.model.AnnounceResponse;
import app.model.ProfileResponse;

import cn.jalnevan.passsync.model.calls.Meta;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The work of one sync session: the password-manager app's requests, carried out on the app's
 * cloud driver. Downloads and uploads run on a background thread; the database goes to and
 * from the app in parts, each well under the binder's 1 MB transaction limit.
 */
public class PasssyncWorkerImpl {

    /**
     * The app's one cloud driver, made by MainApplication when the app starts.
     */
    public static CloudDriver dalvikClubDriver;

    /**
     * 256 KiB: a 525,288-byte database moves as parts of 262,144, 262,144 and 1,000 bytes.
     */
    public static final int PART_SIZE = 256 * 1024;

    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private Thread download;
    /**
     * Null until the fetch thread stores a result; volatile so polls from other threads see it.
     */
    private volatile byte[] downloaded;
    private int retrievedSize;

    public PasssyncWorkerImpl(Context context) {
    }

    public int onPrepare() {
        dalvikClubDriver.initApi();
        return dalvikClubDriver.hasSavedToken() ? 200 : 401;
    }

    public Meta getMeta() throws Exception {
        return dalvikClubDriver.getMeta();
    }

    public void onDownload() {
        // Resets the last session's result and position before the new fetch starts.
        downloaded = null;
        retrievedSize = 0;
        download = new Thread(() -> {
            try {
                downloaded = dalvikClubDriver.fetchData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        download.start();
    }

    public boolean isDownloadDone() {
        return downloaded != null;
    }

    /**
     * Waits for the download, then returns its next part.
     */
    public byte[] getDownloadedAwait() throws InterruptedException {
        // Needs onDownload to have run first; once the thread has ended, join returns at once.
        download.join();
        // After the last part, the start equals end, so each further call returns an empty array.
        int end = Math.min(retrievedSize + PART_SIZE, downloaded.length);
        byte[] part = Arrays.copyOfRange(downloaded, retrievedSize, end);
        retrievedSize = end;
        return part;
    }

    public int getRetrievedSize() {
        return retrievedSize;
    }

    public int getDownloadedSize() {
        return downloaded.length;
    }

    public void onUploadAwait(byte[] part) {
        // Only buffers; nothing is sent before onUpload.
        uploaded.write(part, 0, part.length);
    }

    public void onUpload(byte[] last, Meta meta) {
        onUploadAwait(last);
        byte[] data = uploaded.toByteArray();
        // Reset after the copy, so the next upload starts empty while the thread sends this
        // snapshot.
        uploaded.reset();
        dalvikClubDriver.setLocalMeta(meta);
        // Not done until the cloud has answered this upload, whatever the last one did.
        dalvikClubDriver.setUploadDone(false);
        new Thread(() -> {
            try {
                dalvikClubDriver.uploadData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public boolean isUploadDone() {
        return dalvikClubDriver.isUploadDone();
    }

    /**
     * The self-test: 200 when the account may sync, 402 when it is not eligible.
     */
    public int POST() throws Exception {
        return dalvikClubDriver.validateUser().isEligible() ? 200 : 402;
    }

    public AnnounceResponse getAnnounceResponse() throws Exception {
        return dalvikClubDriver.fetchAnnouncement();
    }

    public ProfileResponse getProfileResponse() throws Exception {
        return dalvikClubDriver.fetchProfile();
    }
}
