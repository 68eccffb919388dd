/*
 * Shows a full-screen splash ad, counts down a skip label, then closes itself. onCreate builds a
 * SplashAd from the first splash entry held by WLInitialization, so that list must already hold at
 * least one entry or get(0) throws. It then hides the system bars, checks permissions and requests
 * ad config from the server. A successful reply stores the new WLData and builds the ad again on
 * the UI thread. The countdown end, an ad close and an ad error each lead to next(), which
 * finishes the activity.
 */
package com.elsavia.mnctjy.mz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.iwolong.ads.network.WLConfigInfo;
import com.iwolong.ads.network.WLData;
import com.iwolong.ads.network.WLHttpManager;
import com.iwolong.ads.utils.WLInitialization;
import com.iwolong.ads.utils.WLTools;
import com.iwolong.ads.utils.WeakHandler;
import com.meizu.ads.splash.SplashAd;
import com.meizu.ads.splash.SplashAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends Activity implements SplashAdListener, WeakHandler.IHandler {

    private ViewGroup mAdContainer;

    private Button mSkipView;

    private SplashAd mSplashAd;

    private static final String TAG = SplashActivity.class.getSimpleName();

    private List<String> mNeedRequestPMSList = new ArrayList<String>();

    private static final int REQUEST_PERMISSIONS_CODE = 100;

    private WeakHandler mHandler = new WeakHandler(this);

    /**
     * Seconds left on the skip label; handleMsg lowers it once per tick.
     */
    int time = 5;
    private static final String SKIP_TEXT = "跳过 | %d";

    @Override
    public void handleMsg(Message msg) {
        // Each message with what 1 posts the next one after 1000 ms while time is 0 or more.
        // Starting from 5, the label reads 5, 4, 3, 2, 1, 0, and the tick after 0 finishes the
        // activity, about six seconds after the ad loads.
        if (msg.what == 1) {
            if (time >= 0) {
                mHandler.sendEmptyMessageDelayed(1, 1000);
                mSkipView.setText(String.format(SKIP_TEXT, Math.round(time)));
                time--;
            } else {
                next();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_ad);
        mAdContainer = findViewById(R.id.container);
        mSkipView = findViewById(R.id.btn_skip);
        fetchSplashAd();
        requestPermission();

    }

    //广告加载完成
    @Override
    public void onAdLoaded() {
        Log.v(TAG, "onAdLoaded");
        // The skip button is shown and the countdown started only after the ad has loaded, so a
        // failed load never starts the timer.
        mSkipView.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onAdShow() {
        Log.v(TAG, "successed!");
    }

    //点击广告
    @Override
    public void onAdClicked() {
    }

    //回调ms
    @Override
    public void onTick(long ms) {
        Log.e("AdSDK", "onTick : " + ms);
    }

    //广告被关闭
    @Override
    public void onAdClosed(int reason) {
        next();
    }

    //错误信息
    @Override
    public void onAdError(int error, String message) {
        Log.v(TAG, "onAdError: " + error + "   " + message);
        // The check keeps next() from running again while the activity is already closing.
        if (!isFinishing()) {
            next();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Config is requested only if both permissions end up granted; if either is denied,
        // nothing more is fetched and the first ad stays in place.
        if (requestCode == REQUEST_PERMISSIONS_CODE && hasNecessaryPMSGranted()) {
            requestConfig();
        }
    }

    /**
     * Collects each permission not yet granted. With none missing, config is requested at once;
     * otherwise the system dialog is shown and the flow resumes in onRequestPermissionsResult with
     * REQUEST_PERMISSIONS_CODE.
     */
    private void checkAndRequestPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (mNeedRequestPMSList.size() == 0) {
            Log.i(TAG, "权限都已经有了，那么直接调用SDK请求广告。");
            requestConfig();
        } else {
            String[] temp = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(temp);
            ActivityCompat.requestPermissions(this, temp, REQUEST_PERMISSIONS_CODE);
        }
    }

    //请求广告
    private void fetchSplashAd() {

        // 创建开屏广告对象
        // 参1：Activity上下文， 参2：开屏广告容器， 参3：跳过按钮（注意必须用当前View将跳过按钮清屏），参4：广告位ID， 参5：开屏广告回调
        mSplashAd = new SplashAd(this, mAdContainer, mSkipView, WLInitialization.instance().getSplashIni().get(0).getSdkPosition(), this);

    }

    /**
     * Returns true only when both phone-state and external-storage permissions are granted.
     */
    private boolean hasNecessaryPMSGranted() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every exit path from the splash, whether countdown, close or error, comes through here.
     */
    private void next() {
        finish();
    }


    public void requestPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //判断版本是在4.1及以上(API是16及以上),再去采用，否则下面的会找不到该方法
            View decorView = getWindow().getDecorView();
            // These flags hide the status and navigation bars and lay the content out beneath
            // them. The sticky immersive flag lets a swipe show the bars briefly before they hide
            // again.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { // 如果手机系统版本大于22，才需要申请运行时权限，其他都默认授予了权限。
            Log.i(TAG, "checkAndRequestPermissions");
            checkAndRequestPermissions();
        } else {
            requestConfig();
        }
    }


    private void requestConfig() {
        // These values describe the app and the device; each one is sent as a string parameter to
        // the config request.
        String appId = WLTools.getAppId(this);
        String channel = WLTools.getChannel(this);
        String packageName = WLTools.getPakcageName(this);

        String udid = WLTools.getDeviceId(this);
        String sn = WLTools.getSerialNo();
        String mac = WLTools.getMac(this);
        String appVersion = WLTools.getAppVersion(this);
        int appVersionCode = WLTools.getAppVersionCode(this);
        String model = WLTools.getDeviceModel();
        int av = WLTools.getApiLevel();
        String osVersion = WLTools.getOsVersion();
        String screen = WLTools.getScreen(this);
        String nt = WLTools.getNetworkState(this);

        Map<String, String> param = new HashMap<>();
        param.put("app_id", appId);
        param.put("package_name", packageName);
        param.put("chn", channel);
        param.put("udid", udid);
        param.put("sn", sn);
        param.put("mac", mac);
        param.put("app_version", appVersion);
        // Numeric values are turned into strings because the parameter map only holds strings.
        param.put("vc", String.valueOf(appVersionCode));
        param.put("model", model);
        param.put("nt", nt);
        param.put("screen", screen);
        param.put("os_version", osVersion);
        param.put("av", String.valueOf(av));

        // The request runs asynchronously, so onCreate returns before any config arrives.
        WLHttpManager.instance().requestConfig(param, new Callback<WLConfigInfo>() {
            @Override
            public void onResponse(Call<WLConfigInfo> call, Response<WLConfigInfo> response) {
                Log.i(TAG, "onResponse");
                WLConfigInfo wlConfigInfo = response.body();
                // A reply counts as success only with a non-null body and code 0. Any other code,
                // or a null body, is ignored without a log or retry.
                if (wlConfigInfo != null && wlConfigInfo.getCode() == 0) {
                    WLData wlData = wlConfigInfo.getWlData();
                    WLInitialization.instance().setWLData(wlData);
                    // runOnUiThread makes the rebuild run on the UI thread, since SplashAd is
                    // given the container and skip views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "requestConfig");
                            // This builds a second SplashAd from the freshly stored config and
                            // replaces the reference in mSplashAd.
                            fetchSplashAd();
                        }
                    });

                }
            }

            @Override
            public void onFailure(Call<WLConfigInfo> call, Throwable t) {
                // A network failure is only printed; the splash carries on with the ad built in
                // onCreate.
                t.printStackTrace();
            }
        });
    }


    /**
     * Returns the activity itself as its Context.
     */
    private Context getContext() {
        return this;
    }


}
