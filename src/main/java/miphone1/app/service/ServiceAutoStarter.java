/*
 * Broadcast receiver that starts SIP registration for whatever intent it is given, but only when
 * start-on-boot is enabled, registration is allowed and credentials exist; otherwise it only logs
 * that the start was skipped.
 */
package miphone1.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.voipswitch.util.Logger;

import miphone1.app.VippieApplication;

public class ServiceAutoStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("ServiceAutoStarter.onReceive()");
        if (VippieApplication.getInstance().isStartOnBootEnabled() &&
            VippieApplication.isRegistrationAllowed() &&
            VippieApplication.hasCredentials()) {
            Logger.info("Register triggered after phone boot");
            // Sets the started-on-boot flag before registration starts.
            VippieApplication.setStartedOnBoot(true);
            VippieApplication.startRegistration();
        } else {
            Logger.info("ServiceAutoStarter - Service service start skipped");
        }
    }
}
