/*
 * Keeps the user's personal color palette in step with the cloud in both directions.
 * syncUserColors downloads the server palette when nothing is stored locally. Otherwise it uploads
 * the local palette, first merging in the server copy when fewer than six colors exist. Every
 * response goes through applyServerColors, which replaces the local palette only when the server's
 * updateTime is newer than the local time passed in.
 */
package com.calnefen.rydrawing.cloud.automachine;

import android.text.TextUtils;
import android.util.Log;

import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.cloud.network.ColorConnectClient;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.ResultData;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncUserColorsStep extends CloudStep {
    ColorConnectClient colorClient = ColorConnectClient.getInstance();

    public SyncUserColorsStep(CloudAutoMachine automachine) {
        super(automachine);
    }

    private void syncUserColors() {
        ResultData<CommonResponseBody> result;

        UserColors userColors = UserConfig.getInstance().getUserColors();
        String colorsContent = userColors.getUserColorContent();
        long updateTime = userColors.getUpdateTime();
        long originTime = 0;
        // With no stored palette it only downloads; originTime stays 0, so any server palette with
        // a positive time and non-empty colors replaces the local one.
        if (updateTime == 0 || TextUtils.isEmpty(colorsContent)) {
            result = colorClient.getPersonalColors(0);
        } else {
            // With fewer than six colors, the server copy is fetched and applied first, then the
            // time and content are read again so the upload carries the merged values.
            if (userColors.size() < 6) {
                result = colorClient.getPersonalColors(0);
                applyServerColors(userColors, result, 0);
                updateTime = userColors.getUpdateTime();
                colorsContent = userColors.getUserColorContent();
            }

            result = colorClient.updatePersonalColors(colorsContent, updateTime);
            // On upload, the response replaces local colors only if it is newer: with a local time
            // of 1000, a server time of 1200 is applied and 1000 or less is ignored.
            originTime = updateTime;
        }
        applyServerColors(userColors, result, originTime);
    }

    private void applyServerColors(UserColors userColors,
                                   ResultData<CommonResponseBody> result, long originTime) {
        if (result == null) {
            return;
        }

        if (result.getErrorCode() == 200) {
            CommonResponseBody body = result.getData();
            switch (body.getErrorCode()) {
                case 0:
                // 1482 is handled exactly like success, so the returned palette is still applied.
                case 1482:
                    Object data = body.getData();
                    if (data != null) {
                        try {
                            JSONObject jsonData = new JSONObject(data.toString());
                            long serverTime = jsonData.optLong("updateTime", 0);
                            String serverColors = jsonData.optString("colors", "");
                            // A missing updateTime reads as 0 and missing colors as empty, and
                            // neither is applied.
                            if (serverTime > originTime && !TextUtils.isEmpty(serverColors)) {
                                userColors.setColorJson(serverColors, serverTime);
                            }
                        } catch (JSONException e) {
                            Log.e("CloudStep", "syncUserColor: error = " + e.getMessage());
                        }
                    }
                    break;

                case 1500:
                    Log.e("CloudStep", "syncUserColor: errorMessage = " + body.getErrorMessage());
                    break;

                default:
                    break;
            }
        } else {
            Log.e("CloudStep", "syncUserColor: errorCode = " + result.getErrorCode());
        }
    }

    @Override
    public int doWork() {
        syncUserColors();
        // Always 0, so a failed color sync never fails the step.
        return 0;
    }
}
