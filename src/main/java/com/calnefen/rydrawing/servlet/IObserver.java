package com.calnefen.rydrawing.servlet;

/**
 * Receives the answers that servlets deliver under its action code.
 */
public interface IObserver {

    void update(DataBridge dataBridge);

    int getActionCode();
}
