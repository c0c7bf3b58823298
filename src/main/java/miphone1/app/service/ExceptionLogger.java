/*
 * Logs each stack frame of an uncaught throwable through Logger.error, one line per frame
 * formatted as class:method (file:line). It then passes the same thread and throwable to the
 * handler supplied at construction, so the earlier crash behaviour still runs.
 */
package miphone1.app.service;

import com.voipswitch.util.Logger;

public class ExceptionLogger implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	final SipService service;

	public ExceptionLogger( SipService service, Thread.UncaughtExceptionHandler pDefaultHandler ) {
		this.service = service;
		mDefaultHandler = pDefaultHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Here you should have a more robust, permanent record of problems
		if ( e != null ) {
		  StackTraceElement[] arr = e.getStackTrace();
		  if ( arr != null ) {
			for ( StackTraceElement elem : arr )
				Logger.error( String.format( "%s:%s (%s:%d)", elem.getClassName(), elem.getMethodName(), elem.getFileName(), elem.getLineNumber() ) );
		  }
		}
		// When no earlier handler was given, the throwable is only logged and nothing else handles
		// it.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		}
	}
}
