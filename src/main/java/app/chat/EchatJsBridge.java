/*
 * Receives JSON messages from a chat page in a WebView and dispatches on their functionName field.
 * Each message is logged, parsed into functionName and value, and routed through a switch. Apart
 * from logging, the only outward effect is a new-message broadcast for newMsg. The Activity is
 * held through a WeakReference, so the bridge never keeps it alive, and it skips the broadcast
 * once the Activity is gone.
 */
package app.chat;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.calnefen.rydrawing.support.JsonUtil;
import com.calnefen.rydrawing.support.SupportUtils;
import com.calnefen.rydrawing.utils.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EchatJsBridge {
    private static final String TAG = "a";

    /**
     * 收到新信息
     */
    private static final String JS_NEW_MSG = "newMsg";
    /**
     * 客服状态
     */
    private static final String JS_CHAT_STATUS = "chatStatus";
    /**
     * 排队信息
     */
    private static final String JS_QUEUE_POSTION = "queuePostion";
    /**
     * 客服人员信息
     */
    private static final String JS_CHAT_STAFF_INFO = "chatStaffInfo";
    /**
     * 服务评价信息
     */
    private static final String JS_VISITOR_EVALUATE = "visitorEvaluate";
    private static final String JS_CALL_BACK = "callBack";
    /**
     * 服务终端关闭回调
     */
    private static final String JS_VISITOR_CLOSE_CALLBACK = "visitorCloseCallback";
    private static final String JS_VISITOR_HIDE = "visitorHide";

    private WeakReference<Activity> activityRef;

    public EchatJsBridge(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * JavaScript calls this on a WebView background thread, not the UI thread; msg is expected to
     * be a JSON object with functionName and value keys.
     */
    @JavascriptInterface
    public void callEchatNative(String msg) {
        LogUtils.warn(TAG, msg);
        JSONObject jsonObject = JsonUtil.toJsonObject(msg);
        String functionName = null;
        String value = null;
        try {
            functionName = jsonObject.getString("functionName");
            // If value is missing, getString throws after functionName is already set, so dispatch
            // still runs with value null; chatStatus and visitorEvaluate then return early.
            value = jsonObject.getString("value");
        } catch (JSONException e) {
            Log.i(TAG, "callEchatNative: 解析JSON失败" + e.getLocalizedMessage());
        }
        // A missing functionName key leaves this null and ends handling.
        if (functionName == null) {
            return;
        }

        switch (functionName) {
            case JS_QUEUE_POSTION:
                break;
            case JS_NEW_MSG:
                LogUtils.debug(TAG, "callEchatNative: newMsg");
                Activity activity = activityRef.get();
                if (activity != null) {
                    SupportUtils.sendNewMessageBroadcast(activity);
                }
                break;
            case JS_VISITOR_CLOSE_CALLBACK:
                JSONObject valueObj = null;
                String type;
                String memo = null;
                try {
                    // Here value must be a nested JSON object with type and memo fields; if either
                    // is absent the method logs and returns.
                    valueObj = jsonObject.getJSONObject("value");
                    type = valueObj.getString("type");
                    memo = valueObj.getString("memo");
                } catch (JSONException e) {
                    LogUtils.error(TAG, "visitorCloseCallback:解析JSON失败" + e.getLocalizedMessage());
                    return;
                }
                // the close type is read but not acted on
                type.hashCode();
                break;
            case JS_CHAT_STAFF_INFO:
                break;
            case JS_CHAT_STATUS:
                if (value == null) return;

                // E.g. "end-1-3" splits into ["end", "1", "3"]: the second part selects the case
                // and the third part is optional.
                if (value.startsWith("end")) {
                    String[] valueArr = value.split("-");
                    // A bare "end" has no second part, so there is nothing to switch on.
                    if (valueArr.length < 2) {
                        break;
                    }
                    // Codes are matched as strings, so "01" does not match "1".
                    switch (valueArr[1]) {
                        case "0":
                            break;
                        case "1":
                            // the sub-status is read but not acted on
                            if (valueArr.length > 2) {
                                valueArr[2].hashCode();
                            }
                            break;
                        case "2":
                            break;
                        case "5":
                            break;
                        case "6":
                            break;
                        case "8":
                            break;
                    }
                    break;
                }
                break;

            case JS_CALL_BACK:
                break;
            case JS_VISITOR_EVALUATE:
                if (value == null) return;
                // E.g. "4-ok" splits into two parts; a value without "-" yields one part and stops
                // at the length check.
                String[] valueArr = value.split("-");
                if (valueArr.length < 2) {
                    break;
                }
                // both parts are read but not acted on
                valueArr[0].hashCode();
                valueArr[1].hashCode();
                break;

            case JS_VISITOR_HIDE:
                break;
        }
    }
}
