/*
 * Abstract base that keeps the context, the meta of the pending upload and an upload-done flag
 * that the uploading thread and the status polls share; subclasses supply getMeta and fetchData.
 */
package cn.jalnevan.passsync.driver;

import android.content.Context;

import cn.jalnevan.passsync.model.calls.Meta;

/**
 * A place that keeps the backup of the password database.
 */
public abstract class BackupDriver {

    private final Context context;
    private Meta localMeta;
    /**
     * Volatile because it is set on the upload thread and read by status calls on other threads.
     */
    private volatile boolean uploadDone;

    public BackupDriver(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract Meta getMeta() throws Exception;

    public abstract byte[] fetchData() throws Exception;

    /**
     * Subclasses send data and then mark the upload done; this step marks it not done.
     */
    public void uploadData(byte[] data) throws Exception {
        setUploadDone(false);
    }

    public void setUploadDone(boolean uploadDone) {
        this.uploadDone = uploadDone;
    }

    public boolean isUploadDone() {
        return uploadDone;
    }

    /**
     * The meta of the upload at hand.
     */
    public Meta getLocalMeta() {
        return localMeta;
    }

    public void setLocalMeta(Meta localMeta) {
        this.localMeta = localMeta;
    }
}
