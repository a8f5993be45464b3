package com.avos.avoscloud;

/** STAND-IN for the cloud storage SDK's callback: done runs on the main thread, e is null on success. */
public abstract class SaveCallback {
    public abstract void done(AVException e);
}
