package com.avos.avoscloud;

/** STAND-IN for the cloud storage SDK's error: why an upload by {@link AVFile} failed. */
public class AVException extends Exception {
    public AVException(String message, Throwable cause) {
        super(message, cause);
    }
}
