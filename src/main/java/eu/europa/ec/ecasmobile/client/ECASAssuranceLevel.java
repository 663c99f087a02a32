/*
 * Maps each assurance level to the path of its ticket validation endpoint, relative to the base
 * url. INTERNAL, the only level, validates at cas/serviceValidate.
 */
package eu.europa.ec.ecasmobile.client;

/**
 * The assurance level of the ECAS authentication, and the validation path that serves it.
 */
public enum ECASAssuranceLevel {

    INTERNAL("cas/serviceValidate");

    /**
     * The path that follows "&lt;base url&gt;/" in the validation url.
     */
    private final String validationUrl;

    ECASAssuranceLevel(String validationUrl) {
        this.validationUrl = validationUrl;
    }

    public String getValidationUrl() {
        return validationUrl;
    }
}
