package com.calnefen.rydrawing.servlet;

import com.calnefen.rydrawing.base.ServletManager;

/**
 * Base of the servlets. appWorker hands answers to the registered observers: sendMessage on the
 * main thread (the observers touch views), notifyObservers on the calling thread.
 */
public abstract class BaseServlet implements IServlet {

    protected final ServletManager appWorker = ServletManager.getInstance();
}
