package miphone1.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import miphone1.app.service.SipService;
import miphone1.app.service.engine.SipEngine;

/**
 * The application: its saved settings decide whether the SIP service starts and registers after
 * the phone boots.
 */
public class VippieApplication extends Application {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DOMAIN = "domain";
    public static final String PORT = "port";
    public static final String PROTOCOL = "protocol";
    public static final String DISPLAY_NAME = "display_name";
    public static final String SECURE = "secure";
    public static final String REGISTRATION_ALLOWED = "registration_allowed";
    public static final String AUTO_REGISTER = "auto_register";

    private static VippieApplication instance;
    private static volatile boolean startedOnBoot;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static VippieApplication getInstance() {
        return instance;
    }

    public static SharedPreferences getSettings() {
        return instance.getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * True when the user chose to register automatically.
     */
    public boolean isStartOnBootEnabled() {
        return getSettings().getBoolean(AUTO_REGISTER, false);
    }

    /**
     * True from a registration until the engine is stopped.
     */
    public static boolean isRegistrationAllowed() {
        return getSettings().getBoolean(REGISTRATION_ALLOWED, false);
    }

    public static boolean hasCredentials() {
        return getSettings().getString(USERNAME, null) != null && getSettings().getString(PASSWORD, null) != null;
    }

    public static void setStartedOnBoot(boolean started) {
        startedOnBoot = started;
    }

    public static void startRegistration() {
        instance.startService(new Intent(instance, SipService.class));
    }

    /**
     * Called by SipService once the engine is inited: a start on boot registers with the saved
     * credentials.
     */
    public static void onSipServiceInit() {
        if (startedOnBoot) {
            startedOnBoot = false;
            SharedPreferences settings = getSettings();
            new SipEngine().register(settings.getString(USERNAME, null), settings.getString(PASSWORD, null),
                    settings.getString(DOMAIN, null), settings.getInt(PORT, 5060), settings.getString(PROTOCOL, null),
                    settings.getString(DISPLAY_NAME, null), true, settings.getBoolean(SECURE, false));
        }
    }
}
