/*
 * Sync step that loads cloud storage capacity: onStart registers an observer with ServletManager,
 * doWork asks CloudManager to open the settings page and returns 3, and the step is finished only
 * from the observer's callback.
 */
package com.calnefen.rydrawing.cloud.automachine;

import android.util.Log;

import com.calnefen.rydrawing.base.ServletManager;
import com.calnefen.rydrawing.cloud.CloudCapacityObserver;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.utils.LogUtils;

/**
 * 获取容量信息Step
 */

public class CheckCapacityStep extends CloudStep {

    /**
     * Created in onStart and unregistered in onEnd or onError; null before onStart.
     */
    CloudCapacityObserver capacityCallback;

    public CheckCapacityStep(CloudAutoMachine stateMachineManager) {
        super(stateMachineManager);
    }

    @Override
    public int doWork() {
        super.doWork();
        CloudManager.getInstance().openSettingsPage();
        return 3;
    }

    @Override
    public void onEnd() {
        super.onEnd();
        ServletManager.getInstance().unregisterObserver(capacityCallback);
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        ServletManager.getInstance().unregisterObserver(capacityCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        capacityCallback = new CloudCapacityObserver() {
            @Override
            public void onCapacityLoaded(int code, long totalCapacity, long usedSpace) {
                // Capacity is stored only for code 0, but both branches call finish(0), so a
                // failed load ends the step the same way as a successful one.
                if (code == 0) {
                    UserCloudCapacity capacity= new UserCloudCapacity();
                    capacity.setTotalSpace(totalCapacity);
                    capacity.setUsedSpace(usedSpace);
                    CloudManager.getInstance().setCapacity(capacity);
                    finish(0);
                    LogUtils.debug("CloudStep","totalCapacity : " + totalCapacity + ", usedSpace : " + usedSpace);
                } else {
                    Log.e("CheckCapacity", "error code : " + code);
                    finish(0);
                }

            }
        };
        ServletManager.getInstance().registerObserver(capacityCallback);
    }
}
