/*
 * Declares a Binder interface with one sync call that takes and returns a parcelable, and the
 * server-side Stub that unpacks incoming calls for it. A service subclasses Stub and implements
 * sync. Binder routes each incoming call to onTransact, which checks the interface token, reads
 * the optional argument, calls sync, and writes the reply. Both ends must agree on DESCRIPTOR, the
 * transaction code and the layout of the reply.
 */
package app.aidl;

import android.os.RemoteException;

import cn.jalnevan.passsync.aidl.PasssyncParcelable;

/**
 * 口令同步软件的进程间支持
 * Interprocess support for Passsync
 */
public interface PasssyncAidl extends android.os.IInterface {

    /**
     * Runs in the service process; the Stub passes null here when the caller sent no argument, and
     * accepts a null result.
     */
    PasssyncParcelable sync(PasssyncParcelable parcelable) throws RemoteException;


    // Implementation

    abstract class Stub extends android.os.Binder implements PasssyncAidl {
        /**
         * Interface token checked on every sync call; a caller that writes a different token makes
         * enforceInterface throw.
         */
        private static final String DESCRIPTOR = "cn.jalnevan.passsync.aidl.IPasssyncAidlInterface";
        /**
         * First user-defined transaction code; the calling side must send this same code for sync.
         */
        static final int TRANSACTION_sync = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface hand it straight
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the interface-descriptor query with the token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sync:
                {
                    data.enforceInterface(DESCRIPTOR);
                    PasssyncParcelable _arg0;
                    // A leading int flags presence: 0 means null, and any other value means the
                    // parcelable's fields follow.
                    if ((0!=data.readInt())) {
                        _arg0 = PasssyncParcelable.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    PasssyncParcelable _result = this.sync(_arg0);
                    reply.writeNoException();
                    // The reply holds the no-exception header, then the result behind its own
                    // presence flag, then the argument.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    // Writing the argument back after the result lets the caller read changes sync
                    // made to it; the caller must read result first, then argument.
                    if ((_arg0!=null)) {
                        reply.writeInt(1);
                        _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Any other code goes to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
