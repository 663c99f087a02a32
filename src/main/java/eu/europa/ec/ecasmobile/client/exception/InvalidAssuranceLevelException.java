/*
 * Unchecked wrapper that keeps the failure behind an unknown assurance level as its cause.
 * ECASPropertiesTest expects it when a raw file names such a level.
 */
package eu.europa.ec.ecasmobile.client.exception;

/**
 * Thrown when the configured assurance level matches no {@link eu.europa.ec.ecasmobile.client.ECASAssuranceLevel}.
 */
public class InvalidAssuranceLevelException extends RuntimeException {

    public InvalidAssuranceLevelException(String message, Throwable cause) {
        super(message, cause);
    }
}
