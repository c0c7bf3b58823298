/*
 * Client-side Binder proxy for ISipService. Each method writes the interface token and then its
 * arguments into a pooled Parcel, sends a synchronous transaction with the matching SipServiceStub
 * code over the wrapped IBinder, rethrows any exception the service wrote into the reply, and
 * reads a result when one is expected. Booleans travel as ints, and any nonzero reply int is read
 * as true. Parcel fields are positional, so each method's write order must match the order in
 * which the service reads them. Both Parcels are recycled in a finally block, whether the call
 * succeeds or fails.
 */
package miphone1.app.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class SipServiceProxy implements ISipService {
	/**
	 * The remote service's binder; every call sends its transaction through it, and asBinder hands
	 * back this same object.
	 */
	private IBinder remoteBinder;
	
	SipServiceProxy(IBinder remote) {
		remoteBinder = remote;
	}

	@Override
	public IBinder asBinder() {
		return remoteBinder;
	}

	@Override
	public void register(String username, String password, String domain,
			int port, String protocol, String displayName, boolean not_gui,
			boolean secure_reg) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// Written first in every method so the receiving side can check the descriptor before
			// it reads any arguments.
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// Parcel accepts null strings and delivers them back as null.
			data.writeString(username);
			data.writeString(password);
			data.writeString(domain);
			data.writeInt(port);
			data.writeString(protocol);
			data.writeString(displayName);
			// Booleans are sent as ints, 1 for true and 0 for false, and every boolean in this
			// class uses the same encoding.
			data.writeInt(not_gui ? 1:0);
			data.writeInt(secure_reg ? 1:0);
			// Flag 0 makes the call synchronous, so the calling thread blocks until the service
			// has filled reply. A dead service process shows up here as DeadObjectException, which
			// is a RemoteException.
			remoteBinder.transact(SipServiceStub.TRANSACTION_register, data, reply, 0);
			// Throws any exception the service wrote into reply; it must come before reading
			// results, which follow the exception header.
			reply.readException();
		}
		finally {
			// Both Parcels go back to the pool on success and on any exception, and neither may be
			// used afterwards.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void stop() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// Only the interface token is sent; stop carries no arguments.
			remoteBinder.transact(SipServiceStub.TRANSACTION_stop, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int getVersion() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// No arguments are sent; the reply carries the exception header followed by one int.
			remoteBinder.transact(SipServiceStub.TRANSACTION_getVersion, data, reply, 0);
			reply.readException();
			// The return value is read before the finally block runs, so the int is already out of
			// reply when reply is recycled.
			return(reply.readInt());
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int createAccount(String name, boolean secure_reg)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeString(name);
			// Encoded as 1 or 0, in the same slot order the service reads: name first, then
			// the flag.
			data.writeInt(secure_reg?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_createAccount, data, reply, 0);
			reply.readException();
			// The int the service writes back is returned unchanged, and the proxy gives it no
			// meaning of its own.
			return(reply.readInt());
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setNetworkState(int networkState) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// The network state int is passed through without any range check.
			data.writeInt(networkState);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setNetworkState, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountFlag(int accountId, boolean enabled)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// Id goes first and the flag second; for setAccountFlag(7, true) the data holds 7 and
			// then 1 after the token.
			data.writeInt(accountId);
			data.writeInt(enabled?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountFlag, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public String getAccountName(int accountId) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			remoteBinder.transact(SipServiceStub.TRANSACTION_getAccountName, data, reply, 0);
			reply.readException();
			// May be null if the service wrote a null string.
			return(reply.readString());
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void removeAccount(int accountId) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			remoteBinder.transact(SipServiceStub.TRANSACTION_removeAccount, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public boolean checkCredentials(String username, String password,
			String realm, String method, String URI)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// The five strings go in the order username, password, realm, method, URI. Swapping
			// any two changes what the service reads, and no error is raised.
			data.writeString(username);
			data.writeString(password);
			data.writeString(realm);
			data.writeString(method);
			data.writeString(URI);
			remoteBinder.transact(SipServiceStub.TRANSACTION_checkCredentials, data, reply, 0);
			reply.readException();
			// Any nonzero int counts as true, so a reply of 2 yields true and only 0 yields false.
			return(reply.readInt() != 0);
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountProperty(int accountId, String name, int value)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			// The name string sits between the two ints, so the service must read an int, then a
			// string, then an int.
			data.writeString(name);
			data.writeInt(value);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountProperty, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountEnabled(int accountId, boolean enabled)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			// Same layout as setAccountFlag and setAccountMuted, but sent under its own
			// transaction code, which alone tells the service which setting to change.
			data.writeInt(enabled?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountEnabled, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountMuted(int accountId, boolean muted)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			data.writeInt(muted?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountMuted, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void selectAccount(int accountId) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			// selectAccount and unselectAccount send identical data; only the transaction code
			// differs.
			remoteBinder.transact(SipServiceStub.TRANSACTION_selectAccount, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void unselectAccount(int accountId) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			remoteBinder.transact(SipServiceStub.TRANSACTION_unselectAccount, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountString(int accountId, String string)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			// Unlike setAccountProperty, no property name is sent; the service receives only the
			// id and the string.
			data.writeString(string);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountString, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountInt(int accountId, int value)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			// Two plain ints, id then value, with no name.
			data.writeInt(value);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountInt, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAccountSecure(int accountId, boolean secure)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			data.writeInt(secure?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAccountSecure, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public boolean hasAccount(int accountId) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(accountId);
			remoteBinder.transact(SipServiceStub.TRANSACTION_hasAccount, data, reply, 0);
			reply.readException();
			// Decoded as in checkCredentials: any nonzero int gives true.
			return(reply.readInt() != 0);
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setAutoRegister(boolean auto) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(auto?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setAutoRegister, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public boolean isRegistered() throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			remoteBinder.transact(SipServiceStub.TRANSACTION_isRegistered, data, reply, 0);
			reply.readException();
			return(reply.readInt() != 0);
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setNetworkAvailable(boolean available) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// A single int of 1 or 0 follows the token.
			data.writeInt(available?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setNetworkAvailable, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void dropCall(int callId) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			// Only the call id is sent; no account id goes with it.
			data.writeInt(callId);
			remoteBinder.transact(SipServiceStub.TRANSACTION_dropCall, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void setUserAgent(String userAgent) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeString(userAgent);
			remoteBinder.transact(SipServiceStub.TRANSACTION_setUserAgent, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public void makeCall(String number, int accountId, int callId)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeString(number);
			data.writeInt(accountId);
			// The number is written before the two ints, and the service must read them in that
			// order.
			data.writeInt(callId);
			remoteBinder.transact(SipServiceStub.TRANSACTION_makeCall, data, reply, 0);
			reply.readException();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int sendDtmf(int callId, String digit) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeInt(callId);
			// The int comes before the string here, the reverse of makeCall's layout.
			data.writeString(digit);
			remoteBinder.transact(SipServiceStub.TRANSACTION_sendDtmf, data, reply, 0);
			reply.readException();
			// The service's int result is returned unchanged.
			return(reply.readInt());
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int findAccount(String host, boolean enabled)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeString(host);
			// findAccount and lookupAccount share the string-then-flag layout and differ only in
			// their transaction code.
			data.writeInt(enabled?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_findAccount, data, reply, 0);
			reply.readException();
			// Returned exactly as the service wrote it; what a failed search yields is decided by
			// the service.
			return(reply.readInt());
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public int lookupAccount(String name, boolean enabled)
			throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("miphone1.app.service.ISipService");
			data.writeString(name);
			data.writeInt(enabled?1:0);
			remoteBinder.transact(SipServiceStub.TRANSACTION_lookupAccount, data, reply, 0);
			reply.readException();
			// As in findAccount, the result is the service's int, read before reply is recycled.
			return(reply.readInt());
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

}
