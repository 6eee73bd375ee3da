/*
 * Holds the current user's cloud storage capacity in memory, backed by two preference values whose
 * keys are the uid followed by a fixed suffix. getCapacity loads both values lazily and keeps the
 * object until setCapacity replaces it and writes both values back.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.utils.PreferenceHelper;

public class CapacityCache {

    private static final String KEY_TOTAL_SPACE = "K_C_T_C";
    private static final String KEY_USED_SPACE = "K_C_U_C";

    private UserCloudCapacity capacity;

    private String userKey(String key) {
        return LoginHelper.getUid() + key;
    }

    public UserCloudCapacity getCapacity() {
        if (capacity == null) {
            capacity = new UserCloudCapacity();
            capacity.setTotalSpace(PreferenceHelper.getDefault().getLong(userKey(KEY_TOTAL_SPACE)));
            capacity.setUsedSpace(PreferenceHelper.getDefault().getLong(userKey(KEY_USED_SPACE)));
        }
        return capacity;
    }

    public void setCapacity(UserCloudCapacity capacity) {
        this.capacity = capacity;
        // A null capacity only clears the cached object, so the next getCapacity reloads the last
        // stored values.
        if (capacity != null) {
            PreferenceHelper.getDefault().putLong(userKey(KEY_TOTAL_SPACE), capacity.getTotalSpace());
            PreferenceHelper.getDefault().putLong(userKey(KEY_USED_SPACE), capacity.getUsedSpace());
        }
    }
}
