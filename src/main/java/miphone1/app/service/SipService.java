/*
 * Android service that owns the lifetime of the SIP engine and hands a SipEngine binder to
 * clients. Each start request queues INIT on a private handler thread. init() takes the wifi
 * locks, registers a receiver for deinit broadcasts that is guarded by a permission, then
 * initialises and configures the engine, starts audio and posts an event. The synchronized
 * schedule methods share the handler queue and the initPending flag, so that an INIT asked for
 * while a DEINIT is still queued runs only after that DEINIT. onDestroy deinitialises directly on
 * the calling thread and then quits the handler thread.
 */
package miphone1.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.voipswitch.media.audio.AudioController;
import com.voipswitch.util.Logger;

import miphone1.app.VippieApplication;
import miphone1.app.service.engine.SipEngine;
import miphone1.app.service.engine.SipEngineException;
import miphone1.app.service.engine.SipEngineHelper;

public class SipService extends Service {

    /**
     * createDeinitIntent builds intents with this action, and registerDeinitReceiver filters on
     * it.
     */
    private static final String SERVICE_DEINIT_ACTION = "miphone1.app.service.SERVICE_DEINIT";
    private static final String EXTRA_DELAY = "delay";
    /**
     * Signature permission that the sender of a deinit broadcast must hold.
     */
    public static final String DEINIT_PERMISSION = "miphone1.app.permission.SERVICE_DEINIT";

    /**
     * Wifi lock (wifi mode full lock)
     */
    private static WifiManager.WifiLock fullWifiLock;
    /**
     * Wifi lock (high performance)
     */
    private static WifiManager.WifiLock highPerfWifiLock;

    /**
     * One binder per service instance; every onBind call returns this same object.
     */
    private final SipEngine binder = new SipEngine();
    private SipHandler handler;
    private BroadcastReceiver deinitReceiver;
    private AudioController audioController;
    /**
     * Created in onCreate, and quit and set to null in onDestroy.
     */
    private HandlerThread handlerThread = null;
    /**
     * Set when INIT is asked for while a DEINIT is queued. scheduleDeinit clears it; deinit()
     * clears it and then calls scheduleInit.
     */
    private boolean initPending;

    /**
     * Creates intent for deinit service with given delay
     * 
     * @param delay delay before deinit
     * @return new deinit intent
     */
    public static Intent createDeinitIntent(int delay) {
        Intent intent = new Intent(SERVICE_DEINIT_ACTION);
        intent.putExtra(EXTRA_DELAY, delay);
        return intent;
    }

    private void registerDeinitReceiver() {
        // Guards against registering twice when init() runs again. After a failure the field is
        // null again, so the next init() tries once more.
        if (deinitReceiver == null) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(SERVICE_DEINIT_ACTION);
                deinitReceiver = new DeinitReceiver(this);
                // Only senders that hold DEINIT_PERMISSION reach the receiver. With a null
                // scheduler, its onReceive runs on the main thread.
                registerReceiver(deinitReceiver, filter, DEINIT_PERMISSION, null);
            } catch (Exception ex) {
                Logger.error("SipService error while registering receiver");
                deinitReceiver = null;
            }
        }
    }

    private void unregisterDeinitReceiver() {
        if (deinitReceiver != null) {
            try {
                unregisterReceiver(deinitReceiver);
            } catch (Exception ex) {
                Logger.error("SipService error while unregistering receiver");
            }
            // Cleared even if unregistering threw, so the next registration creates a fresh
            // receiver.
            deinitReceiver = null;
        }
    }

    @Override
    public synchronized void onCreate() {
        Logger.info("SipService: onCreate pid: " + Process.myPid());
        super.onCreate();
        installCrashHandler();
        // An existing thread is reused, but the handler is always rebuilt on that thread's looper.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("SipServiceThread", Process.THREAD_PRIORITY_DEFAULT);
            handlerThread.start();
        }
        this.handler = new SipHandler(this, handlerThread.getLooper());
    }

    // Handler messages: 1 = INIT, 2 = DEINIT, 3 = FINISH
    private synchronized void scheduleInit() {
        // A new start cancels a queued FINISH, so the service is not finished right after being
        // asked to start.
        if (handler.hasMessages(3)) {
            Logger.debug("SipService removed FINISH requests");
            handler.removeMessages(3);
        }
        // The DEINIT may be delayed. An INIT sent now would run first, and the DEINIT would then
        // tear it down, so INIT waits for deinit() to schedule it again.
        if (handler.hasMessages(2)) {
            initPending = true;
            Logger.debug("SipService INIT will be scheduled after pending DEINIT will be finished");
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /*package*/final synchronized void scheduleDeinit(int delay) {
        Logger.debug("SipService scheduling DEINIT - delay:" + delay);
        // A new deinit request cancels any INIT that is waiting for an earlier DEINIT.
        initPending = false;
        // Only one DEINIT is queued at a time, and later requests are dropped with their delays.
        // Example: a request with 5000 followed by one with 0 still fires 5000 ms after the first.
        if (!handler.hasMessages(2)) {
            handler.sendEmptyMessageDelayed(2, delay);
            Logger.debug("SipService scheduled DEINIT");
        } else {
            Logger.error("SipService DEINIT already scheduled");
        }
    }

    /*package*/final synchronized void scheduleFinish() {
        Logger.debug("SipService scheduling FINISH");
        // FINISH is not queued while an INIT is waiting, so a queued start is not undone.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(3);
            Logger.debug("SipService scheduled finish");
        } else {
            Logger.debug("SipService FINISH not scheduled because of pending INIT");
        }
    }

    private void installCrashHandler() {
        // The previous default handler goes to ExceptionLogger. Each onCreate wraps whatever
        // handler is current at that moment.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogger(this, defaultHandler));
    }

    private boolean isEngineInited() {
        return SipEngineHelper.isInited();
    }

    @Override
    public void onDestroy() {
        Logger.verbose("SipService: onDestroy");

        deinit();
        // deinit() runs synchronously on the calling thread, after an INIT or DEINIT that the
        // handler thread is running. Quitting the looper afterwards drops any messages still queued.
        handlerThread.quit();
        handlerThread = null;
        super.onDestroy();

        Logger.verbose("SipService: onDestroy finished");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose("SipService: onBind: " + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.verbose("SipService: onUnbind: " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose("SipService: onStartCommand: " + intent);
        scheduleInit();
        // START_STICKY makes the system restart the service after it is killed, and the restart
        // brings another onStartCommand and so another INIT. A repeated INIT on an engine that is
        // already running only posts SERVICE_ALREADY_INITED.
        return START_STICKY;
    }

    /**
     * Order: wifi locks, deinit receiver, engine release when inited, and last any waiting INIT.
     * Exceptions are logged and not rethrown, so onDestroy still quits the thread.
     */
    final synchronized void deinit() {
        try {
            releaseWifiLocks();
            Logger.debug("SipService deiniting...");
            // The receiver is unregistered even when engine init failed after registering it.
            unregisterDeinitReceiver();
            if (isEngineInited()) {
                release();

                Logger.debug("SipService deinited");
            } else {
                Logger.warning("SipService deinit skipped - service not inited");
            }
            // The waiting INIT is queued only after the release, so it starts from an engine that
            // has been released.
            if (initPending) {
                Logger.debug("SipService scheduling waiting INIT");
                initPending = false;
                scheduleInit();
            }
        } catch (Exception ex) {
            Logger.error("SipService: Error while deiniting:" + ex);
        }
    }

    /**
     * attach runs even when the engine is already inited. If a step throws SipEngineException, the
     * wifi locks and the receiver taken before it stay in place until deinit().
     */
    final synchronized void init() {
        SipEngineHelper.attach(this);
        try {
            if (!isEngineInited()) {
                Logger.verbose("SipService: Initializing...");

                acquireWifiLocks();
                registerDeinitReceiver();

                // Order: the engine is initialised, the application is told, the engine is
                // configured with the application context, and audio starts.
                SipEngineHelper.init();
                VippieApplication.onSipServiceInit();
                SipEngineHelper.configure(getApplicationContext());
                startAudio();

                Logger.info("SipService: Initialized");
                // Posted on the handler, so the broadcast goes out on the handler thread after
                // this message has been handled.
                postEvent("miphone1.app.SERVICE_INITED");
            } else {
                Logger.warning("SipService: Already inited");
                postEvent("miphone1.app.SERVICE_ALREADY_INITED");
            }
        } catch (SipEngineException ex) {
            Logger.info(ex);
        }

        Logger.verbose("SipService: Initializing - finished");
    }

    private void startAudio() {
        // Created once on first use and then reused by every later init and release cycle.
        if (audioController == null) {
            audioController = new AudioController(this);
        }
        audioController.start();
    }

    private void postEvent(String event) {
        handler.post(new ActionBroadcaster(this, event));
    }

    private void release() {
        Logger.verbose("SipService: Releasing...");

        // Audio stops before the engine is released. A SipEngineException from the release is only
        // logged.
        stopAudio();

        try {
            SipEngineHelper.release();
        } catch (SipEngineException ex) {
            Logger.info(ex);
        }

        Logger.verbose("SipService: Releasing - finished");
    }

    private void stopAudio() {
        if (audioController != null) {
            audioController.stop();
        }
    }

    private synchronized void acquireWifiLocks() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The locks are static, so every instance of the service shares them. A null field means
        // no lock has been created; after a failure the field is reset so that the next init()
        // tries again.
        if (fullWifiLock == null) {
            try {
                Logger.debug("SipService acquiring WIFI_MODE_FULL wifi lock...");
                // Both locks are tagged with the simple class name of VippieApplication.
                fullWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
                if (!fullWifiLock.isHeld()) {
                    fullWifiLock.acquire();
                    Logger.debug("SipService WIFI_MODE_FULL wifi lock acquired");
                }
            } catch (Exception ex) {
                Logger.error("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + ex);
                fullWifiLock = null;
            }
        }
        if (highPerfWifiLock == null) {
            try {
                Logger.debug("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
                highPerfWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, VippieApplication.class.getSimpleName());
                if (!highPerfWifiLock.isHeld()) {
                    highPerfWifiLock.acquire();
                    Logger.debug("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
                }
            } catch (Exception ex) {
                Logger.error("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex);
                highPerfWifiLock = null;
            }
        }
    }

    private synchronized void releaseWifiLocks() {
        if (fullWifiLock != null) {
            try {
                // The field is cleared only after a held lock has been released without error.
                if (fullWifiLock.isHeld()) {
                    fullWifiLock.release();
                    fullWifiLock = null;
                    Logger.debug("SipService WIFI_MODE_FULL wifi lock released");
                }
            } catch (Exception ex) {
                Logger.error("SipService Error releasing WIFI_MODE_FULL wifi lock: " + ex);
            }
        }
        if (highPerfWifiLock != null) {
            try {
                if (highPerfWifiLock.isHeld()) {
                    highPerfWifiLock.release();
                    highPerfWifiLock = null;
                    Logger.debug("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
                }
            } catch (Exception ex) {
                Logger.error("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + ex);
            }
        }
    }
}
