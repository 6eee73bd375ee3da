/*
 * Observer for action code 1001. For request code 40000 it reads total and used capacity from the
 * bridge extras, defaulting each to 0, and passes them to onCapacityLoaded, which does nothing
 * unless a subclass overrides it.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;

public class CloudCapacityObserver implements IObserver {

    @Override
    public int getActionCode() {
        return 1001;
    }

    @Override
    public void update(DataBridge bridge) {
        if (bridge.getRequestCode() == 40000) {
            onCapacityLoaded(bridge.getResultCode(), bridge.getLongExtra("long_arg_1", 0L), bridge.getLongExtra("long_arg_2", 0L));
        }
    }

    public void onCapacityLoaded(int resultCode, long capacity, long usedCapacity) {

    }

}
