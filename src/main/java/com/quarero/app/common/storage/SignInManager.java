/*
 * Reports this phone, and the connected dashcam when it is flagged, to a profile endpoint whenever
 * a qualifying network event arrives. start requires a saved device code, replaces any earlier
 * instance and subscribes the new one to NetworkMonitor. Each event of type 0 or 1 decrements
 * retryCount, then rebuilds and posts the JSON report. Any HTTP response unsubscribes the
 * listener, while a failure unsubscribes only once retryCount has reached zero.
 */
package com.quarero.app.common.storage;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import network.connectivity.NetworkMonitor;
import app.helper.CommonUtil;
import app.helper.DeviceUtil;
import app.helper.HttpClient;
import app.helper.SharedPrefs;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SignInManager implements NetworkMonitor.ConnectivityListener {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=utf-8");

    private static SignInManager instance;

    /**
     * Decremented before each attempt in retry. Starting at 5, the fifth attempt leaves 0, so a
     * failure of that attempt stops further listening.
     */
    private int retryCount = 5;

    private Context context;


    private SignInManager(Context context) {
        new Gson();
        this.context = context;
    }

    private void postProfile(String json) {
        RequestBody requestBody = RequestBody.create(JSON_TYPE, json);
        Request request = new Request.Builder()
                .url("http://mg2.profile-service.example/api/sc/mg/getProfileV3")
                .post(requestBody)
                .build();
        // The request is asynchronous, so retryCount is checked when the callback fires, not when
        // the request is sent.
        HttpClient.enqueue(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // While retries remain, the listener stays subscribed, so the next network event
                // triggers another attempt.
                if (retryCount <= 0) {
                    unregister();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any response, whatever its status code, counts as done and unsubscribes. Reading
                // the body consumes it.
                Log.d("SignInManager", "doSignIn:" + response.body().string());
                unregister();
            }
        });
    }

    private void reportDevice() {
        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("apkVersion", "1.1.6");
            jsonObject.put("cid", "");
            jsonObject.put("deviceModuleType", Build.MODEL);
            jsonObject.put("deviceOsType", "ANDROID");
            jsonObject.put("deviceOsVersion", Build.VERSION.RELEASE);
            jsonObject.put("deviceSeriesNo", CommonUtil.getDeviceInfoJson(context));
            jsonObject.put("deviceType", "MOBILE");
            jsonObject.put("moduleInfo","");
            jsonObject.put("packageName", "com.quarero.mkd");
            jsonObject.put("userName","");
            jsonObject.put("icChip", CameraClient.readIcChip(context));
            jsonObject.put("solutionProvider",CameraClient.readSolution(context));
            jsonObject.put("manufacturer",CameraClient.readManufacturer(context));

            JSONObject connectedDeviceJsonObject = new JSONObject();
            // The device block is filled only when "SP_CONNECTED_DR" holds true for the back end's
            // device ID. Otherwise an empty object is still sent.
            if (SharedPrefs.get("SP_CONNECTED_DR")
                    .getBoolean(DeviceManager.getInstance().getDeviceId(), false)) {
                connectedDeviceJsonObject.put("apkVersion","1.1.6");
                connectedDeviceJsonObject.put("cid","");
                connectedDeviceJsonObject.put("dealer","");
                connectedDeviceJsonObject.put("dealerCityName","");
                connectedDeviceJsonObject.put("dealerContactNo","");
                connectedDeviceJsonObject.put("dealerMaintenanceNo","");
                connectedDeviceJsonObject.put("dealerProvinceName","");
                connectedDeviceJsonObject.put("deviceModuleType","");
                connectedDeviceJsonObject.put("deviceOsType","LINUX");
                connectedDeviceJsonObject.put("deviceOsVersion","");
                connectedDeviceJsonObject.put("deviceSeriesNo",DeviceUtil.getDeviceId(context));
                connectedDeviceJsonObject.put("deviceType","TACHOGRAPH");
                connectedDeviceJsonObject.put("firmwareVersion","");
                connectedDeviceJsonObject.put("icChip",CameraClient.readIcChip(context));
                connectedDeviceJsonObject.put("icChipModuleType","");
                connectedDeviceJsonObject.put("identificationCode",getIdentificationCode());
                connectedDeviceJsonObject.put("imsi","");

                connectedDeviceJsonObject.put("manufacturer",CameraClient.readManufacturer(context));
                connectedDeviceJsonObject.put("phoneNumber","");
                connectedDeviceJsonObject.put("solutionProvider",CameraClient.readSolution(context));
                connectedDeviceJsonObject.put("userName","");
            }
            jsonObject.put("connectedDevice", connectedDeviceJsonObject);

            postProfile(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (retryCount <= 0) {
                unregister();
            }
        }
    }

    public synchronized static void start(Context context) {
        String lastCode = CameraClient.readCode(context);
        // Without a saved code, nothing is subscribed and no report is ever sent.
        if (TextUtils.isEmpty(lastCode)) {
            Log.d("SignInManager", "lastCode is NULL, SKIP");
            return;
        }
        // The previous listener is removed first, so only one instance listens at a time.
        if (instance != null) {
            NetworkMonitor.getInstance().removeListener(instance);
            instance = null;
        }
        instance = new SignInManager(context);
        NetworkMonitor.getInstance().addListener(instance);
    }

    private void unregister() {
        NetworkMonitor.getInstance().removeListener(this);
    }

    private void retry() {
        retryCount--;
        reportDevice();
    }

    @Override
    public void onNetworkChanged(int networkType) {
        // Only types 0 and 1 trigger a report; all other values are ignored.
        switch (networkType) {
            case 0:
            case 1:
                retry();
                break;
        }
    }


    /**
     * Example: chip "X1", solution "S" and manufacturer "M" give "MRL00X1S00M1.1.6". Empty values
     * simply drop out, so all three empty give "MRL00001.1.6".
     */
    public String getIdentificationCode(){
        StringBuffer buffer = new StringBuffer();
        buffer.append("M");
        buffer.append("R");
        buffer.append("L00");
        buffer.append(CameraClient.readIcChip(context));
        buffer.append(CameraClient.readSolution(context));
        buffer.append("00");
        buffer.append(CameraClient.readManufacturer(context));
        buffer.append("1.1.6");

        return  buffer.toString();
    }
}
