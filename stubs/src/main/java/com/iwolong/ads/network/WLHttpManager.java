package com.iwolong.ads.network;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Stand-in for the outside ad-config library's client: GET "config" with the fields as query, the
 * answer read by Gson. The server is system property "wl.server", by default this machine's
 * stand-in server.
 */
public class WLHttpManager {

    interface ConfigApi {
        @GET("config")
        Call<WLConfigInfo> config(@QueryMap Map<String, String> params);
    }

    private static final WLHttpManager INSTANCE = new WLHttpManager();

    private final ConfigApi api = new Retrofit.Builder()
            .baseUrl(System.getProperty("wl.server", "http://127.0.0.1:8089/wl/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ConfigApi.class);

    public static WLHttpManager instance() {
        return INSTANCE;
    }

    public void requestConfig(Map<String, String> params, Callback<WLConfigInfo> callback) {
        api.config(params).enqueue(callback);
    }
}
