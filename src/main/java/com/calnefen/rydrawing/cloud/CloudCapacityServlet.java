/*
 * Fetches the user's cloud storage capacity for request code 40000 and reports it to observers of
 * action 1001. request() calls the network client synchronously and decodes the JSON envelope with
 * Gson. It copies the business error code into the bridge and, on success, stores total and used
 * space as long extras. Every path of request, including an exception, ends by notifying action
 * 1001. receive() handles transport-level results and records the business error code.
 */
package com.calnefen.rydrawing.cloud;

import com.google.gson.Gson;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.network.CloudConnectClient;
import com.calnefen.rydrawing.servlet.BaseServlet;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.utils.LogUtils;

import org.json.JSONObject;

/**
 * The cloud servlet to handle request that using cloud network
 *
 */
public class CloudCapacityServlet extends BaseServlet {

    public static final String SERVLET_NAME = "CloudServlet";

    protected static final String ERROR_CODE_KEY = "errorCode";

    @Override
    public void receive(DataBridge bridge) {
        int errorCode = bridge.getResultCode();
        // Any transport result other than 10000 goes to action-1000 observers without the body
        // being parsed.
        if (errorCode != 10000) {
            appWorker.notifyObservers(1000, bridge);
            return;
        }

        String result = bridge.getPlainResult();
        try {
            JSONObject resultObject = new JSONObject(result);
            // getInt throws if the key is absent or not numeric; the catch only logs, so no
            // business result code is set in that case.
            errorCode = resultObject.getInt(ERROR_CODE_KEY);
            bridge.setBusniessResultCode(errorCode);
            LogUtils.error(SERVLET_NAME, "request code :" + bridge.getRequestCode() + " , error_code : " + errorCode);
        } catch (Exception e) {
            LogUtils.error(SERVLET_NAME, e.getMessage());
        }
    }

    @Override
    public void request(DataBridge bridge) {
        // A null bridge is ignored and no observer is notified.
        if (bridge == null) {
            return;
        }
        int requestCode = bridge.getRequestCode();
        if (requestCode == 40000) {
            try {
                ResultData resultData = CloudConnectClient.getInstance().getCloudCapacity();
                // Only HTTP 200 is decoded. Any other status becomes the result code directly, so
                // for example 500 reaches observers with no capacity extras, and they read 0 for
                // both values.
                if (resultData.getErrorCode() == 200) {
                    UserCloudCapacity userCloudCapacity = null;
                    Gson gson = new Gson();
                    CommonResponseBody simpleResponseBody = gson.fromJson((String) resultData.getData(), CommonResponseBody.class);
                    // The envelope's code is copied before it is checked, so observers see the
                    // server's code even on failure; only code 0 decodes the nested data as
                    // capacity.
                    bridge.setResultCode(simpleResponseBody.getErrorCode());
                    if (simpleResponseBody.getErrorCode() == 0) {
                        userCloudCapacity = gson.fromJson(simpleResponseBody.getData(), UserCloudCapacity.class);
                    }
                    if (userCloudCapacity != null) {
                        bridge.putExtra("long_arg_1", userCloudCapacity.getTotalSpace());
                        bridge.putExtra("long_arg_2", userCloudCapacity.getUsedSpace());
                    }
                    appWorker.notifyObservers(1001, bridge);
                } else {
                    bridge.setResultCode(resultData.getErrorCode());
                    appWorker.notifyObservers(1001, bridge);
                }
            } catch (Exception ioException) {
                appWorker.notifyObservers(1001, bridge);
            }

        }
    }
}
