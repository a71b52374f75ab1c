/*
 * Progress callback that takes an int and two longs, and can signal cancellation by throwing
 * OperationCanceledException.
 */
package com.torbera.filesystems.windows;

import androidx.annotation.Keep;

import app.resources.OperationCanceledException;

@Keep
public interface SplitProgressCallback {
    public boolean onProgress(int res, long l, long r) throws OperationCanceledException;
}
