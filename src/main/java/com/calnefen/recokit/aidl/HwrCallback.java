/*
 * Carries handwriting recognition outcomes across a binder through three void calls.
 * Stub.asInterface gives the caller either the local object or a Proxy. The Proxy packs the
 * descriptor token and any string argument into a Parcel and sends them under a transaction code.
 * Stub.onTransact checks the token, reads the argument back in the same order and calls the
 * matching abstract method. Both sides must agree on DESCRIPTOR and on the three codes, or calls
 * are rejected or reach the wrong method.
 */
package com.calnefen.recokit.aidl;

/**
 * Binder callback through which HwrService reports to its client (registered with
 * HwrManager.registerOnResultListener), written as the aidl compiler writes an interface: Stub is
 * the client side that receives the calls, Proxy the service side that makes them.
 */
public interface HwrCallback extends android.os.IInterface {
    /**
     * Default implementation for HwrCallback.
     */
    public static class Default implements HwrCallback {
        /**
         * Every method ignores the call, and asBinder gives null, so a Default has no binder that
         * could be handed to another process.
         */
        @Override
        public void onCreateEngineError(String msg) throws android.os.RemoteException {
        }

        @Override
        public void onReconResultGet(String result) throws android.os.RemoteException {
        }

        @Override
        public void onError() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * The engine could not be made; msg says why.
     */
    void onCreateEngineError(String msg) throws android.os.RemoteException;

    /**
     * The recognised text.
     */
    void onReconResultGet(String result) throws android.os.RemoteException;

    /**
     * The text could not be exported.
     */
    void onError() throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements HwrCallback {
        /**
         * Written as the interface token of every call and checked by enforceInterface, so a
         * different name on either side makes each call fail that check.
         */
        private static final String DESCRIPTOR = "com.calnefen.recokit.aidl.HwrCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
            // process returns it instead of null.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.calnefen.recokit.aidl.HwrCallback interface,
         * generating a proxy if needed.
         */
        public static HwrCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the Stub's own process this gives back the Stub itself, and calls then run as
            // plain Java calls with no Parcel; elsewhere it is null and a Proxy is built.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof HwrCallback))) {
                return ((HwrCallback) iin);
            }
            return new HwrCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int
                flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the binder's descriptor query with the interface name.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onCreateEngineError: {
                    // Reads the token the Proxy wrote with writeInterfaceToken and rejects the
                    // call if it differs from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    // Reads the one string in the order the Proxy wrote it; a null msg comes back
                    // as null.
                    _arg0 = data.readString();
                    this.onCreateEngineError(_arg0);
                    // Marks the reply as having no exception, which is what the Proxy's
                    // readException then finds.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onReconResultGet: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onReconResultGet(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(descriptor);
                    // onError carries no argument, so only the token is checked before the call.
                    this.onError();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements HwrCallback {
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
            public void onCreateEngineError(String msg) throws android.os.RemoteException {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    // Flags 0 make the call synchronous, so the service side waits until the
                    // client's handler has returned.
                    mRemote.transact(Stub.TRANSACTION_onCreateEngineError, _data, _reply, 0);
                    // Rethrows on this side an exception that the other side recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onReconResultGet(String result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    mRemote.transact(Stub.TRANSACTION_onReconResultGet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes follow the method order from FIRST_CALL_TRANSACTION, so onReconResultGet is
         * FIRST_CALL_TRANSACTION + 1; Proxy and Stub read the same constants, and both ends must
         * use the same numbering.
         */
        static final int TRANSACTION_onCreateEngineError = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onReconResultGet = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onError = (FIRST_CALL_TRANSACTION + 2);
    }
}
