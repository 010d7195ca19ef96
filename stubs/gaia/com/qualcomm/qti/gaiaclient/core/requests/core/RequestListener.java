// Stand-in for the GAIA client library's request listener; not the real thing.
// Java, so Kotlin callers may override onError with a nullable (Void?) or a non-null type (BluetoothStatus).
package com.qualcomm.qti.gaiaclient.core.requests.core;

public interface RequestListener<R, P, E> {
    void onProgress(P progress);

    void onComplete(R result);

    void onError(E error);
}
