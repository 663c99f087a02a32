/*
 * Unchecked, so callers need not declare it. The message is fixed and no cause is kept.
 */
package eu.europa.ec.ecasmobile.client.exception;

/**
 * Thrown when the authentication url cannot be opened by the ECAS Mobile app.
 */
public class ECASMobileAppInvocationException extends RuntimeException {

    public ECASMobileAppInvocationException() {
        super("ECAS Mobile app cannot be invoked.");
    }
}
