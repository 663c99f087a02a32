/*
 * Unchecked, with a fixed message. The tests expect it from requestECASMobileAppAuthentication
 * while no activity handles the ecas scheme.
 */
package eu.europa.ec.ecasmobile.client.exception;

/**
 * Thrown when the ECAS Mobile app is not installed on the device.
 */
public class ECASMobileAppNotInstalledException extends RuntimeException {

    public ECASMobileAppNotInstalledException() {
        super("ECAS Mobile app is not installed.");
    }
}
