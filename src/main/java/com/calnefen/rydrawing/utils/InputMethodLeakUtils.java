/*
 * Clears InputMethodManager's references to views that belong to a context being destroyed, by
 * reading and nulling three of its private fields through reflection.
 */
package com.calnefen.rydrawing.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class InputMethodLeakUtils {

    private InputMethodLeakUtils() {
    }

    public static void fixInputMethodManagerLeak(Context context) {

        if (context == null) {

            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) {

            return;
        }

        // Fields are checked in this order. A null or non-View value moves on to the next field,
        // and a View from the given context is nulled. A View from any other context stops the
        // loop, leaving later fields untouched. Reflection failures are logged per field and the
        // loop continues.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};

        for (String param : arr) {

            try {

                Field f = imm.getClass().getDeclaredField(param);

                if (!f.isAccessible()) {

                    f.setAccessible(true);
                }

                Object obj = f.get(imm);

                if (obj != null && obj instanceof View) {

                    View v = (View) obj;

                    if (v.getContext() == context) { // 被InputMethodManager持有引用的context是想要目标销毁的

                        f.set(imm, null); // 置空，破坏掉path to gc节点
                    } else { // 不是想要目标销毁的，即为又进了另一层界面了，不要处理，避免影响原逻辑

                        break;
                    }
                }
            } catch (Exception e) {

                LogUtils.error("InputMethodLeakUtil", "fixInputMethodManagerLeak: e = " + e.getMessage());
            }
        }
    }
}
