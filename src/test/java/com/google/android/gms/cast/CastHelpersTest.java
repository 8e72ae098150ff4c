/*
 * Checks two Cast remote display helpers on services built by Robolectric. DelayedStartCheck stops
 * the service only when its zzcd flag is false. StopDisplayListener clears the service's
 * remoteDisplay whatever the stop task's outcome, and passes status code 2202 to the callback held
 * in zzbs only when the task failed.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.Display;

import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastHelpersTest {

    @Test
    public void delayedCheckStopsTheServiceOnlyWhenItWasNotStarted() {
        CastRemoteDisplayLocalService started = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
        // Setting zzcd to true is what keeps the check from calling stopSelf on this service.
        started.zzcd = true;
        new DelayedStartCheck(started).run();
        assertFalse(shadowOf(started).isStoppedBySelf());

        CastRemoteDisplayLocalService idle = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
        new DelayedStartCheck(idle).run();
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }

    @Test
    public void failedStopIsReportedAsStatus2202AndTheDisplayIsResetEitherWay() {
        CastRemoteDisplayLocalService service = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();
        Display display = service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        List<Integer> errors = new ArrayList<>();
        // Each status handed to the callback is recorded by its code, so the list's size shows how
        // many failures were reported.
        service.zzbs.set(status -> errors.add(status.getStatusCode()));

        service.remoteDisplay = display;
        new StopDisplayListener(service).onComplete(Tasks.forException(new Exception("busy")));
        assertEquals(List.of(2202), errors);
        assertNull(service.remoteDisplay);

        service.remoteDisplay = display;
        // A successful task adds no status, so the list still holds only the earlier 2202.
        new StopDisplayListener(service).onComplete(Tasks.forResult(null));
        assertEquals(1, errors.size());
        assertNull(service.remoteDisplay);
    }
}
