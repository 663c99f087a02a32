/*
 * Declares the client's operations, obtained from ECASMobile. There are three validate overloads
 * that fall back in turn to the configured service url and the configured server. There are also
 * two desktop proxy ticket overloads and a launcher for the ECAS Mobile app. The network
 * operations return nothing: their outcome is delivered later to an ECASResultCallbackHandler,
 * through one of its four methods. Success maps tag names to text. An answer that is not a
 * success, an HTTP error status and a failure to reach or read the server each have their own
 * method. Callers must keep these cases apart.
 */
package eu.europa.ec.ecasmobile.client;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import eu.europa.ec.ecasmobile.client.util.ECASProperties;

import java.util.Map;

/**
 * Defines the operations of an ECAS client: ticket validation, desktop proxy tickets and the
 * authentication through the ECAS Mobile app. Instances are obtained from {@link ECASMobile}.
 */
public interface ECASClient {

    /**
     * @return the properties this client was configured with
     */
    ECASProperties getProperties();

    /**
     * @deprecated the service url is taken from {@link ECASProperties#getServiceUrl()}
     */
    @Deprecated
    Uri getServiceUrl(@NonNull Context context);

    /**
     * Starts the authentication in the ECAS Mobile app, which returns to the callback uri.
     */
    void requestECASMobileAppAuthentication(Context context, Uri callbackUri);

    /**
     * Requests a desktop proxy ticket for the service url from the configured ECAS server.
     */
    void requestDesktopProxyTicket(@NonNull String proxyGrantingTicket,
                                   @NonNull Uri serviceUrl,
                                   @NonNull ECASResultCallbackHandler handler);

    /**
     * Requests a desktop proxy ticket for the service url from the given ECAS server.
     */
    void requestDesktopProxyTicket(@NonNull String proxyGrantingTicket,
                                   @NonNull Uri serviceUrl,
                                   @NonNull Uri ecasBaseUrl,
                                   @NonNull ECASResultCallbackHandler handler);

    /**
     * Validates the service ticket issued for the service url against the given ECAS server.
     */
    void validate(@NonNull Context context,
                  @NonNull String serviceTicket,
                  @NonNull Uri serviceUrl,
                  Uri ecasEnvironment,
                  ECASResultCallbackHandler handler);

    /**
     * Validates the service ticket issued for the configured service url against the given ECAS
     * server.
     */
    void validate(@NonNull Context context,
                  @NonNull String serviceTicket,
                  @NonNull Uri ecasEnvironment,
                  ECASResultCallbackHandler handler);

    /**
     * Validates the service ticket issued for the configured service url against the configured
     * ECAS server.
     */
    void validate(@NonNull Context context,
                  @NonNull String serviceTicket,
                  @NonNull ECASResultCallbackHandler handler);

    /**
     * Receives the outcome of a validation or of a proxy ticket request, on the main thread.
     */
    interface ECASResultCallbackHandler {

        /**
         * @param data the attributes of the answer, keyed by their tag names
         */
        void processData(Map<String, String> data);

        /**
         * Called when no answer could be judged. The tests show an unreachable server and a body
         * that cannot be parsed ending here, not in processValidationError.
         */
        void processException(Exception e);

        /**
         * The server answered, but not with a success.
         */
        void processValidationError();

        /**
         * Called with the HTTP status when the server answers with an error. For example, an
         * unknown validation path gives 404.
         */
        void processConnectionError(int statusCode);
    }
}
