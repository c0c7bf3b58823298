package miphone1.app.service.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.voipswitch.util.Logger;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import miphone1.app.service.SipService;

/**
 * The engine's life: the JAIN-SIP stack that init() starts and release() stops, and the
 * exchanges of requests and final responses that SipEngine makes through it.
 */
public final class SipEngineHelper {

    /** Seconds that a request waits for its final response. */
    private static final int TIMEOUT = 5;

    private static final Random RANDOM = new Random();
    private static final Map<ClientTransaction, Exchange> exchanges = new ConcurrentHashMap<>();

    static SipService service;
    static String userAgent;
    static AddressFactory addressFactory;
    static HeaderFactory headerFactory;
    private static MessageFactory messageFactory;
    private static SipStackImpl stack;
    private static SipProvider provider;

    private SipEngineHelper() {
    }

    public static void attach(SipService sipService) {
        service = sipService;
    }

    public static boolean isInited() {
        return stack != null;
    }

    /**
     * Starts the stack with UDP and TCP listening on all local addresses, on one free port.
     */
    public static synchronized void init() throws SipEngineException {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "miphone1");
        // One event thread keeps a transaction's 1xx and final answers in order.
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        SipStackImpl sipStack = null;
        try {
            sipStack = new SipStackImpl(properties);
            int port;
            try (DatagramSocket socket = new DatagramSocket()) {
                port = socket.getLocalPort();
            }
            provider = sipStack.createSipProvider(sipStack.createListeningPoint("0.0.0.0", port, ListeningPoint.UDP));
            provider.addListeningPoint(sipStack.createListeningPoint("0.0.0.0", port, ListeningPoint.TCP));
            provider.addSipListener(LISTENER);
            addressFactory = new AddressFactoryImpl();
            headerFactory = new HeaderFactoryImpl();
            messageFactory = new MessageFactoryImpl();
            sipStack.start();
            stack = sipStack;
        } catch (Exception ex) {
            if (sipStack != null) {
                sipStack.stop();
            }
            throw new SipEngineException(ex);
        }
    }

    /**
     * Tells the engine whether a network is connected now.
     */
    public static void configure(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        new SipEngine().setNetworkAvailable(network != null && network.isConnected());
    }

    /**
     * Unregisters what is registered, forgets the calls and stops the stack.
     */
    public static synchronized void release() throws SipEngineException {
        try {
            SipEngine.unregisterAll();
            stack.stop();
        } catch (Exception ex) {
            throw new SipEngineException(ex);
        } finally {
            stack = null;
            exchanges.clear();
        }
    }

    /**
     * A request to target from the identity from: Via and Contact name the local address that
     * reaches the target, and the transport is the target's transport parameter (UDP without).
     */
    static Request createRequest(String method, SipURI target, Address from, Address to) throws Exception {
        String transport = target.getTransportParam() == null ? ListeningPoint.UDP : target.getTransportParam();
        int port = provider.getListeningPoint(transport).getPort();
        String local;
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a datagram socket sends nothing: it only picks the route's local address.
            socket.connect(InetAddress.getByName(target.getHost()), target.getPort() > 0 ? target.getPort() : 5060);
            local = socket.getLocalAddress().getHostAddress();
        }
        Request request = messageFactory.createRequest(target, method, provider.getNewCallId(),
                headerFactory.createCSeqHeader(1L, method),
                headerFactory.createFromHeader(from, Long.toHexString(RANDOM.nextLong())),
                headerFactory.createToHeader(to, null),
                Collections.singletonList(headerFactory.createViaHeader(local, port, transport, null)),
                headerFactory.createMaxForwardsHeader(70));
        SipURI contact = addressFactory.createSipURI(((SipURI) from.getURI()).getUser(), local);
        contact.setPort(port);
        contact.setTransportParam(transport);
        request.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(contact)));
        return request;
    }

    /**
     * Adds the User-Agent header, when one is set.
     */
    static Request withUserAgent(Request request) throws Exception {
        if (userAgent != null) {
            request.setHeader(headerFactory.createUserAgentHeader(Collections.singletonList(userAgent)));
        }
        return request;
    }

    /**
     * Sends the request in a new client transaction, in the dialog when one is given. A digest
     * challenge is answered once with the user and password, when the realm is null or the
     * challenge's.
     */
    static Exchange send(Request request, Dialog dialog, String user, String password, String realm) throws Exception {
        Exchange exchange = new Exchange(user, password, realm);
        exchange.transaction = provider.getNewClientTransaction(withUserAgent(request));
        exchanges.put(exchange.transaction, exchange);
        if (dialog == null) {
            exchange.transaction.sendRequest();
        } else {
            dialog.sendRequest(exchange.transaction);
        }
        return exchange;
    }

    /**
     * Cancels the INVITE of an exchange that has no final answer yet.
     */
    static void cancel(Exchange exchange) throws Exception {
        provider.getNewClientTransaction(withUserAgent(exchange.transaction.createCancel())).sendRequest();
    }

    /**
     * One request and its final response, or null when none came in time.
     */
    static final class Exchange implements AccountManager, UserCredentials {
        final CompletableFuture<ResponseEvent> answer = new CompletableFuture<>();
        volatile ClientTransaction transaction;
        private final String user;
        private final String password;
        private final String realm;
        private boolean challenged;

        Exchange(String user, String password, String realm) {
            this.user = user;
            this.password = password;
            this.realm = realm;
        }

        ResponseEvent await() {
            try {
                return answer.get(TIMEOUT, TimeUnit.SECONDS);
            } catch (Exception ex) {
                return null;
            }
        }

        boolean succeeded() {
            ResponseEvent event = await();
            return event != null && event.getResponse().getStatusCode() / 100 == 2;
        }

        @Override
        public UserCredentials getCredentials(ClientTransaction challengedTransaction, String challengeRealm) {
            return realm == null || realm.equals(challengeRealm) ? this : null;
        }

        @Override
        public String getUserName() {
            return user;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public String getSipDomain() {
            return realm;
        }
    }

    private static final SipListener LISTENER = new SipListener() {
        @Override
        public void processResponse(ResponseEvent event) {
            ClientTransaction transaction = event.getClientTransaction();
            int status = event.getResponse().getStatusCode();
            Exchange exchange = transaction == null ? null : exchanges.get(transaction);
            if (exchange == null || status < 200) {
                return;
            }
            exchanges.remove(transaction);
            if ((status == 401 || status == 407) && exchange.user != null && !exchange.challenged) {
                exchange.challenged = true;
                try {
                    ClientTransaction retry = stack.getAuthenticationHelper(exchange, headerFactory)
                            .handleChallenge(event.getResponse(), transaction, provider, 5, true);
                    exchange.transaction = retry;
                    exchanges.put(retry, exchange);
                    retry.sendRequest();
                    return;
                } catch (SipException ex) {
                    // No credentials for the challenge's realm: the challenge is the answer.
                    Logger.info(ex);
                }
            }
            exchange.answer.complete(event);
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            Exchange exchange = event.getClientTransaction() == null ? null : exchanges.remove(event.getClientTransaction());
            if (exchange != null) {
                exchange.answer.complete(null);
            }
        }

        @Override
        public void processRequest(RequestEvent event) {
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    };
}
