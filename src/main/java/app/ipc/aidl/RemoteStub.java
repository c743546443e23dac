/*
 * Defines the channel through which the SDK service hands the client a JSON message, mirroring
 * RemoteService with a single onMessage call. CallbackStub is the object the client registers, and
 * its onTransact unpacks the string and calls onMessage. Proxy is what the service side holds when
 * the callback binder comes from another process. asInterface returns the local object when it
 * finds one and otherwise wraps the binder in a Proxy.
 */
package app.ipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface through which the remote SDK service sends this client a JSON message.
 * Written in the shape that the aidl tool generates, because the service lives in another process.
 */
public interface RemoteStub extends IInterface {
    void onMessage(String json) throws RemoteException;

    abstract class CallbackStub extends Binder implements RemoteStub {
        private static final String DESCRIPTOR = "app.ipc.aidl.RemoteStub";
        /**
         * Must match the code in onTransact; it is the only call on this interface.
         */
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION;

        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RemoteStub asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RemoteStub) {
                return (RemoteStub) iin;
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
                case TRANSACTION_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The string arrives exactly as Proxy wrote it, including null.
                    this.onMessage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements RemoteStub {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessage(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(json);
                    // The call is synchronous, so the service waits until the client's onMessage
                    // has returned.
                    mRemote.transact(TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
