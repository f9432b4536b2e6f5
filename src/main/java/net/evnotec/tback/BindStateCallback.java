/*
 * Defines a one-method Binder interface that reports a boolean connection state, possibly across
 * processes. A receiver subclasses BindStateStub and implements onBindStateChanged. A caller
 * converts an IBinder with asInterface and gets the stub itself when it lives in the same process,
 * or otherwise a BindStateProxy. The proxy writes the descriptor token and the flag as an int into
 * a parcel; the stub's onTransact verifies the token, reads the int back and calls
 * onBindStateChanged.
 */
package net.evnotec.tback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BindStateCallback extends IInterface {

    public abstract void onBindStateChanged(boolean connected)
            throws RemoteException;

    public static abstract class BindStateStub extends Binder implements
            BindStateCallback {
        /**
         * Both sides must use this exact string, because enforceInterface rejects a parcel whose
         * token differs.
         */
        private static final String DESCRIPTOR = "net.evnotec.tback.IBindStateChangeCallback";
        static final int TRANSACTION_onBindStateChanged = IBinder.FIRST_CALL_TRANSACTION;

        public BindStateStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. queryLocalInterface finds the stub when it lives in this
         * process, so calls then go straight to it without parceling.
         */
        public static BindStateCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof BindStateCallback))) {
                return ((BindStateCallback) iin);
            }
            return new BindStateProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION answers descriptor queries; any code not handled here falls
            // through to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBindStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected;
                    // Any nonzero int reads as true, which matches the proxy writing 1 or 0.
                    connected = (0 != data.readInt());
                    this.onBindStateChanged(connected);
                    // Pairs with readException in the proxy, which would rethrow an exception
                    // written in its place.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class BindStateProxy implements BindStateCallback {
            private IBinder remote;

            BindStateProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onBindStateChanged(boolean connected)
                    throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally even if
                // transact throws. Flags of 0 make the call wait for the reply.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((connected) ? (1) : (0));
                    remote.transact(TRANSACTION_onBindStateChanged, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
