package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Listener for the result of trying to stop a CastRemoteDisplay session. Logs the outcome, reports
 * a failure to the registered callbacks and then resets the service's remote display state.
 */
final class StopDisplayListener implements OnCompleteListener<Void> {
  /**
   * Held so the callback can log through the service, report to zzbs and reset its remote display
   * state.
   */
  private final CastRemoteDisplayLocalService service;

  StopDisplayListener(CastRemoteDisplayLocalService service) {
    this.service = service;
  }

  @Override
  public final void onComplete(@NonNull Task<Void> task) {
    if (!task.isSuccessful()) {
      CastRemoteDisplayLocalService.access$2600(service,
          "Unable to stop the remote display, result unsuccessful");
      // The error is reported only when zzbs holds a listener.
      if (service.zzbs.get() != null) {
        service.zzbs.get().onRemoteDisplaySessionError(new Status(2202));
      }
    } else {
      CastRemoteDisplayLocalService.access$2600(service, "remote display stopped");
    }
    // Runs after either outcome, and after any error report, so the remote display state is reset
    // whether or not the stop succeeded.
    CastRemoteDisplayLocalService.access$5000(service, null);
  }
}
