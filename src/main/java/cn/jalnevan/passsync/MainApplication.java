/*
 * Keeps the running Application in a static field and, at startup, builds the one CloudDriver that
 * the activities and the service reach through PasssyncWorkerImpl.dalvikClubDriver. The Companion
 * only forwards to the static getter.
 */
package cn.jalnevan.passsync;

import android.app.Application;

import app.cloud.CloudDriver;

import cn.jalnevan.passsync.app.PasssyncWorkerImpl;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MainApplication extends Application{
    public static MainApplication instance;
    public static final MainApplication.Companion Companion = new MainApplication.Companion(null);

    public static final MainApplication getInstance() {
        return MainApplication.instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.instance = this;
        // The driver is created here, before any activity or bound service runs, so their reads of
        // dalvikClubDriver find it already set.
        PasssyncWorkerImpl.dalvikClubDriver = new CloudDriver(this);
    }

    public static final class Companion {
        public final MainApplication getInstance() {
            return MainApplication.getInstance();
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
