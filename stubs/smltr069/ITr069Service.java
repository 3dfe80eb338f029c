// Stand-in for the Sml TR-069 client service's Binder interface (vendor AIDL, served nowhere).
package smltr069;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ITr069Service extends IInterface {
    void registerCallbacks(ITr069Callbacks callbacks) throws RemoteException;

    void subscribe(int cookie, List<String> paths) throws RemoteException;

    void requestParameter(int cookie, String path) throws RemoteException;

    void setParameter(int cookie, ParameterInfo info) throws RemoteException;

    abstract class Stub extends Binder implements ITr069Service {
        private static final String DESCRIPTOR = "smltr069.ITr069Service";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITr069Service asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITr069Service ? (ITr069Service) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    registerCallbacks(ITr069Callbacks.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 1:
                    subscribe(data.readInt(), data.createStringArrayList());
                    break;
                case 2:
                    requestParameter(data.readInt(), data.readString());
                    break;
                default:
                    setParameter(data.readInt(), ParameterInfo.read(data));
            }
            reply.writeNoException();
            return true;
        }

        private static final class Proxy implements ITr069Service {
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

            private void call(int index, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallbacks(ITr069Callbacks callbacks) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(callbacks == null ? null : callbacks.asBinder());
                call(0, data);
            }

            @Override
            public void subscribe(int cookie, List<String> paths) throws RemoteException {
                Parcel data = request();
                data.writeInt(cookie);
                data.writeStringList(paths);
                call(1, data);
            }

            @Override
            public void requestParameter(int cookie, String path) throws RemoteException {
                Parcel data = request();
                data.writeInt(cookie);
                data.writeString(path);
                call(2, data);
            }

            @Override
            public void setParameter(int cookie, ParameterInfo info) throws RemoteException {
                Parcel data = request();
                data.writeInt(cookie);
                ParameterInfo.write(data, info);
                call(3, data);
            }
        }
    }
}
