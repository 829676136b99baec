/*
 * A bound service that answers the PasssyncAidl sync call, each request carrying a session id. Id
 * 0 creates a new PasssyncWorkerImpl, stores it in workers under a random id, and returns that id
 * in every successful reply for the client to send back. handleRequest uses the request's method
 * name to pick a worker action, and the result becomes a standard or binary reply. Exceptions
 * become code 500 with the exception text.
 */
package cn.jalnevan.passsync.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;

import app.aidl.PasssyncAidl;

import cn.jalnevan.passsync.app.PasssyncWorkerImpl;
import cn.jalnevan.passsync.model.calls.Meta;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class PasssyncService extends Service {

    /**
     * Maps each session id to its worker. The map is shared by all callers, and sync reaches it
     * only while holding the stub's lock.
     */
    public Map<Integer, PasssyncWorkerImpl> workers = new HashMap<>();

    public PasssyncAidl.Stub binder = new PasssyncAidl.Stub() {
        @Override
        public synchronized PasssyncParcelable sync(PasssyncParcelable request) throws RemoteException {
            PasssyncParcelableImpl aidlRequest = new PasssyncParcelableImpl(request);
            int session = aidlRequest.getSession();
            // session 0 means a new client: create a worker under a fresh session id
            if (session == 0) {
                // nextInt(100000000) gives an id from 0 to 99,999,999. The worker is registered
                // before dispatch, so handleRequest finds it on this first call.
                session = new SecureRandom().nextInt(100000000);
                workers.put(session, new PasssyncWorkerImpl(PasssyncService.this));
            }
            // permitAll lets worker calls on this thread do disk or network I/O without StrictMode
            // penalties.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                PasssyncParcelableImpl.Builder builder = dispatch(PasssyncService.this, session, aidlRequest);
                // The session is added only on this success path, so the code 500 reply built
                // below carries no session key.
                builder.setSession(session);
                return builder.build();
            } catch (Exception e) {
                PasssyncParcelableImpl.Builder builder = new PasssyncParcelableImpl.Builder(PasssyncParcelableImpl.Header.TYPE_STANDARD);
                builder.setCode(500);
                builder.setMessage(e.toString());
                return builder.build();
            }
        }
    };

    public static PasssyncParcelableImpl.Builder dispatch(PasssyncService instance, int session, PasssyncParcelableImpl request) {
        return instance.handleRequest(session ,request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * getWorker returns null for a non-zero session not in workers. Branches that then call the
     * worker throw NullPointerException, which the catch below turns into code 500.
     */
    public final PasssyncParcelableImpl.Builder handleRequest(int session, PasssyncParcelableImpl request){
        PasssyncWorkerImpl worker = getWorker(session);
        // Starts from code 200 with the request's method echoed back; each branch only changes the
        // code or message, or replaces the builder.
        PasssyncParcelableImpl.Builder builder = new PasssyncParcelableImpl.Builder(PasssyncParcelableImpl.Header.TYPE_STANDARD);
        builder.setCode(200);
        builder.setMethod(request.getMethod());
        try {
            // A method name matching no case returns code 200 with no message.
            switch (request.getMethod()) {
                case "check_version": {
                    // The message must equal the string "7". Then the worker is prepared and "7"
                    // is echoed back; any other value gets code 450 and no message.
                    if (request.getMessage().equals(String.valueOf(7))) {
                        worker.onPrepare();
                        builder.setMessage(String.valueOf(7));
                    }else{
                        builder.setCode(450);
                    }
                    break;
                }
                case "get_mata": {
                    builder.setMessage(new Gson().toJson(worker.getMeta()));
                    break;
                }
                case "prepare": {
                    builder.setCode(worker.onPrepare());
                    break;
                }
                case "start_download": {
                    worker.onDownload();
                    break;
                }
                case "upload": {
                    // A TYPE_PARTLY_BINARY request passes only its bytes to onUploadAwait. Any
                    // other header passes the bytes together with a Meta parsed from the JSON
                    // message to onUpload.
                    if (request.getHeaderType().equals(PasssyncParcelableImpl.Header.TYPE_PARTLY_BINARY)) worker.onUploadAwait(request.getBinary());
                    else worker.onUpload(request.getBinary(), new Gson().fromJson(request.getMessage(), Meta.class));
                    break;
                }
                case "download_status": {
                    // Code 503 while the worker reports the download unfinished, otherwise the
                    // default 200.
                    if(!worker.isDownloadDone()) {
                        builder.setCode(503);
                    }
                    break;
                }
                case "upload_status": {
                    if(!worker.isUploadDone()) {
                        builder.setCode(503);
                    }
                    // The message is set to "Passsync" whatever the code is.
                    builder.setMessage("Passsync");
                    break;
                }
                case "retrieve_download": {
                    // The builder is replaced, so this reply loses the code and method set above.
                    // Example: retrieved size 4 of downloaded size 10 gives a binary_part header,
                    // while 10 of 10 gives binary.
                    byte[] bytes = worker.getDownloadedAwait();
                    if (worker.getRetrievedSize() < worker.getDownloadedSize()) {
                        builder = new PasssyncParcelableImpl.Builder(PasssyncParcelableImpl.Header.TYPE_PARTLY_BINARY);
                    } else {
                        builder = new PasssyncParcelableImpl.Builder(PasssyncParcelableImpl.Header.TYPE_BINARY);
                    }
                    builder.setBinary(bytes);
                    break;
                }
                case "system_info": {
                    // The reply code is whatever int worker.POST() returns.
                    builder.setCode(worker.POST());
                    break;
                }
                case "get_announce": {
                    builder.setMessage(new Gson().toJson(worker.getAnnounceResponse()));
                    break;
                }
                case "get_profile": {
                    builder.setMessage(new Gson().toJson(worker.getProfileResponse()));
                    break;
                }
            }
        } catch (Exception e) {
            builder.setCode(500);
            builder.setMessage(e.toString());
        }
        return builder;
    }

    public final PasssyncWorkerImpl getWorker(int session){
        return workers.get(session);
    }
}
