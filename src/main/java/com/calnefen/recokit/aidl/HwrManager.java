/*
 * Defines the binder contract for the handwriting recognition service, together with both of its
 * ends. A client gets an HwrManager from asInterface: in the same process that is the service's
 * Stub itself, otherwise a Proxy. The Proxy writes the interface token and the arguments into a
 * Parcel, calls transact synchronously and rethrows any exception found in the reply. On the
 * service side, onTransact checks the token, reads the arguments in the order the Proxy wrote them
 * and calls the matching method. The two ends agree only through DESCRIPTOR, the transaction codes
 * and the argument order, so any change to these must be made on both sides.
 */
package com.calnefen.recokit.aidl;

import java.util.List;

/**
 * Ten remote operations, each of which may throw RemoteException when the binder call fails.
 */
public interface HwrManager extends android.os.IInterface {
    /**
     * Default implementation for IHWRManager.
     */
    public static class Default implements HwrManager {
        @Override
        public void convert() throws android.os.RemoteException {
        }

        @Override
        public void convertWaitForIdle() throws android.os.RemoteException {
        }

        @Override
        public void clear() throws android.os.RemoteException {
        }

        @Override
        public void setRecoLanguage(String lan) throws android.os.RemoteException {
        }

        @Override
        public void addDrawingPath(DrawingPath path) throws android.os.RemoteException {
        }

        @Override
        public void addDrawingPathList(List<DrawingPath> drawingPaths) throws android.os.RemoteException {
        }

        @Override
        public void addLargePaths(List<DrawingPath> paths, boolean isLast) throws android.os.RemoteException {
        }

        @Override
        public void registerOnResultListener(HwrCallback listener) throws android.os.RemoteException {
        }

        @Override
        public void cancel() throws android.os.RemoteException {
        }

        @Override
        public void release() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    void convert() throws android.os.RemoteException;

    void convertWaitForIdle() throws android.os.RemoteException;

    void clear() throws android.os.RemoteException;

    void setRecoLanguage(String lan) throws android.os.RemoteException;

    void addDrawingPath(DrawingPath path) throws android.os.RemoteException;

    void addDrawingPathList(List<DrawingPath> drawingPaths) throws android.os.RemoteException;

    /**
     * Paths may arrive over several calls. In HwrService, a call with isLast false only collects
     * them, and the call with isLast true hands everything collected to the engine.
     */
    void addLargePaths(List<DrawingPath> paths, boolean isLast) throws android.os.RemoteException;

    /**
     * HwrService keeps the listener and calls the engine's recognizeImage at this point, so
     * results and errors go to the listener registered last.
     */
    void registerOnResultListener(HwrCallback listener) throws
            android.os.RemoteException;

    void cancel() throws android.os.RemoteException;

    void release() throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements
            HwrManager {
        /**
         * Interface token written by every Proxy call and checked by every call case in
         * onTransact. Client and service must use the same string, which does not have to equal
         * the Java type name.
         */
        private static final String DESCRIPTOR = "com.calnefen.recokit.aidl.IHWRManager";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.calnefen.recokit.aidl.IHWRManager interface,
         * generating a proxy if needed.
         */
        public static HwrManager asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a Proxy.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when obj is a local Binder attached with this DESCRIPTOR. For a remote
            // binder it is null and a Proxy is built instead.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof HwrManager))) {
                return ((HwrManager) iin);
            }
            return new HwrManager.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Returns the default implementation for this interface, or null if one was
         * not set.
         */
        public static HwrManager getDefaultImpl() {
            // Returns the fallback stored on Proxy. Proxy methods use it only when transact
            // returns false.
            return HwrManager.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Sets the default implementation for an interface.
         */
        public static boolean setDefaultImpl(HwrManager impl) {
            // Once a fallback is set, any further call throws IllegalStateException, even with
            // null. Before that, passing null leaves it unset and returns false.
            if (HwrManager.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                HwrManager.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int
                flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Dispatches on the transaction code. Each call case checks the token first, so a
            // parcel written for another interface makes enforceInterface throw SecurityException
            // before any argument is read.
            switch (code) {
                // Lets a caller ask which interface this binder implements; no token is checked
                // for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_convert: {
                    data.enforceInterface(descriptor);
                    this.convert();
                    // writeNoException marks the reply as successful, so the Proxy's readException
                    // returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_convertWaitForIdle: {
                    data.enforceInterface(descriptor);
                    this.convertWaitForIdle();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(descriptor);
                    this.clear();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRecoLanguage: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.setRecoLanguage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addDrawingPath: {
                    data.enforceInterface(descriptor);
                    com.calnefen.recokit.aidl.DrawingPath _arg0;
                    // A leading int of 0 means the caller passed null, and any other value means a
                    // DrawingPath follows, matching the 1 or 0 the Proxy writes.
                    if ((0 != data.readInt())) {
                        _arg0 = DrawingPath.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.addDrawingPath(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addDrawingPathList: {
                    data.enforceInterface(descriptor);
                    java.util.List<com.calnefen.recokit.aidl.DrawingPath> _arg0;
                    // The list is rebuilt as an ArrayList with DrawingPath.CREATOR, or is null if
                    // the client wrote a null list.
                    _arg0 = data.createTypedArrayList(com.calnefen.recokit.aidl.DrawingPath.CREATOR);
                    this.addDrawingPathList(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addLargePaths: {
                    data.enforceInterface(descriptor);
                    java.util.List<com.calnefen.recokit.aidl.DrawingPath> _arg0;
                    _arg0 = data.createTypedArrayList(com.calnefen.recokit.aidl.DrawingPath.CREATOR);
                    boolean _arg1;
                    // The list is read before the boolean because the Proxy writes it first. The
                    // flag travels as an int, and any non-zero value means true.
                    _arg1 = (0 != data.readInt());
                    this.addLargePaths(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerOnResultListener: {
                    data.enforceInterface(descriptor);
                    HwrCallback _arg0;
                    // The listener arrives as a binder and is wrapped by
                    // HwrCallback.Stub.asInterface, so calls made on it travel back to the client.
                    _arg0 = HwrCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerOnResultListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(descriptor);
                    this.cancel();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(descriptor);
                    this.release();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles the system's own
                    // transactions and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements HwrManager {
            /**
             * Read through getDefaultImpl and set at most once by setDefaultImpl.
             */
            public static HwrManager sDefaultImpl;
            /**
             * Binder of the remote service; asBinder returns it, so the proxy can be passed on or
             * compared.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void convert() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_convert, _data, _reply, 0);
                    // transact returns false when the remote side does not handle the code. Only
                    // then, and only if a default is set, the call goes to the default and the
                    // reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().convert();
                        return;
                    }
                    // Rethrows an exception written by the service side; after writeNoException it
                    // returns normally.
                    _reply.readException();
                } finally {
                    // Pooled Parcels must be recycled exactly once, and finally covers the normal,
                    // fallback and exception paths.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void convertWaitForIdle() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_convertWaitForIdle, _data,
                            _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().convertWaitForIdle();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clear() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().clear();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRecoLanguage(String lan) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes right after the token, where onTransact reads it.
                    _data.writeString(lan);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setRecoLanguage, _data,
                            _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setRecoLanguage(lan);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addDrawingPath(DrawingPath drawingPath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag goes before the object so the Stub can pass null through.
                    // writeToParcel with flags 0 writes every field.
                    if ((drawingPath != null)) {
                        _data.writeInt(1);
                        drawingPath.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_addDrawingPath, _data,
                            _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().addDrawingPath(drawingPath);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addDrawingPathList(List<DrawingPath> drawingPaths) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the count and then each path through writeToParcel; a
                    // null list travels as null.
                    _data.writeTypedList(drawingPaths);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_addDrawingPathList, _data,
                            _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().addDrawingPathList(drawingPaths);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addLargePaths(List<DrawingPath> drawingPaths, boolean isLast) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(drawingPaths);
                    // Written after the list to match the read order in onTransact.
                    _data.writeInt(((isLast) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_addLargePaths, _data,
                            _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().addLargePaths(drawingPaths, isLast);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerOnResultListener(HwrCallback listener) throws
                    android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder, or null when there is no listener; the service
                    // receives a proxy to it.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerOnResultListener,
                            _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerOnResultListener(listener);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().cancel();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void release() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().release();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * These codes identify each call on the wire as offsets from FIRST_CALL_TRANSACTION. Both
         * ends must be built with the same numbers, so reordering or inserting here changes which
         * method a peer's code reaches.
         */
        static final int TRANSACTION_convert = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_convertWaitForIdle = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addDrawingPathList = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addDrawingPath = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_addLargePaths = (FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerOnResultListener = (FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_cancel = (FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setRecoLanguage = (FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_clear = (FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_release = (FIRST_CALL_TRANSACTION + 9);
    }
}
