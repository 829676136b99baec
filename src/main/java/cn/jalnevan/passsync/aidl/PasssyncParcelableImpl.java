/*
 * Gives named access to the keys of a message Bundle. The outer class reads method, session,
 * binary, message and header from a received PasssyncParcelable. Builder writes the same keys into
 * a new one. The header string picks one of three kinds, and only the two binary kinds may carry a
 * byte array.
 */
package cn.jalnevan.passsync.aidl;

import android.os.Bundle;

public class PasssyncParcelableImpl {
    public Bundle bundle;

    /**
     * TYPE_STANDARD, TYPE_BINARY and TYPE_PARTLY_BINARY map to the header strings request, binary
     * and binary_part. TYPE_UNKNOW stands for any other string and has no string of its own.
     */
    public enum Header {
        TYPE_STANDARD,
        TYPE_BINARY,
        TYPE_PARTLY_BINARY,
        TYPE_UNKNOW
    }

    public PasssyncParcelableImpl(PasssyncParcelable aidl) {
        this.bundle = aidl.getBundle();
    }

    public String getMethod() {
        return bundle.getString("method");
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, and the service treats 0 as a new client.
     */
    public int getSession() {
        return bundle.getInt("session");
    }

    public byte[] getBinary() {
        return bundle.getByteArray("binary");
    }

    public String getMessage() {
        return bundle.getString("message");
    }

    /**
     * Example: a header of "binary_part" gives TYPE_PARTLY_BINARY, while "foo" gives TYPE_UNKNOW.
     */
    public Header getHeaderType() {
        switch (bundle.getString("header")) {
            case "request":
                return Header.TYPE_STANDARD;
            case "binary":
                return Header.TYPE_BINARY;
            case "binary_part":
                return Header.TYPE_PARTLY_BINARY;
            default:
                return Header.TYPE_UNKNOW;
        }
    }

    public static class Builder {
        public Bundle bundle;

        public Builder(Header header) {
            bundle = new Bundle();
            switch (header) {
                case TYPE_STANDARD:
                    bundle.putString("header","request");
                    break;
                case TYPE_BINARY:
                    bundle.putString("header", "binary");
                    break;
                case TYPE_PARTLY_BINARY:
                    bundle.putString("header","binary_part");
                    break;
                // TYPE_UNKNOW leaves the Bundle with no header key at all.
                default:
                    return;
            }
        }

        public PasssyncParcelable build() {
            return new PasssyncParcelable(bundle);
        }

        /**
         * Each setter overwrites its key and returns this, so calls can be chained before build.
         */
        public Builder setCode(int code) {
            bundle.putInt("code", code);
            return this;
        }

        public Builder setMethod(CharSequence method) {
            bundle.putString("method", method.toString());
            return this;
        }

        public Builder setBinary(byte[] binary) {
            // Example: Builder(TYPE_STANDARD) stores header "request", so calling setBinary on it
            // throws IllegalStateException.
            if (!bundle.getString("header").equals("binary") && !bundle.getString("header").equals("binary_part")) throw new IllegalStateException("This is a Builder for STANDARD data");
            bundle.putByteArray("binary",binary);
            return this;
        }

        public Builder setSession(int session) {
            bundle.putInt("session", session);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            // A null message is ignored, so any message set earlier on this builder is kept.
            if (message == null) return this;
            bundle.putString("message", message.toString());
            return this;
        }
    }
}
