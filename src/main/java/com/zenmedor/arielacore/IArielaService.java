/*
 * Declares a Binder IPC contract of fourteen operations, covering add-ons, listeners, command
 * sending, MQTT credential checks and entity lookups, together with both ends of its marshalling.
 * A client turns an IBinder into an IArielaService with Stub.asInterface. It gets the service
 * object itself when the object lives in the same process, or a Proxy otherwise. Each Proxy method
 * writes the interface token and its arguments into a Parcel, transacts with a numeric code and
 * reads back the result, while Stub.onTransact reads the same fields in the same order, calls the
 * concrete implementation and writes the reply. A process-wide default implementation, set once
 * through setDefaultImpl, receives the call whenever a transaction reports it was not handled, and
 * Default supplies a do-nothing implementation.
 */
package com.zenmedor.arielacore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface IArielaService extends IInterface {
    boolean connectServer() throws RemoteException;

    /**
     * Crosses the Binder boundary as two ints, the flag as 1 or 0 followed by addon, and the
     * boolean result comes back as an int 1 or 0.
     */
    boolean enableServiceAddon(boolean enable, int addon) throws RemoteException;

    boolean enableServiceSubAddon(boolean enable, int addon, int subaddon) throws RemoteException;

    void addListener(IArielaServiceCallback callback)throws  RemoteException;

    void removeListener(IArielaServiceCallback callback)throws  RemoteException;

    /**
     * cmd travels as a string and callback as a strong binder reference, which is written as a
     * null binder when the caller passes null.
     */
    boolean send(String cmd, IResultRequestListener callback) throws RemoteException;

    boolean refreshEntities() throws RemoteException;

    int getAuthState() throws RemoteException;

    void stopService() throws RemoteException;

    /**
     * No result is written to the reply, so the call itself tells the caller nothing beyond
     * whether an exception was reported.
     */
    void checkMQTTCredentials(String address, String login, String password, IMQTTSetupListener listener) throws RemoteException;

    void switchServer() throws RemoteException;

    int getEntitiesCount() throws RemoteException;
    List<String> getEntitiesIds() throws RemoteException;

    /**
     * The reply carries a 1 or 0 presence flag before the Entity, so a null result crosses as a
     * lone 0 and comes back as null.
     */
    Entity getEntityById(String entityId) throws RemoteException;

    public static abstract class Stub extends Binder implements IArielaService {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface in
         * each method case of onTransact; most places spell it as a literal, and every copy must
         * stay identical or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.zenmedor.arielacore.IArielaService";
        /**
         * Transaction codes, one per method: the Proxy passes the code to transact and onTransact
         * switches on it, so each number must stay unique and equal on both sides, including where
         * literals 3 to 8 are written instead of these names.
         */
        static final int TRANSACTION_connectServer = 6;
        static final int TRANSACTION_enableServiceAddon = 4;
        static final int TRANSACTION_enableServiceSubAddon = 5;
        static final int TRANSACTION_refreshEntities = 7;
        static final int TRANSACTION_send = 3;
        static final int TRANSACTION_addListener = 1;
        static final int TRANSACTION_removeListener = 2;
        static final int TRANSACTION_getAuthState = 8;
        static final int TRANSACTION_stopService = 9;
        static final int TRANSACTION_checkMQTTCredentials = 10;
        static final int TRANSACTION_switchServer = 11;
        static final int TRANSACTION_getEntitiesCount = 12;
        static final int TRANSACTION_getEntitiesIds = 13;
        static final int TRANSACTION_getEntityById = 14;

        /**
         * Registers this object under the descriptor so that queryLocalInterface in asInterface
         * finds it when client and service share a process.
         */
        public Stub() {
            this.attachInterface(this, "com.zenmedor.arielacore.IArielaService");
        }

        /**
         * Returns null for a null binder; for a binder owned by this process, queryLocalInterface
         * yields the Stub itself and calls become direct method calls with no parceling, while any
         * other binder is wrapped in a new Proxy that marshals each call.
         */
        public static IArielaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // Matches only when the descriptor equals the one attached in the Stub
                // constructor; the instanceof check guards the cast.
                IInterface iin = obj.queryLocalInterface("com.zenmedor.arielacore.IArielaService");
                return (IArielaService) (iin != null && iin instanceof IArielaService ? (IArielaService) iin : new Stub.Proxy(obj));
            }
        }

        /**
         * Returns this because the Stub is itself the Binder that receives transactions.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the service side for each incoming transaction: a case checks the interface
         * token, reads arguments in exactly the order the matching Proxy method wrote them, calls
         * the implementation, then writes a no-exception header followed by any result; returning
         * true marks the code as handled, and unknown codes go to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_addListener:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    IArielaServiceCallback cb = IArielaServiceCallback.Stub.asInterface(data.readStrongBinder());
                    addListener(cb);
                    // The header must come before any result, because the Proxy's readException
                    // consumes it before reading results.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeListener:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    IArielaServiceCallback cb2 = IArielaServiceCallback.Stub.asInterface(data.readStrongBinder());
                    removeListener(cb2);
                    reply.writeNoException();
                    return true;
                    case 3 /*TRANSACTION_send*/:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    String _arg0 = data.readString();
                    IResultRequestListener _arg1 = IResultRequestListener.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.send(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans cross as ints: true becomes 1 and false 0, and the Proxy treats any
                    // nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_enableServiceAddon:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    // The flag is read first and the add-on id second, mirroring the Proxy; for
                    // enableServiceAddon(true, 7) the parcel holds 1 then 7, giving _arg01 true
                    // and _arg11 7.
                    boolean _arg01 = data.readInt() != 0;
                    int _arg11 = data.readInt();
                    boolean _result2 = this.enableServiceAddon(_arg01, _arg11);
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_enableServiceSubAddon:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    // Three ints are read in order: flag, add-on id, sub-add-on id; because all
                    // are ints, reading them in another order would pass wrong values without any
                    // error.
                    boolean _arg0x = data.readInt() != 0;
                    int _arg1x = data.readInt();
                    int _arg2 = data.readInt();
                    boolean _result3 = this.enableServiceSubAddon(_arg0x, _arg1x, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                case TRANSACTION_connectServer:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    boolean _result4 = this.connectServer();
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_refreshEntities:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    boolean _result5 = this.refreshEntities();
                    reply.writeNoException();
                    reply.writeInt(_result5 ? 1 : 0);
                    return true;
                    case TRANSACTION_getAuthState:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    int  _result7 = this.getAuthState();
                    reply.writeNoException();
                    // The state is passed through as a raw int with no mapping.
                    reply.writeInt(_result7);
                    return true;
                case TRANSACTION_stopService:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    this.stopService();
                    reply.writeNoException();
                    return true;
                    // Arguments are read in the Proxy's order of address, user, password and
                    // listener, and only the no-exception header is written back.
                    case TRANSACTION_checkMQTTCredentials:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");

                    String address = data.readString();
                    String username = data.readString();
                    String password = data.readString();
                    IMQTTSetupListener callback = IMQTTSetupListener.Stub.asInterface(data.readStrongBinder());

                    this.checkMQTTCredentials(address,username,password,callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_switchServer:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    this.switchServer();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getEntitiesCount:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    int cnt = this.getEntitiesCount();
                    reply.writeNoException();
                    reply.writeInt(cnt);
                    return true;
                case TRANSACTION_getEntitiesIds:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    List<String> ids = this.getEntitiesIds();
                    reply.writeNoException();
                    // writeStringList encodes the length first, so a null list arrives as null
                    // from createStringArrayList in the Proxy and an empty list as an empty one.
                    reply.writeStringList(ids);
                    return true;
                case TRANSACTION_getEntityById:
                    data.enforceInterface("com.zenmedor.arielacore.IArielaService");
                    Entity ent = this.getEntityById(data.readString());
                    reply.writeNoException();
                    // A leading 1 or 0 tells the Proxy whether an Entity follows; when the
                    // implementation returns null, only the 0 is written.
                    if (ent != null) {
                        reply.writeInt(1);
                        // The Entity's own writeToParcel lays out its fields, and Entity.CREATOR
                        // on the Proxy side must read them back in the same layout.
                        ent.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;

                // Answers this code with the descriptor string; unlike the method cases, it checks
                // no interface token and writes no exception header.
                case 1598968902:
                    reply.writeString("com.zenmedor.arielacore.IArielaService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation holding the remote binder that turns each interface call into
         * one transaction; every method obtains two pooled Parcels and recycles them in finally,
         * so they are returned even on an early return or an exception.
         */
        private static class Proxy implements IArielaService {
            private IBinder mRemote;
            /**
             * Shared by every Proxy in the process: when transact returns false and this is set,
             * the call is repeated on it instead of reading the reply.
             */
            public static IArielaService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same descriptor that the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return "com.zenmedor.arielacore.IArielaService";
            }

            public void addListener(IArielaServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    // A null callback is written as a null binder rather than dereferenced.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a two-way call, so it blocks until the service's
                    // onTransact has filled _reply.
                    boolean _status = this.mRemote.transact(TRANSACTION_addListener, _data, _reply, 0);
                    // transact returning false means the code was not handled; with a default
                    // implementation set, the call goes there, and finally still recycles both
                    // parcels.
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        IArielaService.Stub.getDefaultImpl().addListener(callback);
                        return;
                    }

                    // Rethrows on the client side any exception the service reported in the reply
                    // header; otherwise the method simply returns.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
            /**
             * Follows the same sequence as addListener, but under TRANSACTION_removeListener.
             */
            public void removeListener(IArielaServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_removeListener, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        IArielaService.Stub.getDefaultImpl().removeListener(callback);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean send(String cmd, IResultRequestListener callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    // The command string goes before the listener binder, the order in which the
                    // Stub reads them.
                    _data.writeString(cmd);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().send(cmd, callback);
                    }

                    _reply.readException();
                    // Any nonzero int counts as true; the Stub writes only 1 or 0.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean enableServiceAddon(boolean enable, int addonId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    _data.writeInt(enable ? 1 : 0);
                    _data.writeInt(addonId);
                    // Literal 4 equals TRANSACTION_enableServiceAddon and must change with it.
                    boolean _status = this.mRemote.transact(4, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().enableServiceAddon(enable, addonId);
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean enableServiceSubAddon(boolean enable, int addonId, int subaddonId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    _data.writeInt(enable ? 1 : 0);
                    _data.writeInt(addonId);
                    _data.writeInt(subaddonId);
                    // Literal 5 equals TRANSACTION_enableServiceSubAddon; the three ints above
                    // follow the Stub's read order.
                    boolean _status = this.mRemote.transact(5, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().enableServiceSubAddon(enable, addonId, subaddonId);
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean connectServer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    // Literal 6 equals TRANSACTION_connectServer; no arguments follow the
                    // interface token.
                    boolean _status = this.mRemote.transact(6, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().connectServer();
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public boolean refreshEntities() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    // Literal 7 equals TRANSACTION_refreshEntities.
                    boolean _status = this.mRemote.transact(7, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().refreshEntities();
                    }

                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public int getAuthState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    // Literal 8 equals TRANSACTION_getAuthState.
                    boolean _status = this.mRemote.transact(8, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().getAuthState();
                    }

                    _reply.readException();
                    // The int is returned exactly as the Stub wrote it.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void stopService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    // No result is read back, only the exception header.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_stopService, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        IArielaService.Stub.getDefaultImpl().stopService();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * The strings are written as address, user and password, followed by the listener
             * binder, matching the Stub's four reads.
             */
            public void checkMQTTCredentials(String address, String user, String password, IMQTTSetupListener resultListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    _data.writeString(address);
                    _data.writeString(user);
                    _data.writeString(password);
                    _data.writeStrongBinder(resultListener != null ? resultListener.asBinder() : null);
                    boolean _status = this.mRemote.transact(TRANSACTION_checkMQTTCredentials, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        IArielaService.Stub.getDefaultImpl().checkMQTTCredentials(address,user,password,resultListener);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void switchServer() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.zenmedor.arielacore.IArielaService");
                    boolean _status = this.mRemote.transact(TRANSACTION_switchServer, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        IArielaService.Stub.getDefaultImpl().switchServer();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public int getEntitiesCount() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getEntitiesCount, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().getEntitiesCount();
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public List<String> getEntitiesIds() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getEntitiesIds, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().getEntitiesIds();
                    }
                    _reply.readException();
                    // Builds a new list from the reply, or returns null when the service sent a
                    // null list.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Entity getEntityById(String entityId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(entityId);
                    boolean _status = mRemote.transact(TRANSACTION_getEntityById, _data, _reply, 0);
                    if (!_status && IArielaService.Stub.getDefaultImpl() != null) {
                        return IArielaService.Stub.getDefaultImpl().getEntityById(entityId);
                    }
                    _reply.readException();
                    // For a flag of 0 the result is null and CREATOR is never touched; otherwise
                    // CREATOR rebuilds the Entity from the rest of the reply.
                    return _reply.readInt() != 0 ? Entity.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
        /**
         * Stores the process-wide fallback once: setDefaultImpl(null) returns false and stores
         * nothing, the first non-null call stores the implementation and returns true, and any
         * later call throws IllegalStateException even with null, since the already-set check runs
         * first.
         */
        public static boolean setDefaultImpl(IArielaService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Read by every Proxy method after transact returns false; null means there is no
         * fallback.
         */
        public static IArielaService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

    }
    /**
     * Implementation in which every operation does nothing: boolean methods return false, the
     * count and auth state return 0, and the list, Entity and binder methods return null, so
     * callers must handle those values.
     */
    class Default implements IArielaService {

        @Override
        public void addListener( IArielaServiceCallback callback) throws RemoteException {

        }

        @Override
        public void removeListener( IArielaServiceCallback callback)throws RemoteException
        {

        }

        @Override
        public boolean enableServiceSubAddon(boolean isEnable, int addonId, int subandonId) throws RemoteException {
            return false;
        }

        @Override
        public boolean enableServiceAddon(boolean isEnable, int addonId) throws RemoteException {
            return false;
        }

        @Override
        public boolean refreshEntities() throws RemoteException {
            return false;
        }

        @Override
        public void stopService() throws RemoteException
        {

        }

        @Override
        public void checkMQTTCredentials(String address, String login, String password, IMQTTSetupListener resultListener) throws RemoteException {

        }

        @Override
        public void switchServer() throws RemoteException {

        }

        @Override
        public int getEntitiesCount() throws RemoteException {
            return 0;
        }
        @Override
        public List<String> getEntitiesIds() throws RemoteException {
            return null;
        }
        @Override
        public Entity getEntityById(String entityId) throws RemoteException {
            return null;
        }

        @Override
        public boolean send(String str, IResultRequestListener listener) throws RemoteException
        {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getAuthState() throws RemoteException {
            return 0;
        }

        @Override
        public boolean connectServer() throws RemoteException {
            return false;
        }
    }
}
