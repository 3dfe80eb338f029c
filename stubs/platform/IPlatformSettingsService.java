// Stand-in for the vendor platform settings service's binder interface (device serial, audio output).
package platform;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlatformSettingsService extends IInterface {
  String getSerial() throws RemoteException;

  String getDigitalOutputMode() throws RemoteException;

  abstract class Stub extends Binder implements IPlatformSettingsService {
    private static final String DESCRIPTOR = "platform.IPlatformSettingsService";
    private static final int GET_SERIAL = IBinder.FIRST_CALL_TRANSACTION;
    private static final int GET_DIGITAL_OUTPUT_MODE = IBinder.FIRST_CALL_TRANSACTION + 1;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPlatformSettingsService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IPlatformSettingsService) {
        return (IPlatformSettingsService) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code != GET_SERIAL && code != GET_DIGITAL_OUTPUT_MODE) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      String value = code == GET_SERIAL ? getSerial() : getDigitalOutputMode();
      reply.writeNoException();
      reply.writeString(value);
      return true;
    }

    private static final class Proxy implements IPlatformSettingsService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public String getSerial() throws RemoteException {
        return call(GET_SERIAL);
      }

      @Override
      public String getDigitalOutputMode() throws RemoteException {
        return call(GET_DIGITAL_OUTPUT_MODE);
      }

      private String call(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(code, data, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
