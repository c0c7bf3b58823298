/*
 * Exercises the engine through the real SipService under Robolectric: each test starts the
 * service, waits until SipEngineHelper's stack is up, binds the binder, and drives registration,
 * calls, accounts and network changes against a local Sipp server. Results are checked both
 * through the binder and in the text of the messages Sipp received. After each test the service is
 * destroyed and Sipp closed.
 */
package miphone1.app.service;

import static miphone1.app.service.Sipp.HOST;
import static miphone1.app.service.Sipp.PASSWORD;
import static miphone1.app.service.Sipp.USER;
import static miphone1.app.service.Sipp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import miphone1.app.service.engine.SipEngine;
import miphone1.app.service.engine.SipEngineHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SipEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SipService> controller;
    private Sipp sipp;
    private ISipService engine;

    /** The host's part: starts SipService with the intent and binds it once it is inited. */
    private ISipService startService(Intent intent) throws Exception {
        // create runs onCreate, then startCommand with flags 0 and start id 1 runs onStartCommand.
        controller = Robolectric.buildService(SipService.class, intent).create().startCommand(0, 1);
        // Polls until init has finished; a request before that would find no stack to send
        // through.
        waitFor(SipEngineHelper::isInited);
        // The binder is local, so asInterface returns the engine itself, which the first test
        // asserts.
        return SipServiceStub.asInterface(controller.get().onBind(intent));
    }

    @Before
    public void start() throws Exception {
        // A fresh server per test, listening on sipp.port.
        sipp = new Sipp("u1");
        engine = startService(new Intent(app, SipService.class));
    }

    @After
    public void stop() throws Exception {
        // Null when startService failed in setup, so destroy is skipped.
        if (controller != null) {
            controller.destroy();
        }
        sipp.close();
    }

    @Test
    public void registerAnswersTheChallengeAndCarriesTheUserAgent() throws Exception {
        assertTrue(engine instanceof SipEngine);
        engine.setUserAgent("miphone1-test/1.0");
        // The wrong password answers the challenge once; the second 401 leaves the account
        // unregistered.
        engine.register(USER, "wrong", HOST, sipp.port, "UDP", "Alice", false, false);
        assertFalse(engine.isRegistered());

        // Same user and domain, so the same account is reused with the right password.
        engine.register(USER, PASSWORD, HOST, sipp.port, "UDP", "Alice", false, true);
        assertTrue(engine.isRegistered());
        // Set before the REGISTER, so each request carries the header.
        assertTrue(sipp.messages().contains("User-Agent: miphone1-test/1.0"));
        // The display name appears quoted in From and To before the account URI.
        assertTrue(sipp.messages().contains("\"Alice\" <sip:alice@127.0.0.1"));
    }

    @Test
    public void stopUnregistersAndDeinitsTheService() throws Exception {
        engine.register(USER, PASSWORD, HOST, sipp.port, "UDP", null, false, false);
        // stop unregisters while the stack still runs, so Sipp sees an Expires 0 REGISTER.
        engine.stop();
        assertFalse(engine.isRegistered());
        assertTrue(sipp.messages().contains("Expires: 0"));
        // Index 1 because index 0 is the broadcast sent when the service finished initing.
        assertEquals("miphone1.app.service.SERVICE_DEINIT", shadowOf(app).getBroadcastIntents().get(1).getAction());
        // Stopping happens after the broadcast, so the test polls before checking the stack is
        // gone.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(SipEngineHelper.isInited());
    }

    @Test
    public void checkCredentialsIsTrueOnlyFor2xxInTheGivenRealm() throws Exception {
        String registrar = "sip:" + HOST + ":" + sipp.port;
        // The only case that succeeds: right password, and the challenge's realm matches the one
        // given.
        assertTrue(engine.checkCredentials(USER, PASSWORD, HOST, "REGISTER", registrar));
        assertFalse(engine.checkCredentials(USER, "wrong", HOST, "REGISTER", registrar));
        // A realm other than the challenge's gets no credentials, so the 401 is the answer.
        assertFalse(engine.checkCredentials(USER, PASSWORD, "other.realm", "REGISTER", registrar));
        // Nothing answers on port 9 with a 2xx, so the result is false.
        assertFalse(engine.checkCredentials(USER, PASSWORD, HOST, "REGISTER", "sip:" + HOST + ":9"));
    }

    @Test
    public void registerOverTcp() throws Exception {
        // A second server on its own port, closed when the try ends.
        try (Sipp tcp = new Sipp("t1")) {
            engine.register(USER, PASSWORD, HOST, tcp.port, "TCP", null, false, false);
            assertTrue(engine.isRegistered());
            // The Via names TCP because the account URI carries transport=tcp.
            assertTrue(tcp.messages().contains("SIP/2.0/TCP"));
            // Stopped inside the try, so the unregister reaches this server before it closes.
            engine.stop();
        }
    }

    @Test
    public void accountsAreFoundByHostAndNameAndRemoved() throws Exception {
        int first = engine.createAccount("bob@first.example", false);
        int second = engine.createAccount("carol@second.example", false);
        // Ids come from an increasing counter.
        assertTrue(second > first);
        assertEquals(first, engine.findAccount("first.example", true));
        assertEquals(first, engine.lookupAccount("bob@first.example", true));
        assertEquals(second, engine.findAccount("second.example", true));
        assertEquals(second, engine.lookupAccount("carol@second.example", true));
        assertEquals("carol@second.example", engine.getAccountName(second));

        engine.setAccountEnabled(first, false);
        // Disabling hides the account only from searches that ask for enabled ones.
        assertEquals(-1, engine.findAccount("first.example", true));
        assertEquals(first, engine.findAccount("first.example", false));
        assertEquals(-1, engine.lookupAccount("bob@first.example", true));

        engine.removeAccount(second);
        assertFalse(engine.hasAccount(second));
        assertNull(engine.getAccountName(second));
        assertEquals(-1, engine.findAccount("second.example", false));
        assertEquals(-1, engine.lookupAccount("carol@second.example", false));
        // Ids are not reused: the new account of the same name gets a higher id.
        assertTrue(engine.createAccount("carol@second.example", false) > second);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        engine.setAccountMuted(first, true);
        assertTrue(audio.isMicrophoneMute());
        engine.setAccountMuted(second, false);
        // second was removed, so this unmute is a no-op and the mic stays muted from the first
        // account.
        assertTrue(audio.isMicrophoneMute());
    }

    @Test
    public void callSendsDtmfAndHangsUp() throws Exception {
        engine.register(USER, PASSWORD, HOST, sipp.port, "UDP", null, false, false);
        int account = engine.lookupAccount(USER + "@" + HOST, true);
        // Blocks until the server answers; a 2xx is acknowledged and keeps call id 7 open.
        engine.makeCall("100", account, 7);
        assertEquals(0, engine.sendDtmf(7, "5"));
        assertEquals(0, engine.sendDtmf(7, "#"));
        // "x" is outside the DTMF characters, and call id 8 was never made.
        assertEquals(-1, engine.sendDtmf(7, "x"));
        assertEquals(-1, engine.sendDtmf(8, "1"));
        engine.dropCall(7);
        // dropCall removed call 7, so no dialog is found.
        assertEquals(-1, engine.sendDtmf(7, "1"));

        String messages = sipp.messages();
        assertTrue(messages.contains("INVITE sip:100@127.0.0.1"));
        // ACK and BYE go to the contact the server answered with, so their URIs lack the dialled
        // user.
        assertTrue(messages.contains("ACK sip:127.0.0.1"));
        assertTrue(messages.contains("Signal=5"));
        assertTrue(messages.contains("Signal=#"));
        assertTrue(messages.contains("BYE sip:127.0.0.1"));
    }

    @Test
    public void networkLossDropsRegistrationAndItsReturnOrChangeRegistersAgain() throws Exception {
        // Without auto-register the network's return would not register again.
        engine.setAutoRegister(true);
        engine.register(USER, PASSWORD, HOST, sipp.port, "UDP", null, false, false);
        engine.setNetworkAvailable(false);
        assertFalse(engine.isRegistered());
        engine.setNetworkAvailable(true);
        assertTrue(engine.isRegistered());

        // Splitting gives one more part than REGISTER lines; only the growth matters.
        int registers = sipp.messages().split("REGISTER sip:").length;
        // A state different from the last one resends REGISTER for each registered account.
        engine.setNetworkState(1);
        assertTrue(sipp.messages().split("REGISTER sip:").length > registers);
        assertTrue(engine.isRegistered());
    }

    @Test
    public void bootStartsTheServiceAndRegistersOnlyWhenAllowed() throws Exception {
        engine.setAutoRegister(true);
        engine.register(USER, PASSWORD, HOST, sipp.port, "UDP", null, false, false);
        // Destroying the service releases the stack, which unregisters every account.
        controller.destroy();
        assertFalse(engine.isRegistered());

        // With auto-register on and registration allowed, the test expects this broadcast to start
        // the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        engine = startService(started);
        // Registration after a boot start runs asynchronously, so the test polls.
        waitFor(() -> isRegistered(engine));

        engine.setAutoRegister(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Auto-register off: no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        engine.setAutoRegister(true);
        // stop cleared REGISTRATION_ALLOWED, so even with auto-register on the boot starts
        // nothing.
        engine.stop();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Binder methods may throw, which a lambda passed to waitFor cannot; any failure reads as not
     * registered.
     */
    private static boolean isRegistered(ISipService engine) {
        try {
            return engine.isRegistered();
        } catch (Exception ex) {
            return false;
        }
    }

    @Test
    public void proxyCarriesEveryArgumentAndResult() throws Exception {
        // A proxy over the same binder; every result should match what the engine gives directly.
        ISipService proxy = new SipServiceProxy(engine.asBinder());
        assertEquals(engine.getVersion(), proxy.getVersion());
        proxy.setUserAgent("proxy-agent");
        assertFalse(proxy.checkCredentials(USER, "wrong", HOST, "REGISTER", "sip:" + HOST + ":" + sipp.port));
        proxy.register(USER, PASSWORD, HOST, sipp.port, "UDP", "Proxied", false, false);
        assertTrue(proxy.isRegistered());
        assertTrue(sipp.messages().contains("\"Proxied\" <sip:alice@127.0.0.1"));
        assertTrue(sipp.messages().contains("User-Agent: proxy-agent"));

        int account = proxy.lookupAccount(USER + "@" + HOST, true);
        assertEquals(account, proxy.findAccount(HOST, true));
        assertEquals(USER + "@" + HOST, proxy.getAccountName(account));
        proxy.makeCall("200", account, 3);
        assertEquals(0, proxy.sendDtmf(3, "9"));
        // "E" is outside A-D, so rejected.
        assertEquals(-1, proxy.sendDtmf(3, "E"));
        proxy.dropCall(3);
        assertTrue(sipp.messages().contains("BYE sip:"));

        int created = proxy.createAccount("dave@proxy.example", true);
        assertTrue(proxy.hasAccount(created));
        proxy.setAccountEnabled(created, false);
        assertEquals(-1, proxy.lookupAccount("dave@proxy.example", true));
        proxy.setAccountMuted(created, true);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        proxy.removeAccount(created);
        assertFalse(proxy.hasAccount(created));

        proxy.setNetworkAvailable(false);
        assertFalse(proxy.isRegistered());
        proxy.stop();
        // The proxy hands back the binder it wraps.
        assertSame(engine.asBinder(), proxy.asBinder());
    }
}
