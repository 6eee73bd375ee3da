/*
 * Builds a WriteRequest for a given Source through a factory chosen once per process by SDK level;
 * each executor stores its Source and delegates to that shared strategy on execute.
 */
package permission.setting;

import com.yanzhenjie.permission.source.Source;

import android.os.Build;

import com.yanzhenjie.permission.setting.write.LWriteRequestFactory;
import com.yanzhenjie.permission.setting.write.MWriteRequestFactory;
import com.yanzhenjie.permission.setting.write.WriteRequest;

public class WriteSettingExecutor {

    /**
     * Shared by every instance and set in the static block before any constructor runs.
     */
    private static Strategy strategy;

    static {
        // Chosen once per process: API 23 (Marshmallow) and later use MWriteRequestFactory, older releases LWriteRequestFactory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            strategy = new MWriteRequestFactory()::create;
        } else {
            strategy = new LWriteRequestFactory()::create;
        }
    }

    private Source request;

    public WriteSettingExecutor(Source request) {
        this.request = request;
    }

    public WriteRequest execute() {
        return strategy.create(request);
    }

    /**
     * Single-method interface, so the factories' create method references can be assigned to it.
     */
    public interface Strategy {
        WriteRequest create(Source request);
    }

}
