/*
 * Implements the service binder's SIP calls over static state, so every SipEngine instance,
 * including the ones VippieApplication and SipEngineHelper create with new, sees the same
 * accounts, calls, last registration and network state. register creates or reuses an account,
 * saves its settings, sends REGISTER through SipEngineHelper and records whether a 2xx came back.
 * setNetworkAvailable and setNetworkState send REGISTER again from those records. makeCall stores
 * an Exchange under the caller's call id; sendDtmf and dropCall reach its dialog only after a 2xx
 * answer. Every request needs SipEngineHelper's stack to have been started by init first.
 */
package miphone1.app.service.engine;

import android.content.Context;
import android.media.AudioManager;

import com.voipswitch.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;

import miphone1.app.VippieApplication;
import miphone1.app.service.SipService;
import miphone1.app.service.SipServiceStub;

/**
 * The SIP engine behind the service's binder. Its accounts, registrations and calls belong to
 * the one SIP stack of SipEngineHelper, so every SipEngine shares them.
 */
public class SipEngine extends SipServiceStub {

    /** Version of the binder interface. */
    private static final int VERSION = 1;
    /** Seconds that a registration lasts. */
    private static final int EXPIRES = 3600;

    /**
     * incrementAndGet makes the first id 1, and ids are never handed out twice, so an account
     * created after a removal gets a higher id than the removed one.
     */
    private static final AtomicInteger lastAccountId = new AtomicInteger();
    /**
     * Ordered by id, so find returns the lowest matching id; the concurrent map also lets the
     * loops iterate while binder threads add or remove accounts.
     */
    private static final Map<Integer, Account> accounts = new ConcurrentSkipListMap<>();
    /**
     * Keyed by the id the caller passes to makeCall, not by the SIP Call-ID; the Exchange holds
     * the future of the INVITE's final answer.
     */
    private static final Map<Integer, SipEngineHelper.Exchange> calls = new ConcurrentHashMap<>();
    /** The account of the last register call, registered again when the network returns. */
    private static volatile Account lastRegistration;
    /**
     * Starts at 0 and is compared only in setNetworkState, so a first call with 0 sends nothing.
     */
    private static volatile int networkState;

    /**
     * An account named user@host, with the registration that register gives it.
     */
    private static final class Account {
        final int id;
        final String name;
        /**
         * New accounts start enabled; only searches with enabled true skip disabled ones.
         */
        volatile boolean enabled = true;
        volatile boolean secure;
        volatile boolean flag;
        volatile boolean muted;
        volatile boolean selected;
        /**
         * True only while the last REGISTER got a 2xx; cleared by unregister, by network loss, and
         * by a failed REGISTER again.
         */
        volatile boolean registered;
        final Map<String, Integer> properties = new ConcurrentHashMap<>();
        volatile String string;
        volatile int value;
        /**
         * Used with the user part to answer digest challenges for REGISTER and INVITE.
         */
        volatile String password;
        volatile String displayName;
        /**
         * Only "TCP", in any case, changes the transport; null or anything else leaves the URI
         * without a transport parameter, which createRequest sends over UDP.
         */
        volatile String protocol;
        volatile int port;

        Account(int id, String name, boolean secure) {
            this.id = id;
            this.name = name;
            this.secure = secure;
        }

        String user() {
            return name.substring(0, Math.max(name.lastIndexOf('@'), 0));
        }

        String host() {
            // Text after the last '@'; with no '@' the index is -1 + 1 = 0, so the whole name is
            // the host.
            return name.substring(name.lastIndexOf('@') + 1);
        }

        /** sip:user@host at the account's port, over its protocol. */
        SipURI uri(String user) throws Exception {
            // user may be null, as for the registrar URI in sendRegister, which then has only host
            // and port.
            SipURI uri = SipEngineHelper.addressFactory.createSipURI(user, host());
            uri.setPort(port);
            if ("TCP".equalsIgnoreCase(protocol)) {
                uri.setTransportParam("tcp");
            }
            return uri;
        }
    }

    /**
     * Sends REGISTER for the account with the given expiry; true when the server answered 2xx.
     */
    private static boolean sendRegister(Account account, int expires) {
        try {
            // From and To both carry sip:user@host:port with the display name, as REGISTER
            // requires for registering oneself.
            Address identity = SipEngineHelper.addressFactory.createAddress(account.uri(account.user()));
            identity.setDisplayName(account.displayName);
            // The Request-URI is the registrar, sip:host:port, without a user.
            Request request = SipEngineHelper.createRequest(Request.REGISTER, account.uri(null), identity, identity);
            request.addHeader(SipEngineHelper.headerFactory.createExpiresHeader(expires));
            // Realm null lets any challenge realm be answered once; succeeded blocks the calling
            // thread for up to five seconds and is false on timeout or on a non-2xx answer.
            return SipEngineHelper.send(request, null, account.user(), account.password, null).succeeded();
        } catch (Exception ex) {
            // Any failure, such as an unresolvable host, counts as not registered instead of
            // reaching the binder caller.
            Logger.info(ex);
            return false;
        }
    }

    private static void unregister(Account account) {
        if (account.registered) {
            // Cleared before sending, so the Expires 0 request goes out once per registration and
            // its answer is ignored; an unregistered account sends nothing.
            account.registered = false;
            sendRegister(account, 0);
        }
    }

    /**
     * Unregisters every registered account and forgets the calls.
     */
    static void unregisterAll() {
        for (Account account : accounts.values()) {
            unregister(account);
        }
        // Calls are forgotten without BYE or CANCEL, so later sendDtmf and dropCall on their ids
        // find nothing.
        calls.clear();
    }

    private static int find(String value, boolean byHost, boolean enabled) {
        for (Account account : accounts.values()) {
            // With enabled false any account matches; byHost compares only the part after '@',
            // otherwise the whole name; a null value never matches and gives -1.
            if ((!enabled || account.enabled) && (byHost ? account.host() : account.name).equals(value)) {
                return account.id;
            }
        }
        return -1;
    }

    /** The dialog of an answered call, or null. */
    private static Dialog dialog(int callId) {
        SipEngineHelper.Exchange call = calls.get(callId);
        // getNow never blocks: a call still ringing has no answer yet, and one that timed out
        // holds null.
        ResponseEvent answer = call == null ? null : call.answer.getNow(null);
        // Only a 2xx yields a dialog: a 486 gives 486 / 100 = 4, so null.
        return answer != null && answer.getResponse().getStatusCode() / 100 == 2 ? answer.getDialog() : null;
    }

    @Override
    public void stop() {
        // Unregistering comes first, while the stack can still send the Expires 0 requests.
        unregisterAll();
        // Cleared so a later network return does not register again.
        lastRegistration = null;
        // isRegistrationAllowed reads this flag; the deinit broadcast after it carries the
        // service's permission.
        VippieApplication.getSettings().edit().putBoolean(VippieApplication.REGISTRATION_ALLOWED, false).apply();
        SipEngineHelper.service.sendBroadcast(SipService.createDeinitIntent(0), SipService.DEINIT_PERMISSION);
    }

    @Override
    public void register(String username, String password, String domain, int port, String protocol,
            String displayName, boolean not_gui, boolean secure_reg) {
        String name = username + "@" + domain;
        // Searching with enabled false reuses a disabled account of the same name instead of
        // creating a duplicate.
        int id = lookupAccount(name, false);
        Account account = accounts.get(id < 0 ? createAccount(name, secure_reg) : id);
        // Each register overwrites these with the new arguments, so a retry with another password
        // replaces the old one.
        account.secure = secure_reg;
        account.password = password;
        account.displayName = displayName;
        account.protocol = protocol;
        account.port = port;
        // apply saves asynchronously; onSipServiceInit reads these keys after a boot, and
        // REGISTRATION_ALLOWED is set true even when the REGISTER below fails.
        VippieApplication.getSettings().edit()
                .putString(VippieApplication.USERNAME, username)
                .putString(VippieApplication.PASSWORD, password)
                .putString(VippieApplication.DOMAIN, domain)
                .putInt(VippieApplication.PORT, port)
                .putString(VippieApplication.PROTOCOL, protocol)
                .putString(VippieApplication.DISPLAY_NAME, displayName)
                .putBoolean(VippieApplication.SECURE, secure_reg)
                .putBoolean(VippieApplication.REGISTRATION_ALLOWED, true)
                .apply();
        // Set before sending, whatever the result, so a network return can retry a registration
        // that failed.
        lastRegistration = account;
        // Blocks for up to five seconds; a wrong password gets its challenge answered once, and
        // the second 401 leaves this false.
        account.registered = sendRegister(account, EXPIRES);
    }

    @Override
    public void setAutoRegister(boolean auto) {
        // Read through isStartOnBootEnabled, which also decides whether setNetworkAvailable
        // registers again.
        VippieApplication.getSettings().edit().putBoolean(VippieApplication.AUTO_REGISTER, auto).apply();
    }

    /**
     * Sends a method request for username@realm to URI and answers a challenge of that realm;
     * true only when the server answered 2xx in time.
     */
    @Override
    public boolean checkCredentials(String username, String password, String realm, String method, String URI) {
        try {
            // A URI that is not a SIP URI fails the cast, and the catch turns that into false.
            SipURI target = (SipURI) SipEngineHelper.addressFactory.createURI(URI);
            Address identity = SipEngineHelper.addressFactory.createAddress(
                    SipEngineHelper.addressFactory.createSipURI(username, realm));
            Request request = SipEngineHelper.createRequest(method, target, identity, identity);
            // Passing the realm limits the answer: a challenge of another realm gets no
            // credentials and becomes the final answer, so false.
            return SipEngineHelper.send(request, null, username, password, realm).succeeded();
        } catch (Exception ex) {
            Logger.info(ex);
            return false;
        }
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public int createAccount(String name, boolean secure_reg) {
        // No duplicate check here; register avoids duplicates by looking the name up first.
        int id = lastAccountId.incrementAndGet();
        accounts.put(id, new Account(id, name, secure_reg));
        return id;
    }

    /**
     * A changed network state while registered registers again.
     */
    @Override
    public void setNetworkState(int state) {
        // Read and write are not one step, so two simultaneous changes can both send; a repeat of
        // the same state sends nothing.
        int previous = networkState;
        networkState = state;
        if (state != previous) {
            for (Account account : accounts.values()) {
                // Only accounts already registered are refreshed; a failed REGISTER leaves that
                // account unregistered.
                if (account.registered) {
                    account.registered = sendRegister(account, EXPIRES);
                }
            }
        }
    }

    @Override
    public void setAccountFlag(int accountId, boolean enabled) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.flag = enabled;
        }
    }

    @Override
    public String getAccountName(int accountId) {
        Account account = accounts.get(accountId);
        return account == null ? null : account.name;
    }

    @Override
    public void setUserAgent(String userAgent) {
        // Kept by SipEngineHelper and added by withUserAgent to every later request, ACKs
        // included.
        SipEngineHelper.userAgent = userAgent;
    }

    /**
     * Sends the digit as an INFO in the answered call; 0 when the server answered 2xx.
     */
    @Override
    public int sendDtmf(int callId, String digit) {
        Dialog dialog = dialog(callId);
        // Needs an answered call and exactly one character of 0-9, *, #, A-D: "x", "10" and "E"
        // give -1.
        if (dialog == null || digit == null || !digit.matches("[0-9*#A-D]")) {
            return -1;
        }
        try {
            Request info = dialog.createRequest(Request.INFO);
            info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    SipEngineHelper.headerFactory.createContentTypeHeader("application", "dtmf-relay"));
            // Sent inside the dialog; 0 only for a 2xx within five seconds.
            return SipEngineHelper.send(info, dialog, null, null, null).succeeded() ? 0 : -1;
        } catch (Exception ex) {
            Logger.info(ex);
            return -1;
        }
    }

    @Override
    public int findAccount(String host, boolean enabled) {
        return find(host, true, enabled);
    }

    @Override
    public void setAccountEnabled(int accountId, boolean enabled) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.enabled = enabled;
        }
    }

    /**
     * Without a network the registrations are lost; when it returns, with auto-register on, the
     * last registration is made again.
     */
    @Override
    public void setNetworkAvailable(boolean available) {
        // Read once, so a concurrent stop clearing the field cannot change it between the null
        // check and the send.
        Account account = lastRegistration;
        if (!available) {
            for (Account each : accounts.values()) {
                // No Expires 0 is sent, as there is no network to carry it; only the flags drop.
                each.registered = false;
            }
        } else if (account != null && !account.registered
                && VippieApplication.getInstance().isStartOnBootEnabled()) {
            // Only the last registered account comes back, and only if it is not already
            // registered and auto-register is on.
            account.registered = sendRegister(account, EXPIRES);
        }
    }

    @Override
    public boolean isRegistered() {
        for (Account account : accounts.values()) {
            if (account.registered) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int lookupAccount(String name, boolean enabled) {
        return find(name, false, enabled);
    }

    @Override
    public void removeAccount(int accountId) {
        // Removed first, so lookups fail at once; the Expires 0 goes out only if the account was
        // registered.
        Account account = accounts.remove(accountId);
        if (account != null) {
            unregister(account);
        }
    }

    @Override
    public void setAccountMuted(int accountId, boolean muted) {
        Account account = accounts.get(accountId);
        if (account != null) {
            // The microphone mute is device-wide: muting one account mutes the mic for all, and an
            // unknown id changes nothing.
            account.muted = muted;
            ((AudioManager) SipEngineHelper.service.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(muted);
        }
    }

    @Override
    public void selectAccount(int accountId) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.selected = true;
        }
    }

    @Override
    public void setAccountSecure(int accountId, boolean secure) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.secure = secure;
        }
    }

    @Override
    public void unselectAccount(int accountId) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.selected = false;
        }
    }

    @Override
    public boolean hasAccount(int accountId) {
        return accounts.containsKey(accountId);
    }

    /**
     * BYE for an answered call, CANCEL for one not answered yet; the call is forgotten.
     */
    @Override
    public void dropCall(int callId) {
        // Read before the removal below, since dialog looks the call up in the map.
        Dialog dialog = dialog(callId);
        SipEngineHelper.Exchange call = calls.remove(callId);
        try {
            if (dialog != null) {
                // BYE waits up to five seconds for its answer; the result is not checked.
                SipEngineHelper.send(dialog.createRequest(Request.BYE), dialog, null, null, null).await();
            } else if (call != null && !call.answer.isDone()) {
                SipEngineHelper.cancel(call);
            }
        } catch (Exception ex) {
            Logger.info(ex);
        }
    }

    @Override
    public void setAccountProperty(int accountId, String name, int value) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.properties.put(name, value);
        }
    }

    @Override
    public void setAccountString(int accountId, String string) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.string = string;
        }
    }

    @Override
    public void setAccountInt(int accountId, int value) {
        Account account = accounts.get(accountId);
        if (account != null) {
            account.value = value;
        }
    }

    /**
     * Sends an INVITE from the account to sip:number@ its registrar, answering a challenge with
     * its credentials, and waits a while for the answer: a 2xx is acknowledged, a refusal ends
     * the call, and a call still ringing is kept until dropCall cancels it.
     */
    @Override
    public void makeCall(String number, int accountId, int callId) {
        Account account = accounts.get(accountId);
        // An unknown account sends nothing and stores no call, so sendDtmf on that call id returns
        // -1.
        if (account == null) {
            return;
        }
        try {
            Address from = SipEngineHelper.addressFactory.createAddress(account.uri(account.user()));
            from.setDisplayName(account.displayName);
            // sip:number@host:port over the account's transport; it is both Request-URI and To.
            SipURI target = account.uri(number);
            Request invite = SipEngineHelper.createRequest(Request.INVITE, target, from,
                    SipEngineHelper.addressFactory.createAddress(target));
            SipEngineHelper.Exchange call = SipEngineHelper.send(invite, null, account.user(), account.password, null);
            // Stored before waiting, so dropCall on another thread can cancel the INVITE while it
            // rings.
            calls.put(callId, call);
            // A null here means no final answer within five seconds; the call stays stored so
            // dropCall can CANCEL it.
            ResponseEvent answer = call.await();
            if (answer == null) {
                return;
            }
            Dialog dialog = dialog(callId);
            if (dialog != null) {
                // The ACK takes the CSeq of the answered INVITE, which after a challenge is the
                // retried one, not the 1 that createRequest set.
                long cseq = ((CSeqHeader) answer.getResponse().getHeader(CSeqHeader.NAME)).getSeqNumber();
                dialog.sendAck(SipEngineHelper.withUserAgent(dialog.createAck(cseq)));
            } else {
                // A refusal ends the call here, so later sendDtmf returns -1 and dropCall sends
                // nothing.
                calls.remove(callId);
            }
        } catch (Exception ex) {
            Logger.info(ex);
            // A failed send forgets the call as well.
            calls.remove(callId);
        }
    }
}
