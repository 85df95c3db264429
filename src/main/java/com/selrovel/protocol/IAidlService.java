/*
 * Binder interface with two one-way calls, setNotifier and send. Stub is the receiving side: a
 * service extends it and onTransact unpacks each parcel and calls the matching method. Proxy is
 * the sending side: it writes the interface token and the argument into a parcel and transacts
 * without waiting for a reply.
 */
package com.selrovel.protocol;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LWPService: the app process registers its notifier and sends messages
 * (requests to the server, responses to server pushes) as BundleCodec bundles.
 */
public interface IAidlService extends IInterface {

    void setNotifier(NotifierService notifier) throws RemoteException;

    void send(Bundle message) throws RemoteException;

    abstract class Stub extends Binder implements IAidlService {

        private static final String DESCRIPTOR = "com.selrovel.protocol.IAidlService";
        /**
         * Transaction codes must match between Proxy and onTransact; they tell which method a
         * parcel carries.
         */
        static final int TRANSACTION_setNotifier = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAidlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the local Stub is returned directly so calls skip parceling;
            // otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAidlService) {
                return (IAidlService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setNotifier:
                    // Checks the token Proxy wrote with writeInterfaceToken, rejecting parcels
                    // meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    setNotifier(NotifierService.NotifierServiceStub.asInterface(data.readStrongBinder()));
                    return true;
                case TRANSACTION_send:
                    data.enforceInterface(DESCRIPTOR);
                    // The stub's class loader is passed so classes held in the bundle can be
                    // resolved when it is unparceled.
                    send(data.readBundle(getClass().getClassLoader()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IAidlService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setNotifier(NotifierService notifier) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null notifier is sent as a null binder.
                    data.writeStrongBinder(notifier == null ? null : notifier.asBinder());
                    // FLAG_ONEWAY returns without waiting for the other side, so no reply parcel
                    // is needed.
                    remote.transact(TRANSACTION_setNotifier, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void send(Bundle message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(message);
                    remote.transact(TRANSACTION_send, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
