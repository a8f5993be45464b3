/*
 * Uploads a local file as a raw POST body on a background thread, reads the served URL from the
 * JSON reply, then posts done, with any error, to the main thread.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * STAND-IN for the cloud storage SDK's file: saveInBackground uploads the local file to the shop
 * server's stand-in (stubs/server/ShopServer.java, POST /1.6/file/upload?name=…), which stores it
 * and answers the URL it serves it at; getUrl() gives that URL once done has been called.
 */
public class AVFile {
    private static final String UPLOAD_URL = "https://api.example/1.6/file/upload?name=";
    private final String name;
    private final File file;
    private volatile String url;

    private AVFile(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        File file = new File(absoluteLocalPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        return new AVFile(name, file);
    }

    public String getUrl() {
        return url;
    }

    public void saveInBackground(final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    // On failure url keeps its earlier value, null for a new object, so getUrl
                    // gives null.
                    url = upload();
                } catch (Exception e) {
                    error = new AVException("upload failed: " + e.getMessage(), e);
                }
                final AVException result = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(result);
                    }
                });
            }
        }, "AVFile upload").start();
    }

    private String upload() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UPLOAD_URL + URLEncoder.encode(name, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
            copy(in, out);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body);
        }
        return new JSONObject(body.toString("UTF-8")).getString("url");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
