/*
 * Declares the operations a client can call on the SIP service through Binder: stopping it,
 * registering, managing numbered accounts, network state, calls and DTMF. SipServiceStub is the
 * receiving side: it gives each of these 27 methods one transaction code and turns each incoming
 * parcel back into a call on them. Every method can throw RemoteException, because a call may
 * cross a process boundary.
 */
package miphone1.app.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the SIP service.
 */
public interface ISipService extends IInterface {

    public void stop() throws RemoteException;

    /**
     * The stub reads these arguments from the parcel in exactly this order, and it reads both
     * booleans as ints where any nonzero value means true, so a change to this signature must be
     * matched in the stub.
     */
    public void register(
            String username,
            String password,
            String domain,
            int port,
            String protocol,
            String displayName,
            boolean not_gui,
            boolean secure_reg
        ) throws RemoteException;

    public void setAutoRegister(boolean auto) throws RemoteException;

    /**
     * The stub sends the result back as the int 1 for true and 0 for false.
     */
    public boolean checkCredentials(String username, String password, String realm, String method, String URI)
            throws RemoteException;

    public int getVersion() throws RemoteException;

    /**
     * The stub passes this int back to the caller unchanged, just as it does for sendDtmf,
     * findAccount and lookupAccount.
     */
    public int createAccount(String name, boolean secure_reg) throws RemoteException;
    
    public void setNetworkState(int networkState) throws RemoteException;  

    public void setAccountFlag(int accountId, boolean enabled) throws RemoteException;

    public String getAccountName(int accountId) throws RemoteException;

    public void setUserAgent(String userAgent) throws RemoteException;
    
    public int sendDtmf(int callId, String digit) throws RemoteException;
    
    public int findAccount(String host, boolean enabled) throws RemoteException;

    public void setAccountEnabled(int accountId, boolean enabled) throws RemoteException;

    public void setNetworkAvailable(boolean available) throws RemoteException;

    public boolean isRegistered() throws RemoteException;

    public int lookupAccount(String name, boolean enabled) throws RemoteException;
    
    public void removeAccount(int accountId) throws RemoteException;
    
    public void setAccountMuted(int accountId, boolean muted) throws RemoteException;
    
    public void selectAccount(int accountId) throws RemoteException;
    
    public void setAccountSecure(int accountId, boolean secure) throws RemoteException;
    
    public void unselectAccount(int accountId) throws RemoteException;

    public boolean hasAccount(int accountId) throws RemoteException;
    
    public void dropCall(int callId) throws RemoteException;

    public void setAccountProperty(int accountId, String name, int value) throws RemoteException;
    
    public void setAccountString(int accountId, String string) throws RemoteException;
    
    public void setAccountInt(int accountId, int value) throws RemoteException;

    /**
     * Returns nothing, so the stub's reply holds only the no-exception header.
     */
    public void makeCall(String number, int accountId, int callId) throws RemoteException;

}
