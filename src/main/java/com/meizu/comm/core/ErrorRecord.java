/*
 * Immutable pair of an error code and message, printed as e.g. "404:Not Found" for 404 and "Not
 * Found".
 */
package com.meizu.comm.core;

public class ErrorRecord {

    private final int code;
    private final String message;

    public ErrorRecord(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
