package eu.europa.ec.ecasmobile.client.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.europa.ec.ecasmobile.client.ECASClient;
import eu.europa.ec.ecasmobile.client.ECASMobile;
import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;
import eu.europa.ec.ecasmobile.client.util.Logger;
import eu.europa.ec.ecasmobile.client.util.StringUtils;

/**
 * Derived from {@link android.webkit.WebView} this is intended to be a complete solution in
 * performing the authentication from the ECASClient.
 */
public class ECASWebView extends WebView {

    /**
     * The log tag
     */
    private static final String TAG = ECASWebView.class.getSimpleName();
    /**
     * The url to which a validation will be asked.
     */
    private String ecasProtectedResource;

    /**
     * Instantiates a new ECASWebView.
     *
     * @param context the context
     */
    public ECASWebView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new ECASWebView.
     *
     * @param context the context from which this was instantiated.
     * @param attrs   the attributes set from the Android infrastructure
     */
    public ECASWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new ECASWebView.
     *
     * @param context  the context from which this was instantiated.
     * @param attrs    the attributes set from the Android infrastructure.
     * @param defStyle the default style.
     */
    public ECASWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Start the process of loading the webview. This uses by default the service url provided when
     * instantiating the ECASClient from {@link eu.europa.ec.ecasmobile.client.util.ECASProperties}
     *
     * @param callbackHandler the callback handler
     */
    public void loadECASProtectedResource(ECASClient.ECASResultCallbackHandler callbackHandler) {
        // The service URL is read from the properties each time this is called. It is passed on
        // unchanged, so the null check in the overload applies to the parsed Uri, not to the
        // string.
        loadECASProtectedResource(Uri.parse(ECASMobile.getECASMobileClient().getProperties().getServiceUrl()), callbackHandler);
    }

    /**
     * Reloads the ecas protected resource.
     */
    private void reloadECASProtectedResource(){
        // Reload reuses the login URL built by the last loadECASProtectedResource call. Before any
        // such call, there is nothing to reload.
        if(StringUtils.isEmptyOrNull(ecasProtectedResource)){
            throw new IllegalArgumentException("Unabled to reload, no service url set");
        }
        loadUrl(ecasProtectedResource);
    }

    /**
     * Start the process of loading an ECAS protected resource
     *
     * @param serviceUrl      - the url of the protected resource
     * @param callbackHandler - the handler of the results of the authentication
     */
    public void loadECASProtectedResource(Uri serviceUrl,
                                          ECASClient.ECASResultCallbackHandler callbackHandler) {

        if (callbackHandler == null) {
            throw new IllegalArgumentException("CallbackHandler cannot be null");
        }

        if (serviceUrl == null) {
            throw new IllegalArgumentException("serviceUrl cannot be null");
        }

        Logger.d(TAG, "loadECASProtectedResource: %s", serviceUrl.toString());

        // A new client is installed for every load. It captures the given serviceUrl and the
        // baseUrl held in the properties at this moment, and later property changes do not reach
        // it.
        setWebViewClient(new ECASWebViewClient(callbackHandler, serviceUrl.toString()));
        getSettings().setJavaScriptEnabled(true);

        /**
         * Make sure that the correct user agent is set on the instance of this webview.
         */
        StringBuilder sb = new StringBuilder();
        // The result reads "Mozilla/5.0 (Linux; Android <release> <model>) AppleWebKit/535.19
        // ...", which replaces the WebView's default user agent for every page this view loads.
        sb.append("Mozilla/5.0 (Linux; Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" ");
        sb.append(Build.MODEL);
        sb.append(") AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
        getSettings().setUserAgentString(sb.toString());

        Logger.d(TAG, "User agent was set to : %s", sb.toString());

        // Kept in a field so reloadECASProtectedResource can start the same login again.
        this.ecasProtectedResource = constructServiceUrl(serviceUrl);

        loadUrl(ecasProtectedResource);
    }

    /**
     * Constructs the service url.
     *
     * @param serviceUrl the service url
     * @return the string representing the service URL, composed out of serviceUrl and the BaseUrl.
     */
    private String constructServiceUrl(Uri serviceUrl) {
        StringBuilder sb = new StringBuilder(255);

        ECASProperties ecasProperties = ECASMobile.getECASMobileClient().getProperties();

        String baseUrl = ecasProperties.getBaseUrl();
        if (StringUtils.isEmptyOrNull(baseUrl)) {
            throw new IllegalArgumentException(
                    "Base url parameter should not be empty or null");
        }

        sb.append(baseUrl).append("/cas/login?service=");
        sb.append(Uri.encode(serviceUrl.toString()));

        Logger.d(TAG, "Constructed service url: %s", sb);
        return sb.toString();
    }


    /**
     * The web view client to be used by the web view.
     */
    private class ECASWebViewClient extends WebViewClient {

        /**
         * The log tag.
         */
        private final String TAG = ECASWebViewClient.class.getSimpleName();

        /**
         * The callback handler.
         */
        private final ECASClient.ECASResultCallbackHandler callbackHandler;

        /**
         * Broadcast Service
         */
        private LocalBroadcastManager localBroadcastManager;


        /**
         * The url for which the ticket validation must be done.
         */
        private String serviceUrl = null;


        /**
         * The url of the base of the ECAS server.
         */
        private String baseUrl = null;

        /**
         * Constructor.
         *
         * @param callbackHandler - the callback handler for passing the events of the process.
         *                        It must NOT be null otherwise an IllegalArgumentException will be thrown.
         * @param serviceUrl      - the url of the protected resource, to which the login redirects.
         */

        public ECASWebViewClient(ECASClient.ECASResultCallbackHandler callbackHandler, String serviceUrl) {
            if (callbackHandler == null) {
                throw new IllegalArgumentException(
                        "CallbackHandler cannot be null.");
            }

            ECASProperties ecasProperties = ECASMobile.getECASMobileClient().getProperties();

            this.serviceUrl = serviceUrl;
            this.baseUrl = ecasProperties.getBaseUrl();

            Logger.d(TAG, "Configured webview for serviceUrl: %s", serviceUrl);

            this.callbackHandler = callbackHandler;

            /**
             * Register the broadcaster to send loading events upon
             */
            localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d(TAG, "[START] Loading url: %s", url);

            /**
             * Broadcast notification the start of a page load
             */
            Intent intent = new Intent(ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent());
            // Fires once for every page start, so each redirect in the login flow sends its own
            // broadcast.
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d(TAG, "[DONE] Finished loading: %s", url);
            /**
             * Broadcast the completion of the load.
             */

            Intent intent = new Intent(ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent());
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            Logger.d(TAG, "onReceivedSslError called");
            Logger.d(TAG, "  -> Error: %s", error.toString());

            // WebViewClient's default handling cancels the load. The primary SSL error code is
            // then reported as a connection error.
            super.onReceivedSslError(view, handler, error);
            callbackHandler.processConnectionError(error.getPrimaryError());

        }

        /**
         * Notifies the callback handler that an error occurred during at this stage
         *
         * @param errorCode   - the type of the error.
         * @param description - a description of the error, if available
         * @param failingUrl  - the url at which the loading had failed.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Logger.d(TAG, "onReceivedError called");
            Logger.d(TAG, "  -> Error: %s", errorCode);
            Logger.d(TAG, "  -> Description: %s", description);
            Logger.d(TAG, "  -> Failing url: %s", failingUrl);

            callbackHandler.processConnectionError(errorCode);
        }

        @RequiresApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload also fires for sub-resources such as images and scripts; only a failure
            // of the page itself is reported, and only here, as the legacy overload is not called.
            Logger.d(TAG, "onReceivedError called");
            Logger.d(TAG, "  -> Error: %s", error.getErrorCode());
            Logger.d(TAG, "  -> Description: %s", error.getDescription());
            Logger.d(TAG, "  -> Failing url: %s", request.getUrl());

            if (request.isForMainFrame()) {
                callbackHandler.processConnectionError(error.getErrorCode());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "shouldOverrideUrlLoading (deprecated) called, url: %s", url);
            // Both overloads go through the same check, so the behaviour does not depend on the
            // API level.
            return handleUrlOverloading(view, Uri.parse(url));
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.d(TAG, "shouldOverrideUrlLoading (deprecated) called, url: %s", request.getUrl());
            return handleUrlOverloading(view, request.getUrl());
        }

        private boolean handleUrlOverloading(WebView view, Uri url) {
            try {
                return assertUrlOverloading(url);
            } catch (InvalidSchemeException e) {
                // Returning true stops the WebView from loading the URL itself. An "ecas" link
                // shows a toast and restarts the login, while any other non-http scheme is blocked
                // without notice.
                if (e instanceof OnMobileAuthenticationNotAllowException) {
                    Logger.i(TAG, "--> Attempting initiate onMobile from the webview, not allowed!");
                    Toast.makeText(getContext(), R.string.on_mobile_toast_message, Toast.LENGTH_LONG).show();
                    ((ECASWebView) view).reloadECASProtectedResource();
                }
                return Boolean.TRUE;
            }
        }

        private boolean assertUrlOverloading(@NonNull Uri uri) throws InvalidSchemeException {
            String url = uri.toString();
            // A relative URL has a null scheme, matches neither test, and is blocked as an invalid
            // scheme.
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
                if ("ecas".equalsIgnoreCase(uri.getScheme())) {
                    throw new OnMobileAuthenticationNotAllowException();
                } else {
                    throw new InvalidSchemeException();
                }
            } else if (StringUtils.isNotEmptyOrNull(url) && url.startsWith(serviceUrl)) {
                // The navigation takes place on the web view. We check to see if
                // the web view navigates to the serviceURL. This would mean that the
                // authentication went well and, therefore we must initiate a ticket validation.
                // Using the query parameters, we do a parse also the ticket
                String ticket = uri.getQueryParameter("ticket");

                // The URL counts as the service URL if its full text starts with serviceUrl, so
                // longer paths and added query strings also match.
                if (!StringUtils.isEmptyOrNull(ticket)) {

                    Logger.d(TAG, " --> Ticket found in query parameters");

                    ECASClient ecasClient = ECASMobile.getECASMobileClient();

                    Logger.d(TAG, " --> Attempting ticket validation");

                    // Returning true keeps the WebView from loading the service page itself.
                    // Validation results reach callbackHandler through ecasClient.
                    ecasClient.validate(getContext(), ticket, Uri.parse(serviceUrl),
                            Uri.parse(baseUrl), callbackHandler);

                    return Boolean.TRUE;
                } else {
                    Logger.d(TAG, " --> no ticket in query parameters");

                    // Page has loaded and no ticket was found in the query, so we raise an error.
                    callbackHandler.processValidationError();
                }
            }
            // False lets the WebView load the URL normally. This is also reached after
            // processValidationError, so the service page still loads.
            return Boolean.FALSE;
        }


    }

    /**
     * The base type marks any blocked scheme. The subclass marks only the "ecas" scheme, which
     * gets the toast and reload.
     */
    private class InvalidSchemeException extends Exception {

    }

    private final class OnMobileAuthenticationNotAllowException extends InvalidSchemeException {

    }

    /**
     * These strings are the Intent actions broadcast through LocalBroadcastManager. Receivers must
     * register an IntentFilter with exactly these values.
     */
    public enum ECASPageLoadingEvent {

        ECAS_WEBVIEW_PAGE_LOAD_START("ecas.webview.page.load.start"),
        ECAS_WEBVIEW_PAGE_LOAD_COMPLETED("ecas.webview.page.load.completed");
        String event;

        ECASPageLoadingEvent(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }

    }

}
