package miphone1.app.service.engine;

/**
 * Thrown when the SIP engine can't be started or released.
 */
public class SipEngineException extends Exception {

    public SipEngineException(Throwable cause) {
        super(cause);
    }
}
