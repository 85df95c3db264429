/*
 * Defines a Binder interface with one call, onReceive, that carries a message string and an
 * optional Bundle across processes. NotifierServiceStub is the receiving side. Its asInterface
 * returns the local object when the binder lives in the same process, and otherwise wraps the
 * binder in NotifierServiceProxy. The proxy writes the interface token, the string, a presence
 * flag and the Bundle in that order. onTransact reads them back in the same order before calling
 * onReceive.
 */
package com.selrovel.protocol;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotifierService extends IInterface {
    void onReceive(String message, Bundle data) throws RemoteException;


    public static abstract class NotifierServiceStub extends Binder implements NotifierService {

        private static final String DESCRIPTOR =
                "com.selrovel.protocol.INotifierService";
        /**
         * The only custom transaction code; the stub and the proxy must agree on it.
         */
        static final int TRANSACTION_onReceive = (IBinder.FIRST_CALL_TRANSACTION);

        public NotifierServiceStub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder.
         */
        public static NotifierService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof NotifierService))) {
                return (NotifierService)iin;
            }
            return new NotifierServiceProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onReceive: {
                    // Throws SecurityException when the incoming token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _arg1 = null;
                    // A 0 flag means the sender passed a null Bundle.
                    if (0 != data.readInt()) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    }
                    // Nothing is written to reply, matching the one-way call made by the proxy.
                    this.onReceive(_arg0, _arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class NotifierServiceProxy
                implements NotifierService {
            private IBinder remote;

            NotifierServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onReceive(String message, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY the call returns without waiting for the receiver, so no
                    // reply parcel is passed.
                    remote.transact(TRANSACTION_onReceive, _data, null, IBinder.FLAG_ONEWAY);
                } finally{
                    // The parcel is recycled even when transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
