/*
 * Defines the Binder contract by which the service pushes events to clients: the Stub a client
 * extends and the Proxy the service holds for a client in another process. A Proxy call writes the
 * interface token and arguments into a Parcel and sends them under a numeric transaction code. The
 * client's Stub.onTransact checks the token, dispatches on the code to its own method and writes a
 * no-exception header, plus any result, into the reply. Stub.asInterface decides which of the two
 * a caller gets, so in-process clients are called directly. A process-wide default implementation,
 * installed at most once, takes any call whose code the remote side did not handle, and Default
 * does nothing in every method.
 */
package com.zenmedor.arielacore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the service reports to a registered client (IArielaService
 * addListener / removeListener): connection changes, a fresh entity list, single entity updates
 * (the event text), a server switch and a changed Lovelace configuration. getID() names the client;
 * removeListener matches on it. Stub.onTransact and Stub.Proxy read and write the arguments by
 * position, so they change together.
 */
public interface IArielaServiceCallback extends IInterface {
    void onWebsocketConnected() throws RemoteException;

    void onWebsocketDisconnected() throws RemoteException;

    void onEntitiesAvailable() throws RemoteException;

    /**
     * @param json full text of the state_changed event message
     */
    void onEntityUpdated(String json) throws RemoteException;

    /**
     * The only method whose reply carries data besides the exception header.
     */
    String getID() throws RemoteException;

    void onSwitchServerEvent() throws RemoteException;

    void onLovelaceConfigurationChanged() throws RemoteException;

    public static abstract class Stub extends Binder implements IArielaServiceCallback {
        /**
         * Token written at the front of every request and checked by enforceInterface; a Proxy and
         * Stub built with different strings reject each other's calls, and queryLocalInterface
         * looks the local Stub up by it.
         */
        private static final String DESCRIPTOR = "com.zenmedor.arielacore.IArielaServiceCallback";
        /**
         * Wire identity of each method; must be the same on both sides, unique and between
         * IBinder.FIRST_CALL_TRANSACTION (1) and LAST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onWebsocketConnected = 1;
        static final int TRANSACTION_onWebsocketDisconnected = 2;
        static final int TRANSACTION_onEntitiesAvailable = 3;
        static final int TRANSACTION_onEntityUpdated = 4;
        static final int TRANSACTION_getID = 5;
        static final int TRANSACTION_onSwitchServerEvent = 6;
        /**
         * A new method takes the next free code; renumbering an existing one breaks calls between
         * sides that disagree on the numbers.
         */
        static final int TRANSACTION_onLovelaceConfigurationChanged = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // Stub itself; that is how asInterface recognizes an in-process binder.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub when the binder lives in this process, otherwise a Proxy around it. A
         * null binder gives null.
         */
        public static IArielaServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Gives the attached object only when the binder is local; for a remote binder it is
            // null and the instanceof check fails.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IArielaServiceCallback) {
                return (IArielaServiceCallback) iin;
            }
            // A new Proxy is made on every call, so two results for the same binder are distinct
            // wrapper objects.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so the client hands this to the service, which then
            // holds either this object or a proxy for it.
            return this;
        }

        /**
         * Runs in the client's process on a Binder thread when the service calls through its
         * Proxy.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case calls enforceInterface first, which throws a SecurityException when the
            // token at the front of data is not DESCRIPTOR, and only then reads arguments in the
            // order the Proxy wrote them.
            switch (code) {
                case TRANSACTION_onWebsocketConnected:
                    data.enforceInterface(DESCRIPTOR);
                    this.onWebsocketConnected();
                    // writeNoException puts the header that the Proxy's readException consumes; it
                    // must precede any result, as in the getID case.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onWebsocketDisconnected:
                    data.enforceInterface(DESCRIPTOR);
                    this.onWebsocketDisconnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onEntitiesAvailable:
                    data.enforceInterface(DESCRIPTOR);
                    this.onEntitiesAvailable();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onEntityUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    // Gives null when the Proxy wrote a null json.
                    String _arg0 = data.readString();
                    this.onEntityUpdated(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getID:
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getID();
                    reply.writeNoException();
                    // Reply layout for getID: the no-exception header, then the string;
                    // Proxy.getID reads them in that order.
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_onSwitchServerEvent:
                    data.enforceInterface(DESCRIPTOR);
                    this.onSwitchServerEvent();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLovelaceConfigurationChanged:
                    data.enforceInterface(DESCRIPTOR);
                    this.onLovelaceConfigurationChanged();
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: answered with the descriptor, without an
                // interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Binder.onTransact answers a few system codes and otherwise returns false;
                    // that false reaches the caller as the transact status that triggers the
                    // default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Marshaller used when the client lives in another process. Each call blocks until the
         * client has returned.
         */
        private static class Proxy implements IArielaServiceCallback {
            /**
             * The client's binder; every call on this Proxy is one transaction on it.
             */
            private IBinder mRemote;
            /**
             * Process-wide fallback, set at most once through Stub.setDefaultImpl.
             */
            public static IArielaServiceCallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, not the Proxy, so passing this callback on hands
                // over the client's binder itself.
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onWebsocketConnected() throws RemoteException {
                // Both parcels come from a pool and go back in the finally block, also when
                // transact throws, for example a DeadObjectException after the client's process
                // has died.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The token must precede any argument, because enforceInterface in onTransact
                    // reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call two-way: transact returns only after the client's
                    // onTransact has run and filled _reply.
                    boolean _status = this.mRemote.transact(TRANSACTION_onWebsocketConnected, _data, _reply, 0);
                    // False means the other side did not handle this code, for example a client
                    // built without this method; an installed default then handles the call in
                    // this process and the reply is not read.
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        IArielaServiceCallback.Stub.getDefaultImpl().onWebsocketConnected();
                        return;
                    }

                    // Rethrows here an exception the client recorded in the reply in place of the
                    // no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onWebsocketDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_onWebsocketDisconnected, _data, _reply, 0);
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        IArielaServiceCallback.Stub.getDefaultImpl().onWebsocketDisconnected();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEntitiesAvailable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_onEntitiesAvailable, _data, _reply, 0);
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        IArielaServiceCallback.Stub.getDefaultImpl().onEntitiesAvailable();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEntityUpdated(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null json is written as a null string and arrives as null at the client.
                    _data.writeString(json);
                    boolean _status = this.mRemote.transact(TRANSACTION_onEntityUpdated, _data, _reply, 0);
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        IArielaServiceCallback.Stub.getDefaultImpl().onEntityUpdated(json);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_getID, _data, _reply, 0);
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        // With the fallback, the ID comes from the default implementation in this
                        // process rather than from the client.
                        return IArielaServiceCallback.Stub.getDefaultImpl().getID();
                    }

                    _reply.readException();
                    // Read only after readException, matching the order in which the Stub writes
                    // the reply.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSwitchServerEvent() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_onSwitchServerEvent, _data, _reply, 0);
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        IArielaServiceCallback.Stub.getDefaultImpl().onSwitchServerEvent();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onLovelaceConfigurationChanged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_onLovelaceConfigurationChanged, _data, _reply, 0);
                    if (!_status && IArielaServiceCallback.Stub.getDefaultImpl() != null) {
                        IArielaServiceCallback.Stub.getDefaultImpl().onLovelaceConfigurationChanged();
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
        public static boolean setDefaultImpl(IArielaServiceCallback impl) {
            // This check comes first, so once a default is set even a null argument throws.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                // Kept on Proxy because only Proxy calls fall back to it; a local Stub returned by
                // asInterface is called directly and never consults it.
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                // False tells the caller nothing was installed, so a later call with a non-null
                // implementation still succeeds.
                return false;
            }
        }

        public static IArielaServiceCallback getDefaultImpl() {
            // Null until setDefaultImpl installs one; while null, a call the client does not
            // handle is not redirected.
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: calls do nothing and getID() returns null. asBinder() returns null,
     * so it cannot be handed across processes.
     */
    class Default implements IArielaServiceCallback {

        @Override
        public void onWebsocketConnected() throws RemoteException {

        }

        @Override
        public void onWebsocketDisconnected() throws RemoteException {

        }

        @Override
        public void onEntitiesAvailable() throws RemoteException {

        }

        @Override
        public void onEntityUpdated(String json) throws RemoteException {

        }

        @Override
        public String getID() throws RemoteException {
            // Null is the only ID this implementation gives; installed as the fallback, it is what
            // Proxy.getID returns for a client that does not handle that code.
            return null;
        }

        @Override
        public void onSwitchServerEvent() throws RemoteException {

        }

        @Override
        public void onLovelaceConfigurationChanged() throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
