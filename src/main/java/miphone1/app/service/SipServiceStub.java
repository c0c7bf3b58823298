/*
 * Receiving side of ISipService over Binder. Subclasses implement the interface methods.
 * onTransact maps each transaction code to one method: it checks the interface token, reads the
 * arguments in a fixed order, calls the method, then writes the no-exception header and any
 * result. asInterface hands a caller in the same process the object itself; a caller in another
 * process gets a SipServiceProxy around the binder. Both sides must agree on the descriptor
 * string, the codes and the order of arguments.
 */
package miphone1.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements ISipService {
    
    public SipServiceStub() {
        // Registering this object under the descriptor lets queryLocalInterface in the same
        // process return it.
        attachInterface(this, "miphone1.app.service.ISipService");
    }

    public static ISipService asInterface(IBinder obj) {
        // A null binder yields null, not a proxy.
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("miphone1.app.service.ISipService");
        // In the same process the stub itself is returned, so calls are direct Java calls with no
        // parcels.
        if (iin != null && iin instanceof ISipService)
          return (ISipService)iin;
        // A new proxy is made on every call that finds no local object.
        return new SipServiceProxy(obj);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
          // Answered with the descriptor, without checking the interface token.
          case INTERFACE_TRANSACTION: {
            reply.writeString("miphone1.app.service.ISipService");
            return true;
          }
          case TRANSACTION_register: {
            // enforceInterface throws SecurityException when the token at the start of the parcel
            // is not this descriptor.
            data.enforceInterface("miphone1.app.service.ISipService");
            // Java evaluates arguments left to right, so these reads take username, password,
            // domain, the port int, protocol, displayName, then two ints turned into booleans (2
            // gives true, 0 gives false).
            register(data.readString(), data.readString(),
                data.readString(), data.readInt(), data.readString(),
                data.readString(), (0 != data.readInt()),
                (0 != data.readInt()));
            // The exception header goes before any result, because parcel readers check the header
            // first.
            reply.writeNoException();
            return true;
          }
          case TRANSACTION_stop: {
            data.enforceInterface("miphone1.app.service.ISipService");
            stop();
            reply.writeNoException();
            return true;
          }

          case TRANSACTION_getVersion: {
              data.enforceInterface("miphone1.app.service.ISipService");
              int result = getVersion();
              reply.writeNoException();
              reply.writeInt(result);
              return true;
          }

          case TRANSACTION_createAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // Reads the name, then an int that is true when nonzero. The account int comes back
              // after the header.
              int result = createAccount(data.readString(), (0 != data.readInt()));
              reply.writeNoException();
              reply.writeInt(result);
              return true;
          }
          
          case TRANSACTION_setNetworkState: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setNetworkState(data.readInt());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_setAccountFlag: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setAccountFlag(data.readInt(), (0 != data.readInt()));
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_getAccountName: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // The returned string, which may be null, is written after the header.
              String str = getAccountName(data.readInt());
              reply.writeNoException();
              reply.writeString(str);
              return true;
          }
          
          case TRANSACTION_removeAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              removeAccount(data.readInt());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_checkCredentials: {
            data.enforceInterface("miphone1.app.service.ISipService");
            // Five strings in order: username, password, realm, method, URI.
            boolean result = checkCredentials(data.readString(), data.readString(),
                    data.readString(), data.readString(), data.readString());
            reply.writeNoException();
            // Encodes the boolean as 1 or 0, since booleans travel as ints here.
            reply.writeInt((result)?1:0);
            return true;
          }
          
    
          case TRANSACTION_setAccountProperty: {
            data.enforceInterface("miphone1.app.service.ISipService");
            // Order: account id, property name, int value.
            setAccountProperty(data.readInt(), data.readString(), data.readInt());
            reply.writeNoException();
            return true;
          }
          
          case TRANSACTION_setAccountEnabled: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setAccountEnabled(data.readInt(), (0 != data.readInt()));
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_setAccountMuted: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setAccountMuted(data.readInt(), (0 != data.readInt()));
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_selectAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              selectAccount(data.readInt());
              reply.writeNoException();
              return true;
          }
          case TRANSACTION_unselectAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              unselectAccount(data.readInt());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_setAccountString: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // Order: account id, then the string.
              setAccountString(data.readInt(), data.readString());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_setAccountInt: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // Order: account id, then the value.
              setAccountInt(data.readInt(), data.readInt());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_setAccountSecure: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setAccountSecure(data.readInt(), (0 != data.readInt()));
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_hasAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              boolean result = hasAccount(data.readInt());
              reply.writeNoException();
              reply.writeInt((result?1:0));
              return true;
          }
          
          case TRANSACTION_setAutoRegister: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setAutoRegister((0 != data.readInt()));
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_isRegistered: {
              data.enforceInterface("miphone1.app.service.ISipService");
              boolean result = isRegistered();
              reply.writeNoException();
              reply.writeInt((result)?1:0);
              return true;
          }
          
          case TRANSACTION_setNetworkAvailable: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setNetworkAvailable((0 != data.readInt()));
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_dropCall: {
              data.enforceInterface("miphone1.app.service.ISipService");
              dropCall(data.readInt());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_setUserAgent: {
              data.enforceInterface("miphone1.app.service.ISipService");
              setUserAgent(data.readString());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_makeCall: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // Order: number, accountId, callId.
              makeCall(data.readString(), data.readInt(), data.readInt());
              reply.writeNoException();
              return true;
          }
          
          case TRANSACTION_sendDtmf: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // Reads callId, then digit, and returns the int result after the header.
              int result = sendDtmf(data.readInt(), data.readString());
              reply.writeNoException();
              reply.writeInt(result);
              return true;
          }

          case TRANSACTION_findAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              // findAccount and lookupAccount read the same way: a string, then an int that is
              // true when nonzero.
              int result = findAccount(data.readString(), (0 != data.readInt()));
              reply.writeNoException();
              reply.writeInt(result);
              return true;
          }
          
          case TRANSACTION_lookupAccount: {
              data.enforceInterface("miphone1.app.service.ISipService");
              int result = lookupAccount(data.readString(), (0 != data.readInt()));
              reply.writeNoException();
              reply.writeInt(result);
              return true;
          }
          
          
        }
        // Codes not handled above go to Binder.onTransact, which handles system codes and returns
        // false for the rest.
        return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * The codes are consecutive offsets from FIRST_CALL_TRANSACTION and do not follow the order of
     * the interface; register is +0 although stop is declared first. Any sender must use these
     * same values.
     */
    static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 2;
    
    static final int TRANSACTION_createAccount = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_setNetworkState = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_setAccountFlag = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_getAccountName = IBinder.FIRST_CALL_TRANSACTION + 6;
    
    static final int TRANSACTION_removeAccount = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_checkCredentials = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_setAccountProperty = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_setAccountEnabled = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_setAccountMuted = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_selectAccount = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_unselectAccount = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_setAccountString = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_setAccountInt = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_setAccountSecure = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_hasAccount = IBinder.FIRST_CALL_TRANSACTION + 17;
    static final int TRANSACTION_setAutoRegister = IBinder.FIRST_CALL_TRANSACTION + 18;
    static final int TRANSACTION_isRegistered = IBinder.FIRST_CALL_TRANSACTION + 19;
    static final int TRANSACTION_setNetworkAvailable = IBinder.FIRST_CALL_TRANSACTION + 20;
    static final int TRANSACTION_dropCall = IBinder.FIRST_CALL_TRANSACTION + 21;
    static final int TRANSACTION_setUserAgent = IBinder.FIRST_CALL_TRANSACTION + 22;
    static final int TRANSACTION_makeCall = IBinder.FIRST_CALL_TRANSACTION + 23;
    static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 24;
    static final int TRANSACTION_findAccount = IBinder.FIRST_CALL_TRANSACTION + 25;
    /**
     * The highest offset in use is +26, so a new method needs an unused value such as +27.
     */
    static final int TRANSACTION_lookupAccount = IBinder.FIRST_CALL_TRANSACTION + 26;
}
