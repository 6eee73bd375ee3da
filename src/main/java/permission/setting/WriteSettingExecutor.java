package permission.setting;

import source.RequestSource;

import android.os.Build;

import com.yanzhenjie.permission.setting.write.c_2;
import com.yanzhenjie.permission.setting.write.e_2;
import com.yanzhenjie.permission.setting.write.f_2;

public class WriteSettingExecutor {

    private static Strategy strategy;

    static {
        // Chosen once per process: API 23 (Marshmallow) and later use e_2, older releases c_2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            strategy = new e_2();
        } else {
            strategy = new c_2();
        }
    }

    private RequestSource request;

    public WriteSettingExecutor(RequestSource request) {
        this.request = request;
    }

    /**
     * Every call reuses the constructor's request with the shared strategy.
     */
    public f_2 execute() {
        return strategy.create(request);
    }

    public interface Strategy {
        f_2 create(RequestSource request);
    }

}
