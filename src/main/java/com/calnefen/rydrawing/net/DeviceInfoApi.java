package com.calnefen.rydrawing.net;

import android.os.Build;

import com.calnefen.rydrawing.account.model.DeviceUpdateInfo;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Reports a board the user connects to the account server: its BLE name as serial and its
 * firmware version, with this phone's system and model. The same request the account servlet
 * sends for code 30040 (POST user/deviceInfo/upload), through the account server's client.
 */
public class DeviceInfoApi {

    interface DeviceInfoService {
        @POST("user/deviceInfo/upload")
        Observable<ResultData<String>> upload(@Body DeviceUpdateInfo info);
    }

    private static volatile DeviceInfoApi instance;

    private DeviceInfoApi() {
    }

    public static DeviceInfoApi getInstance() {
        if (instance == null) {
            synchronized (DeviceInfoApi.class) {
                if (instance == null) {
                    instance = new DeviceInfoApi();
                }
            }
        }
        return instance;
    }

    public Observable<ResultData<String>> reportDeviceInfo(String deviceName, String firmwareVersion) {
        DeviceUpdateInfo info = new DeviceUpdateInfo();
        info.setPadsn(deviceName);
        info.setPadVersion(firmwareVersion);
        info.setOsType("android");
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setPhoneType(Build.MODEL);
        return ConnectService.getInstance().getService(DeviceInfoService.class).upload(info)
                .subscribeOn(Schedulers.io());
    }
}
