package com.google.android.gms.games;

/**
 * Stand-in for Play Games' loaded data wrapper (Play Games is not served here).
 */
public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
