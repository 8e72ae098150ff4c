// Stand-in for play-services-cast's CastRemoteDisplayLocalService written for this project: it
// holds only the members that DelayedStartCheck and StopDisplayListener use (the started flag,
// the callbacks reference, logging and resetting the remote display state).
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.Display;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Local service that runs a Cast remote display session.
 */
public class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplayLocalService";

    /** Callbacks told about the remote display session. */
    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    /** Whether the service has been started. */
    boolean zzcd;

    /** The registered callbacks, if any. */
    final AtomicReference<Callbacks> zzbs = new AtomicReference<>();

    /** The display of the current remote display session, or null when there is none. */
    Display remoteDisplay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Logs a debug message for the service. */
    static void access$2600(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, "[Instance: " + service + "] " + message);
    }

    /** Logs an error message for the service. */
    static void access$3500(CastRemoteDisplayLocalService service, String message) {
        Log.e(TAG, "[Instance: " + service + "] " + message);
    }

    /** Replaces the remote display state; null resets it. */
    static void access$5000(CastRemoteDisplayLocalService service, Display display) {
        service.remoteDisplay = display;
    }
}
