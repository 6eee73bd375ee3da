package base;

import android.os.Bundle;

/**
 * The Douyin app's answer to a BaseRequest, read from the Bundle it returns: an error code (0 is
 * success), its message and extras.
 */
public abstract class BaseResponse {

    public int errorCode;

    public String errorMsg;

    public Bundle extras;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public abstract void readFrom(Bundle bundle);

    public abstract void writeTo(Bundle bundle);
}
