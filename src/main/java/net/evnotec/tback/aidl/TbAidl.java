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
 * stub/proxy pattern like BindStateCallback. Both ends use the same descriptor and codes.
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
        static final int TRANSACTION_queryIndex = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_refresh = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setMode = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_putSetting = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getItems = IBinder.FIRST_CALL_TRANSACTION + 6;

        public TbAidlStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy; null for null. */
        public static TbAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof TbAidl) {
                return (TbAidl) iin;
            }
            return new TbAidlProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_queryIndex || code > TRANSACTION_getItems) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_queryIndex: {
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
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setMode:
                    setMode(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_putSetting: {
                    String appName = data.readString();
                    String packageId = data.readString();
                    boolean result = putSetting(appName, packageId, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_registerCallback:
                    registerCallback(BindStateCallback.BindStateStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                default: {
                    List<String> result = getItems();
                    reply.writeNoException();
                    reply.writeStringList(result);
                    break;
                }
            }
            return true;
        }

        private static class TbAidlProxy implements TbAidl {
            private final IBinder remote;

            TbAidlProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call and returns the reply, which the caller reads and recycles. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public int queryIndex(String text, int mode) throws RemoteException {
                Parcel data = request();
                data.writeString(text);
                data.writeInt(mode);
                Parcel reply = call(TRANSACTION_queryIndex, data);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public void refresh() throws RemoteException {
                call(TRANSACTION_refresh, request()).recycle();
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel reply = call(TRANSACTION_isRunning, request());
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void setMode(int mode) throws RemoteException {
                Parcel data = request();
                data.writeInt(mode);
                call(TRANSACTION_setMode, data).recycle();
            }

            @Override
            public boolean putSetting(String appName, String packageId, String extra) throws RemoteException {
                Parcel data = request();
                data.writeString(appName);
                data.writeString(packageId);
                data.writeString(extra);
                Parcel reply = call(TRANSACTION_putSetting, data);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void registerCallback(BindStateCallback callback) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public List<String> getItems() throws RemoteException {
                Parcel reply = call(TRANSACTION_getItems, request());
                List<String> result = reply.createStringArrayList();
                reply.recycle();
                return result;
            }
        }
    }
}
