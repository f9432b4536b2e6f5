/*
 * Defines the calls that an input-method client makes across a process boundary, and the
 * server-side stub that unpacks them. The stub checks the interface token and reads each call's
 * arguments from the Parcel in a fixed order. It then calls the matching method of the
 * implementing subclass and writes "no exception" followed by any result. Client and stub must
 * agree exactly on the codes and on the argument order.
 */
package net.evnotec.tback.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import net.evnotec.tback.BindStateCallback;

import java.util.List;

/**
 * Binder interface that an input method binds to through TbServer, written in the AIDL
 * stub pattern like BindStateCallback; the client writes the same descriptor and codes.
 */
public interface TbAidl extends IInterface {

    int queryIndex(String text, int mode) throws RemoteException;

    void refresh() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void setMode(int mode) throws RemoteException;

    boolean putSetting(String appName, String packageId, String extra) throws RemoteException;

    void registerCallback(BindStateCallback callback) throws RemoteException;

    List<String> getItems() throws RemoteException;

    abstract class TbAidlStub extends Binder implements TbAidl {
        private static final String DESCRIPTOR = "net.evnotec.tback.aidl.TbAidl";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in this order. Inserting or
         * reordering one shifts all later codes, so callers using the present numbers would hit
         * the wrong method.
         */
        static final int TRANSACTION_queryIndex = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_refresh = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setMode = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_putSetting = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getItems = IBinder.FIRST_CALL_TRANSACTION + 6;

        public TbAidlStub() {
            // Registering under DESCRIPTOR makes queryLocalInterface with that descriptor return
            // this object.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lets a caller ask which interface this binder implements; it
            // is answered before the range check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range from queryIndex to getItems go to Binder, which handles its
            // own system codes and returns false for unknown ones.
            if (code < TRANSACTION_queryIndex || code > TRANSACTION_getItems) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the caller wrote a different interface token, so every
            // call must start with the descriptor.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_queryIndex: {
                    // Arguments are read in the order the client wrote them: text first, then
                    // mode.
                    String text = data.readString();
                    int result = queryIndex(text, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_refresh:
                    refresh();
                    reply.writeNoException();
                    break;
                case TRANSACTION_isRunning: {
                    boolean result = isRunning();
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setMode:
                    setMode(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_putSetting: {
                    // Three strings are read in order: app name, package id, extra.
                    String appName = data.readString();
                    String packageId = data.readString();
                    boolean result = putSetting(appName, packageId, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_registerCallback:
                    // The client sends a binder rather than data, so registerCallback receives an
                    // object it can call back later.
                    registerCallback(BindStateCallback.BindStateStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                default: {
                    // After the range check, only TRANSACTION_getItems can reach this branch.
                    List<String> result = getItems();
                    reply.writeNoException();
                    reply.writeStringList(result);
                    break;
                }
            }
            // Returning true tells Binder the call was handled and the reply is filled.
            return true;
        }
    }
}
