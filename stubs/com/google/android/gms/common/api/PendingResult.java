/*
 * Stand-in for Google Play services' PendingResult (the Tag Manager server cannot be had): a result
 * that a background load delivers.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R> {

    /** Blocks until the result is there. */
    R await();
}
