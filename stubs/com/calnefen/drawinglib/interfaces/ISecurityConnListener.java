/*
 * Stand-in of the writing board's BLE SDK (com.calnefen.drawinglib), which no registry serves: not the
 * real SDK, no radio. Only the members the app calls. See RyDrawingManager.
 */
package com.calnefen.drawinglib.interfaces;

/** Replies to the security requests: priority 10000 = the board answered; result 0 = OK. */
public interface ISecurityConnListener {
    void onAcknowledgeModifyPwdResponse(int priority, int result);

    void onRequestBindDeviceResponse(int priority, int result);

    void onRequestBindPwdResponse(int priority, int result);

    void onRequestBindUidResponse(int priority, int result);

    void onRequestModifyPwdResponse(int priority, int result);

    void onRequestSecurityStateResponse(int priority, int result);

    void onRequestSetNicknameResponse(int priority, int result);

    void onRequestTimeoutDisconnectResponse(int priority, int result);

    void onRequestUnbindDeviceResponse(int priority, int result);

    void onRequestVerifyPwdResponse(int priority, int result);

    void onRequestVerifyUidResponse(int priority, int result);
}
