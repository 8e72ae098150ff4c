package com.google.android.gms.cast;

/**
 * Runs some time after the service is created and stops the service if it has not been started
 * by then.
 */
final class DelayedStartCheck implements Runnable {
  private final CastRemoteDisplayLocalService service;

  DelayedStartCheck(CastRemoteDisplayLocalService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    boolean started = service.zzcd;
    CastRemoteDisplayLocalService.access$2600(service,
        "onCreate after delay. The local service been started: " + started);
    // Reads zzcd again when this runs; the service stops itself only if it is still not started.
    if (!this.service.zzcd) {
      CastRemoteDisplayLocalService.access$3500(this.service,
          "The local service has not been been started, stopping it");
      this.service.stopSelf();
    }
  }
}
