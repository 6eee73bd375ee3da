/*
 * Callbacks a popup can invoke: onConfirm on confirmation and onDismiss when it closes.
 */
package com.calnefen.rydrawing.widget.connection;

/**
 * 提供弹框的回调方法
 */
public interface PopupAction {

    void onConfirm();

    /**
     * 弹框消失时的回调
     */
    void onDismiss();
}
