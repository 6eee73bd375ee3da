/*
 * Sets margins, width and height on a view's existing layout params from dimension resources. The
 * caller passes a map from a LayoutParamType key to a dimension resource id. applyLayoutParams
 * picks a branch by params class, and each branch walks the map. For each entry, applyMarginParam
 * turns the resource id into pixels and stores it in the matching field. The updated params are
 * then set back on the view.
 */
package com.calnefen.rydrawing.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Map;

/**
 * 功能：布局参数工具类
 */

public final class LayoutParamsUtils {

    private LayoutParamsUtils() {
    }

    /**
     * Keys for paramMap; applyMarginParam maps each one to a field.
     */
    public interface LayoutParamType {

        int PARAM_LEFT_MARGIN = 0;
        int PARAM_TOP_MARGIN = 1;
        int PARAM_RIGHT_MARGIN = 2;
        int PARAM_BOTTOM_MARGIN = 3;
        int PARAM_WIDTH = 4;
        int PARAM_HEIGHT = 5;

    }

    /**
     * Same loop as the Linear, Relative and Constraint variants; only the static type differs.
     */
    private static FrameLayout.LayoutParams applyFrameLayoutParams(FrameLayout.LayoutParams layoutParams, Resources
        resources,
        Map<Integer, Integer> paramMap) {
        // Values are unboxed, so a null value in the map throws NullPointerException.
        for (int paramType : paramMap.keySet()) {
            int paramValueId = paramMap.get(paramType);
            applyMarginParam(layoutParams, resources, paramType, paramValueId);
        }
        return layoutParams;
    }

    private static ConstraintLayout.LayoutParams applyConstraintLayoutParams(ConstraintLayout.LayoutParams layoutParams,
                                                                             Resources resources,
                                                                             Map<Integer, Integer> paramMap) {
        for (int paramType : paramMap.keySet()) {
            int paramValueId = paramMap.get(paramType);
            applyMarginParam(layoutParams, resources, paramType, paramValueId);
        }
        return layoutParams;
    }

    private static void applyMarginParam(ViewGroup.MarginLayoutParams layoutParams, Resources resources, int
        paramType, int paramValueId) {
        // Resolved to whole pixels first: a 16dp dimension at density 2 gives 32. An unknown key
        // still has its id resolved before the switch throws.
        int paramValue = resources.getDimensionPixelSize(paramValueId);
        switch (paramType) {
            case LayoutParamType.PARAM_LEFT_MARGIN:
                layoutParams.leftMargin = paramValue;
                break;
            case LayoutParamType.PARAM_TOP_MARGIN:
                layoutParams.topMargin = paramValue;
                break;
            case LayoutParamType.PARAM_RIGHT_MARGIN:
                layoutParams.rightMargin = paramValue;
                break;
            case LayoutParamType.PARAM_BOTTOM_MARGIN:
                layoutParams.bottomMargin = paramValue;
                break;
            case LayoutParamType.PARAM_WIDTH:
                layoutParams.width = paramValue;
                break;
            case LayoutParamType.PARAM_HEIGHT:
                layoutParams.height = paramValue;
                break;
            default:
                throw new RuntimeException("unsupport paramType = " + paramType);
        }
    }

    private static ViewGroup.LayoutParams applyLayoutParams(ViewGroup.LayoutParams layoutParams, Resources resources,
                                                            Map<Integer, Integer> paramMap) {
        // All four params classes extend MarginLayoutParams and get the same treatment. Null
        // params, or any other class, match none of the checks and throw.
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            layoutParams = applyRelativeLayoutParams((RelativeLayout.LayoutParams) layoutParams, resources, paramMap);
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            layoutParams = applyLinearLayoutParams((LinearLayout.LayoutParams) layoutParams, resources, paramMap);
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            layoutParams = applyFrameLayoutParams((FrameLayout.LayoutParams) layoutParams, resources, paramMap);
        } else if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            layoutParams = applyConstraintLayoutParams((ConstraintLayout.LayoutParams) layoutParams, resources,
                paramMap);
        } else {
            throw new RuntimeException("updateLayoutParams: layout type not support!!!");
        }

        return layoutParams;
    }

    private static LinearLayout.LayoutParams applyLinearLayoutParams(LinearLayout.LayoutParams layoutParams,
                                                                     Resources resources,
                                                                     Map<Integer, Integer> paramMap) {
        for (int paramType : paramMap.keySet()) {
            int paramValueId = paramMap.get(paramType);
            applyMarginParam(layoutParams, resources, paramType, paramValueId);
        }
        return layoutParams;
    }

    private static RelativeLayout.LayoutParams applyRelativeLayoutParams(RelativeLayout.LayoutParams layoutParams,
                                                                         Resources resources,
                                                                         Map<Integer, Integer> paramMap) {
        for (int paramType : paramMap.keySet()) {
            int paramValueId = paramMap.get(paramType);
            applyMarginParam(layoutParams, resources, paramType, paramValueId);
        }
        return layoutParams;
    }

    public static void updateLayoutParams(Resources resources, View view, Map<Integer, Integer> paramMap) {
        if (view != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams = applyLayoutParams(layoutParams, resources, paramMap);
            // setLayoutParams is needed even though the object was changed in place, because that
            // call is what requests a new layout.
            view.setLayoutParams(layoutParams);
        }
    }

    public static void updateAllLayoutParams(Resources resources, Map<Integer, Integer> paramMap, View... views) {
        // The same map is applied to every view and null views are skipped. An exception on one
        // view leaves the later views unchanged.
        for (View view : views) {
            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams = applyLayoutParams(layoutParams, resources, paramMap);
                view.setLayoutParams(layoutParams);
            }
        }
    }
}
