/*
 * Defines the binder contract for reaching the remote SDK service, with both ends of it. Stub
 * decodes incoming transactions and dispatches them to register and send, while Proxy packs the
 * same calls into Parcels and transacts them on a remote binder. asInterface chooses the end: a
 * binder whose Stub lives in this process is returned as is, and any other is wrapped in a Proxy.
 * Both ends must agree on DESCRIPTOR and the transaction codes. register carries a callback
 * binder, which the service calls back through RemoteStub.
 */
package app.ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the remote app's SDK service: register this client's callback under its
 * id, and send it a JSON message. Written in the shape that the aidl tool generates, because the
 * service lives in another process.
 */
public interface RemoteService extends IInterface {
    void register(String fromId, RemoteStub callback) throws RemoteException;

    void send(String json) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        private static final String DESCRIPTOR = "app.ipc.aidl.RemoteService";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact must use the same
         * numbering, or a call lands on the wrong method.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface finds the object attached in the constructor only when the binder
         * belongs to this process, so a binder reached through transact alone gets a Proxy.
         */
        public static RemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RemoteService) {
                return (RemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_register:
                    // enforceInterface checks the token that Proxy wrote with writeInterfaceToken.
                    // The fields must then be read in the order they were written: fromId first,
                    // then the binder.
                    data.enforceInterface(DESCRIPTOR);
                    String fromId = data.readString();
                    // A null binder, which Proxy writes for a null callback, turns into a null
                    // callback here.
                    this.register(fromId, RemoteStub.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_send:
                    data.enforceInterface(DESCRIPTOR);
                    this.send(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void register(String fromId, RemoteStub callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(fromId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make the call synchronous: transact blocks until onTransact on the
                    // other side has returned.
                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    // Rethrows here any exception that the other side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void send(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    mRemote.transact(TRANSACTION_send, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
