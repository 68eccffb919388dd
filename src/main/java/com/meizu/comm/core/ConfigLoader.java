/*
 * Downloads the ad config with a GET to the server's "config" endpoint, tagged with the app id,
 * and parses the body into an AdConfig. The work runs on the TaskExecutor. Failures go to
 * onFailure and a parsed config goes to onSuccess, both on the worker thread, so callers that
 * touch views must switch threads themselves.
 */
package com.meizu.comm.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the ad config from the server on the TaskExecutor; the callback runs on that thread.
 */
public class ConfigLoader {

    private static final ConfigLoader INSTANCE = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return INSTANCE;
    }

    public void load(final ConfigCallback<AdConfig> callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AdConfig config;
                try {
                    // The app id is URL-encoded, e.g. "a b" is sent as "a+b". String.valueOf turns
                    // an unset id into the text "null" instead of throwing.
                    URL url = new URL(SdkInfo.getServerUrl() + "config?app_id="
                            + URLEncoder.encode(String.valueOf(SdkGlobal.appId), "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        int status = connection.getResponseCode();
                        // Any status other than 200, including other 2xx codes, is a failure whose
                        // code is the HTTP status, e.g. 404 together with the server's reason
                        // text.
                        if (status != HttpURLConnection.HTTP_OK) {
                            Logger.warn("LYLAds-ConfigLoader", "Config request answered " + status);
                            callback.onFailure(status, connection.getResponseMessage());
                            return;
                        }
                        // Parsing happens inside the try, so a body that is not a JSON object
                        // reaches the catch and is reported with code -1.
                        config = new AdConfig(readBody(connection.getInputStream()));
                    } finally {
                        // disconnect runs on every path, including the early return after a bad
                        // status.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Logger.warn("LYLAds-ConfigLoader", "Config request failed: " + e);
                    // String.valueOf keeps a null exception message from reaching the callback as
                    // null.
                    callback.onFailure(-1, String.valueOf(e.getMessage()));
                    return;
                }
                // Called outside the try, so an exception thrown inside onSuccess is not reported
                // back as a load failure.
                callback.onSuccess(config);
            }
        });
    }

    /**
     * Reads the whole stream in 4096-byte chunks and decodes it as UTF-8 only at the end, so a
     * character split across two chunks stays intact. The stream is closed even when reading
     * fails.
     */
    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
