package com.calnefen.rydrawing.base;

import android.content.Context;

import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;
import com.calnefen.rydrawing.servlet.IServlet;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The request bus. A request (DataBridge) goes to one servlet, made once per class: dispatch calls
 * its request on the calling thread, sendRequestAsync on the bus's executor. The servlet's answer
 * reaches every registered observer whose action code matches: sendMessage delivers on the main
 * thread, notifyObservers on the calling thread.
 */
public final class ServletManager {

    private static final ServletManager INSTANCE = new ServletManager();

    private final ConcurrentHashMap<Class<? extends IServlet>, IServlet> servlets = new ConcurrentHashMap<>();

    private final List<IObserver> observers = new CopyOnWriteArrayList<>();

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private ServletManager() {
    }

    public static ServletManager getInstance() {
        return INSTANCE;
    }

    /**
     * The application context.
     */
    public Context getContext() {
        return AppGlobals.getApplication();
    }

    /**
     * Runs the app's background work (at least two threads).
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    public void dispatch(Class<? extends IServlet> servletClass, DataBridge bridge) {
        servletOf(servletClass).request(bridge);
    }

    public void sendRequestAsync(Class<? extends IServlet> servletClass, DataBridge bridge) {
        IServlet servlet = servletOf(servletClass);
        executor.execute(() -> servlet.request(bridge));
    }

    public void registerObserver(IObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(IObserver observer) {
        observers.remove(observer);
    }

    /**
     * Delivers the answer to the observers of the action on the main thread.
     */
    public void sendMessage(int action, DataBridge bridge) {
        DrawingApplication.mainHandler.post(() -> notifyObservers(action, bridge));
    }

    /**
     * Delivers the answer to the observers of the action on the calling thread.
     */
    public void notifyObservers(int action, DataBridge bridge) {
        for (IObserver observer : observers) {
            if (observer.getActionCode() == action) {
                observer.update(bridge);
            }
        }
    }

    private IServlet servletOf(Class<? extends IServlet> servletClass) {
        return servlets.computeIfAbsent(servletClass, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c.getName(), e);
            }
        });
    }
}
