/*
 * Runs SipService lifecycle steps, selected by the message's integer code, on the thread of the
 * Looper given at construction. Init, deinit and stop therefore run one after another on that
 * thread rather than on the thread that sent the message.
 */
package miphone1.app.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.voipswitch.util.Logger;

final class SipHandler extends Handler {
    final SipService service;

    public SipHandler(SipService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        // 1: init, 2: deinit and schedule finish, 3: stop the service
        switch(msg.what) {
        case 1:
            service.init();
            break;
        // deinit runs to completion before scheduleFinish is called, within the same message.
        case 2:
            service.deinit();
            service.scheduleFinish();
            break;
        case 3:
            Logger.info("SipService stopping...");
            service.stopSelf();
            break;
        // Codes other than 1 to 3 are dropped without any effect.
        default:
            break;
        }
    }
}
