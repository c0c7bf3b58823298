package miphone1.app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import miphone1.app.service.ISipService;
import miphone1.app.service.SipService;
import miphone1.app.service.SipServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example (see README): Robolectric plays the host, which creates the app from the
 * manifest and starts SipService; a client binds it, registers, calls, sends DTMF, hangs up and
 * stops, printing each result. Server, user, password and number come from the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneExample {

    @Test
    public void run() throws Exception {
        String[] server = System.getProperty("server", "127.0.0.1:5070").split(":");
        String user = System.getProperty("user", "alice");
        String password = System.getProperty("password", "secret");
        String number = System.getProperty("number", "100");

        // The host's part: start the service and wait for its SERVICE_INITED broadcast.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SipService.class);
        ServiceController<SipService> host = Robolectric.buildService(SipService.class, intent).create().startCommand(0, 1);
        while (shadowOf(app).getBroadcastIntents().isEmpty()) {
            Thread.sleep(50);
        }
        System.out.println("service: " + shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The client's part, through the binder.
        ISipService phone = SipServiceStub.asInterface(host.get().onBind(intent));
        phone.register(user, password, server[0], Integer.parseInt(server[1]), "UDP", user, false, false);
        System.out.println("registered " + user + "@" + server[0] + ": " + phone.isRegistered());
        if (phone.isRegistered()) {
            phone.makeCall(number, phone.lookupAccount(user + "@" + server[0], true), 1);
            System.out.println("call " + number + ", DTMF 1: " + phone.sendDtmf(1, "1"));
            System.out.println("call " + number + ", DTMF #: " + phone.sendDtmf(1, "#"));
            phone.dropCall(1);
            System.out.println("hung up: " + (phone.sendDtmf(1, "1") == -1));
        }
        phone.stop();
        while (!shadowOf(host.get()).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("stopped, registered: " + phone.isRegistered());
    }
}
