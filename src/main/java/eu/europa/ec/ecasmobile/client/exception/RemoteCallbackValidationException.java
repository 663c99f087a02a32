/*
 * Unchecked. The message ends with the callback uri, so the log shows which link found no
 * activity. The tests expect it while only the ECAS Mobile app can take links.
 */
package eu.europa.ec.ecasmobile.client.exception;

import android.net.Uri;

/**
 * Thrown when no installed activity can handle the callback uri.
 */
public class RemoteCallbackValidationException extends RuntimeException {

    public RemoteCallbackValidationException(Uri callbackUri) {
        super("No activity can handle the callback: " + callbackUri);
    }
}
