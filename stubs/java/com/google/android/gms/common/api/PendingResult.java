// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): a result handed to a callback later.
// Result, ResultCallback and Status are the real ones from play-services-basement.
package com.google.android.gms.common.api;

/**
 * The real class also has await, cancel and isCanceled, which this stub lacks.
 */
public abstract class PendingResult<R extends Result> {
    /** The callback is called on the main thread once the result is in. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
