package com.zenmedor.arielacore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that receives the reply to one request sent through IArielaService.send. The
 * service calls it once, with the full reply text as bytes (gzip, from Utils.compress) and a flag
 * the receiver passes on to Utils.getDecompressedText. Stub.onTransact and Stub.Proxy read and
 * write the arguments by position, so they change together.
 */
public interface IResultRequestListener extends IInterface {
    void onRequestResult(boolean success, byte[] result, boolean compressed) throws RemoteException;

    public static abstract class Stub extends Binder implements IResultRequestListener {
        private static final String DESCRIPTOR = "com.zenmedor.arielacore.IResultRequestListener";
        /**
         * Wire identity of the method; must be the same on both sides and between
         * IBinder.FIRST_CALL_TRANSACTION (1) and LAST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onRequestResult = 1;

        /**
         * Attaching itself under the descriptor lets asInterface find this object when the
         * service runs in the same process, so calls skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub when the binder lives in this process, otherwise a Proxy around it. A
         * null binder gives null.
         */
        public static IResultRequestListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IResultRequestListener) {
                return (IResultRequestListener) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order Proxy.onRequestResult wrote them: success as an int,
         * the bytes (null stays null), compressed as an int.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onRequestResult:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    byte[] _arg1 = data.createByteArray();
                    boolean _arg2 = data.readInt() != 0;
                    this.onRequestResult(_arg0, _arg1, _arg2);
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

        /**
         * Marshaller used when the listener lives in another process. The call blocks until the
         * listener has returned.
         */
        private static class Proxy implements IResultRequestListener {
            private IBinder mRemote;
            /**
             * Process-wide fallback, set at most once through Stub.setDefaultImpl.
             */
            public static IResultRequestListener sDefaultImpl;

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
            public void onRequestResult(boolean success, byte[] result, boolean compressed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    _data.writeByteArray(result);
                    _data.writeInt(compressed ? 1 : 0);
                    boolean _status = this.mRemote.transact(TRANSACTION_onRequestResult, _data, _reply, 0);
                    if (!_status && IResultRequestListener.Stub.getDefaultImpl() != null) {
                        IResultRequestListener.Stub.getDefaultImpl().onRequestResult(success, result, compressed);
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
        public static boolean setDefaultImpl(IResultRequestListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IResultRequestListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation. asBinder() returns null, so it cannot be handed across processes.
     */
    class Default implements IResultRequestListener {

        @Override
        public void onRequestResult(boolean success, byte[] result, boolean compressed) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
