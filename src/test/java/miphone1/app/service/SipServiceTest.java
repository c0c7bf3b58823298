/*
 * Drives SipService under Robolectric and checks its effects through shadows: engine state, Wi-Fi
 * lock count, audio mode and the broadcasts it sends. start() builds and starts the service and
 * returns it once SERVICE_INITED has been broadcast. broadcasts() lists the actions of every
 * broadcast sent through the application, in order, and waitFor polls that list while idling the
 * main looper. Each test that builds a controller has its service destroyed afterwards.
 */
package miphone1.app.service;

import static miphone1.app.service.Sipp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miphone1.app.service.engine.SipEngineHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SipService> controller;

    private SipService start() throws Exception {
        // Calls create(), then startCommand with flags 0 and start id 1; the tests use start id 2
        // for a second start.
        controller = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        // Init completes asynchronously, so the service is returned only after its SERVICE_INITED
        // broadcast; waitFor fails after ten seconds without it.
        waitFor(() -> broadcasts().contains("miphone1.app.SERVICE_INITED"));
        return controller.get();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @After
    public void destroy() {
        // JUnit makes a new instance for each test, so controller is null only when the test never
        // built a service.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startInitsEngineLocksWifiAndStartsAudio() throws Exception {
        start();
        assertTrue(SipEngineHelper.isInited());
        // Two Wi-Fi locks are expected while the engine is up; the deinit test expects both to be
        // released.
        assertEquals(2, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());

        // A second start command while the engine is up must answer with SERVICE_ALREADY_INITED.
        controller.startCommand(0, 2);
        waitFor(() -> broadcasts().contains("miphone1.app.SERVICE_ALREADY_INITED"));
    }

    @Test
    public void deinitBroadcastReleasesAfterDelayAndStops() throws Exception {
        SipService service = start();
        // A deinit broadcast from another app, which does not hold the permission, is not taken.
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext("other.app", 0).sendBroadcast(SipService.createDeinitIntent(0));
        // Runs the main looper and every live looper on a thread named SipServiceThread, so any
        // handling of the unpermitted broadcast has taken place before the engine state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("SipServiceThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Only this broadcast, sent with the permission, should begin a deinit, delayed by the 500
        // passed in.
        app.sendBroadcast(SipService.createDeinitIntent(500), SipService.DEINIT_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper's clock has not moved, so the 500 ms delay has not passed; the real-time
        // sleep gives other threads time, so an early deinit would show up in the next assertion.
        Thread.sleep(200);
        assertTrue(SipEngineHelper.isInited());

        // Moving the looper clock on by the full delay lets the deinit run; the service must then
        // stop itself, release both Wi-Fi locks and return audio to normal mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(SipEngineHelper.isInited());
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void startWhileDeinitPendingInitsAgainAfterIt() throws Exception {
        SipService service = start();
        app.sendBroadcast(SipService.createDeinitIntent(500), SipService.DEINIT_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        // This start command arrives while the 500 ms deinit is still pending.
        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The condition holds once SERVICE_INITED appears at a position after index 0; when the
        // first init is the first recorded broadcast, this means a second init has followed the
        // deinit.
        waitFor(() -> broadcasts().lastIndexOf("miphone1.app.SERVICE_INITED") > 0);
        assertTrue(SipEngineHelper.isInited());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedOn() throws Exception {
        // The default handler is global JVM state, so it is saved here and restored in finally for
        // the tests that follow.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before create(), so any handler the service installs afterwards is expected to
        // forward errors to this recording one.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        try {
            controller = Robolectric.buildService(SipService.class).create();
            Throwable error = new IllegalStateException("boom");
            // Calls whatever default handler is now in place, as the JVM would for an uncaught
            // error.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

            assertSame(error, passedOn.get(0));
            StackTraceElement frame = error.getStackTrace()[0];
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // The logged ERROR message must begin with the class and method of the error's top
                // stack frame, joined by a colon.
                logged |= item.type == Log.ERROR && item.msg.startsWith(frame.getClassName() + ":" + frame.getMethodName());
            }
            assertTrue(logged);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
