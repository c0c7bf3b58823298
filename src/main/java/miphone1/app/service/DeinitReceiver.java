/*
 * Forwards a matching deinit broadcast to its SipService by reading the integer "delay" extra,
 * which is 0 when absent, and passing it to scheduleDeinit.
 */
package miphone1.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver called on Service deinitialization.
 */
class DeinitReceiver extends BroadcastReceiver {
	final SipService service;
	
	DeinitReceiver(SipService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	// Any other action reaching this receiver is ignored.
    	if("miphone1.app.service.SERVICE_DEINIT".equals(intent.getAction())) {
    		int delay = intent.getIntExtra("delay", 0);
    		service.scheduleDeinit(delay);
    	}
	}

}
