/*
 * Generic result callback: onSuccess with the result, or onFailure with a code and message.
 */
package com.meizu.comm.core;

public interface ConfigCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String message);
}
