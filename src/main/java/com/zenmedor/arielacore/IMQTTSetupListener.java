package com.zenmedor.arielacore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that receives the outcome of IArielaService.checkMQTTCredentials: true once a
 * connection to the broker with the given credentials succeeded, false otherwise. It may be called
 * on any thread.
 */
public interface IMQTTSetupListener extends IInterface {
    void onReceiveSetupInfo(boolean success) throws RemoteException;

    public static abstract class Stub extends Binder implements IMQTTSetupListener {
        private static final String DESCRIPTOR = "com.zenmedor.arielacore.IMQTTSetupListener";
        /**
         * Wire identity of the method; must be the same on both sides and between
         * IBinder.FIRST_CALL_TRANSACTION (1) and LAST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onReceiveSetupInfo = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub when the binder lives in this process, otherwise a Proxy around it. A
         * null binder gives null.
         */
        public static IMQTTSetupListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMQTTSetupListener) {
                return (IMQTTSetupListener) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onReceiveSetupInfo:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    this.onReceiveSetupInfo(_arg0);
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: answered with the descriptor, without an
                // interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMQTTSetupListener {
            private IBinder mRemote;
            /**
             * Process-wide fallback, set at most once through Stub.setDefaultImpl.
             */
            public static IMQTTSetupListener sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onReceiveSetupInfo(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_onReceiveSetupInfo, _data, _reply, 0);
                    if (!_status && IMQTTSetupListener.Stub.getDefaultImpl() != null) {
                        IMQTTSetupListener.Stub.getDefaultImpl().onReceiveSetupInfo(success);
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
         * Can be set only once per process; a second call throws. Null installs nothing.
         */
        public static boolean setDefaultImpl(IMQTTSetupListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IMQTTSetupListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation. asBinder() returns null, so it cannot be handed across processes.
     */
    class Default implements IMQTTSetupListener {

        @Override
        public void onReceiveSetupInfo(boolean success) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
