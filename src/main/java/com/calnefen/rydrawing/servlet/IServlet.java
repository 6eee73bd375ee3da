package com.calnefen.rydrawing.servlet;

/**
 * A handler on the servlet bus: request sends the bridge's request, receive takes its answer.
 */
public interface IServlet {

    void request(DataBridge bridge);

    void receive(DataBridge bridge);
}
