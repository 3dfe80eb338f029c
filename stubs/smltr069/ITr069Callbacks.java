// Stand-in for the Sml TR-069 service's one-way callback interface (vendor AIDL, served nowhere).
package smltr069;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITr069Callbacks extends IInterface {
    void onParameterSet(String path, boolean valid) throws RemoteException;

    void onParameterUpdateRequested(String path) throws RemoteException;

    void onCallbacksRegistered(int cookie) throws RemoteException;

    void onParameterValueReceived(ParameterInfo info) throws RemoteException;

    void onParameterValueRead(ParameterInfo info) throws RemoteException;

    abstract class Stub extends Binder implements ITr069Callbacks {
        private static final String DESCRIPTOR = "smltr069.ITr069Callbacks";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITr069Callbacks asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITr069Callbacks ? (ITr069Callbacks) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 4) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    onParameterSet(data.readString(), data.readInt() != 0);
                    break;
                case 1:
                    onParameterUpdateRequested(data.readString());
                    break;
                case 2:
                    onCallbacksRegistered(data.readInt());
                    break;
                case 3:
                    onParameterValueReceived(ParameterInfo.read(data));
                    break;
                default:
                    onParameterValueRead(ParameterInfo.read(data));
            }
            return true;
        }

        private static final class Proxy implements ITr069Callbacks {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int index, Parcel data) throws RemoteException {
                try {
                    remote.transact(FIRST_CALL_TRANSACTION + index, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onParameterSet(String path, boolean valid) throws RemoteException {
                Parcel data = request();
                data.writeString(path);
                data.writeInt(valid ? 1 : 0);
                send(0, data);
            }

            @Override
            public void onParameterUpdateRequested(String path) throws RemoteException {
                Parcel data = request();
                data.writeString(path);
                send(1, data);
            }

            @Override
            public void onCallbacksRegistered(int cookie) throws RemoteException {
                Parcel data = request();
                data.writeInt(cookie);
                send(2, data);
            }

            @Override
            public void onParameterValueReceived(ParameterInfo info) throws RemoteException {
                Parcel data = request();
                ParameterInfo.write(data, info);
                send(3, data);
            }

            @Override
            public void onParameterValueRead(ParameterInfo info) throws RemoteException {
                Parcel data = request();
                ParameterInfo.write(data, info);
                send(4, data);
            }
        }
    }
}
