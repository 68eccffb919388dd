/*
 * Sends ad events to the server as form-encoded POSTs. Callers fill a ReportBuilder with event
 * fields. report copies those fields, adds the app id, session token, SDK version and a timestamp,
 * and sends the result from the TaskExecutor, so callers get no result back.
 */
package com.meizu.comm.core;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts ad events to the server's "report" endpoint on the TaskExecutor. A failed report is only
 * logged.
 */
public class EventReporter {

    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Fluent collector of event fields in insertion order; setting a field twice keeps its first
     * position but the last value.
     */
    static class ReportBuilder {

        private final Map<String, String> fields = new LinkedHashMap<>();

        ReportBuilder reportType(String type) {
            fields.put("type", type);
            return this;
        }

        ReportBuilder placementId(String placementId) {
            fields.put("placement_id", placementId);
            return this;
        }

        ReportBuilder setBlockId(String blockId) {
            fields.put("block_id", blockId);
            return this;
        }

        ReportBuilder setResult(String result) {
            fields.put("result", result);
            return this;
        }

        ReportBuilder setPrice(String price) {
            fields.put("price", price);
            return this;
        }
    }

    /**
     * The fields are copied on the calling thread, so reusing or changing the builder afterwards
     * does not alter a report already queued.
     */
    public void report(ReportBuilder builder) {
        final Map<String, String> fields = new LinkedHashMap<>(builder.fields);
        // These common fields are put after the caller's, so they override any caller value under
        // the same keys.
        fields.put("app_id", SdkGlobal.appId);
        fields.put("token", SdkGlobal.sessionToken);
        fields.put("sdk_version", SdkInfo.getVersion());
        // The timestamp is taken when report is called, not when the request is sent.
        fields.put("ts", String.valueOf(System.currentTimeMillis()));
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        // Null values are left out, e.g. an unset session token sends no token
                        // field rather than "token=null".
                        if (field.getValue() != null) {
                            // "&" goes before every pair but the first, giving e.g.
                            // "type=show&placement_id=p1".
                            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(SdkInfo.getServerUrl() + "report").openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // The body must be written before getResponseCode, which sends the request
                        // and waits for the answer.
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                        int status = connection.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK) {
                            Logger.warn("LYLAds-EventReporter", "Report answered " + status);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Network, URL and encoding errors are caught here, logged and not retried.
                    Logger.warn("LYLAds-EventReporter", "Report failed: " + e);
                }
            }
        });
    }
}
