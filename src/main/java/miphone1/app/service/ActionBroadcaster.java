package miphone1.app.service;

import android.content.Intent;

/**
 * Runnable that sends a broadcast with the given action.
 */

class ActionBroadcaster implements Runnable {
	final SipService service;
	final String action;
	
	ActionBroadcaster(SipService service, String action) {
		this.service = service;
		this.action = action;
	}
	
	@Override
	public void run() {
		// The intent carries only the action, with no extras or target component.
		service.sendBroadcast(new Intent(action));
	}
}
