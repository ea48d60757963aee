package com.calnelin.peipei.api.base;

/**
 * The result of a backend call: a call class extends it, and its caller overrides what it needs.
 */
public class ApiResultHandler<T> {
    public void onSuccess(T value) {
    }

    public void onError(String description) {
    }
}
