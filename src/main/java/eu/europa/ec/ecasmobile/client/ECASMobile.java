package eu.europa.ec.ecasmobile.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppInvocationException;
import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppNotInstalledException;
import eu.europa.ec.ecasmobile.client.exception.RemoteCallbackValidationException;
import eu.europa.ec.ecasmobile.client.http.EcasRestService;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;
import eu.europa.ec.ecasmobile.client.util.Logger;
import eu.europa.ec.ecasmobile.client.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>The <code>ECASMobile</code> class is an utility class that offers methods for retrieving
 * instances of the {@link ECASClient ECASClient} interface.</p>
 *
 */
public class ECASMobile {
    private static final String ECAS_APP_M2MAUTH           = "ecas://m2mauth/?callback=%s";
    /**
     * Slots in order: ECAS base URL, proxy granting ticket, target service; only the caller of
     * String.format decides which of them are encoded.
     */
    private static final String ECAS_PGT_TICKET           = "%s/cas/proxy?pgt=%s&targetService=%s";
    private static final String ECAS_MOBILE_PACKAGE        = "eu.europa.ec.ecas";

    private static final String TAG = ECASMobile.class.getSimpleName();
    /**
     * Private constructor.
     */
    private ECASMobile(){}

    /**
     * <p>Retrieves an instance of the {@link ECASClient ECASClient} interface; ECASMobile can be going
     * one of the following channels:</p>
     * <ol>
     *     <li>
     *         <strong>PRX AUTHENTICATION</strong>: retrieves an ECAS granting ticket for authenticate other services
     *         {@link ECASClient#requestDesktopProxyTicket(String, Uri,
     *         ECASResultCallbackHandler)}
     *     </li>
     *     <li>
     *         <strong>AUTHENTICATING ECAS USERS</strong>: connects to the
     *         {@link ECASProperties#getServiceUrl()} and retrieves a service ticket
     *         {@link ECASClient#requestECASMobileAppAuthentication(Context, Uri)}
     *     </li>
     * </ol>
     *
     * @see ECASClient
     * @return              an instance of the {@link ECASClient ECASClient} interface
     */
    public static ECASClient getECASMobileClient() {
        // The no-argument client reads its properties from the raw resource; if loading fails the
        // error is only logged and the client keeps a freshly constructed ECASProperties.
        return new ECASMobileClient();
    }

    /**
     * Same as {@link #getECASMobileClient()} but with custom properties.
     */
    public static ECASClient getECASMobileClient(final ECASProperties properties) {
        // Rejected here because ECASMobileClient's own constructor stores the value without
        // checking it.
        if ( properties == null){
            throw new IllegalArgumentException("Properties cannot be null");
        }

        return new ECASMobileClient(properties);
    }

    /**
     * Checks whether ECAS Mobile App is installed
     */
    public static boolean isECASMobileAppInstalled (@NonNull Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        try {
            // Only whether this call throws matters; the returned PackageInfo and the activity
            // list requested by GET_ACTIVITIES are not used.
            context.getPackageManager().getPackageInfo(ECAS_MOBILE_PACKAGE, PackageManager.GET_ACTIVITIES);
            // Boolean.TRUE and Boolean.FALSE are auto-unboxed to the primitive return type.
            return Boolean.TRUE;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "Package was not found: " + e.getMessage());
            return Boolean.FALSE;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Asynchronous Tasks">
    private static abstract class ValidatorTask extends AsyncTask<String, Void, ServiceTicketValidationResultVo> {

        private final String TAG = ServiceTicketValidatorTask.class.getSimpleName();

        /**
         * Callback target shared by both subclasses; the constructor guarantees it is non-null,
         * and it is only called from onPostExecute, which AsyncTask runs on the main thread.
         */
        final ECASClient.ECASResultCallbackHandler handler;

        public ValidatorTask(final ECASClient.ECASResultCallbackHandler handler){
            Logger.d(TAG, "Creating new instance");
            if (handler == null){
                throw new IllegalArgumentException("Handler cannot be null.");
            }
            this.handler    = handler;
        }

        /**
         * Runs on a worker thread and expects exactly one non-empty URL string. The argument check
         * sits before the try, so a bad argument is thrown rather than wrapped. Everything inside
         * the try, including a malformed URL or an I/O failure, is caught and stored in the result
         * object so onPostExecute can route it to the handler.
         */
        @Override
        protected ServiceTicketValidationResultVo doInBackground(String...params) {
            if (params == null || params.length != 1 || StringUtils.isEmptyOrNull(params[0])){
                throw new IllegalArgumentException("Expected exactly one parameter when executing the ValidatorTask.doInBackground method.");
            }

            EcasRestService.HttpResult result;
            String api = params[0];
            Logger.d(TAG, "Performing background task, api: %s", api);

            ServiceTicketValidationResultVo vo;

            try {
                // A new EcasRestService is created for each request; the request is always a GET.
                result  = (new EcasRestService()).get(new URL(api));
                Logger.d(TAG, "Received result: %s", result);
                // Status and body are kept for every HTTP status; deciding success or failure is
                // left to onPostExecute.
                vo      = new ServiceTicketValidationResultVo(result.getStatusCode(), result.getBody());
            } catch (Exception e) {
                Logger.e(TAG, e);
                vo      = new ServiceTicketValidationResultVo(e);
            }

            return vo;
        }

    }

    /**
     * <p>The <code>ServiceTicketValidatorTask</code> is an asynchronous task that takes care of processing
     * the result of the ECAS service ticket validation, leveraging the {@link ECASClient#validate validate
     * method}.</p>
     * <p>This worker also handles connection errors, while taking care of
     * parsing the result response.</p>
     */
    private static class ServiceTicketValidatorTask extends ValidatorTask {
        private final String TAG = ServiceTicketValidatorTask.class.getSimpleName();
        public ServiceTicketValidatorTask (final ECASClient.ECASResultCallbackHandler handler) {
            super(handler);
        }

        /**
         * @param result the {@link ServiceTicketValidationResultVo ServiceTicketValidationResultVo} result
         * of the asynchronous operation; if this parameter is <code>Null</code>, this method will
         * signal an exception
         */
        @Override
        protected void onPostExecute (final ServiceTicketValidationResultVo result) {

            // Decides in a fixed order. A null result or a captured exception goes to
            // processException. Any status other than 200 or 201 goes to processConnectionError
            // without parsing, so a 404 gives processConnectionError(404). Only a 200 or 201 body
            // is parsed as XML and searched for cas:authenticationSuccess.
            Logger.d(TAG, "Processing result data");
            if (result == null) {
                handler.processException(new Exception("No result received."));
            } else {
                if (result.getException() != null) {
                    handler.processException(result.getException());
                } else {
                    if (result.getStatus() != HttpURLConnection.HTTP_OK && result.getStatus() != HttpURLConnection.HTTP_CREATED) {
                        //connection error
                        handler.processConnectionError(result.getStatus());
                    } else {
                        //try to read response
                        boolean success = true;
                        try {
                            // The body is re-encoded as UTF-8 bytes so the parser can read it as a
                            // stream; a null body throws here and ends up in processException
                            // through the catch below.
                            InputStream is          =
                                    new ByteArrayInputStream(result.getResponse().getBytes("UTF-8"));
                            DocumentBuilderFactory builderFactory   = DocumentBuilderFactory.newInstance();
                            // refuse DTDs so that external entities are never resolved
                            builderFactory.setExpandEntityReferences(false);
                            // setFeature throws ParserConfigurationException when the parser does
                            // not know the feature; catching it keeps parsing going with entity
                            // expansion still disabled.
                            try {
                                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException ignored) {
                                // feature not supported by this parser
                            }
                            DocumentBuilder builder                 = builderFactory.newDocumentBuilder();
                            // The factory is left non-namespace-aware, so getElementsByTagName
                            // below matches the literal qualified name and the prefix must be
                            // exactly "cas".
                            Document document                       = builder.parse(is);
                            //PARSE THE DOCUMENT
                            NodeList successElements                =
                                    document.getElementsByTagName("cas:authenticationSuccess");

                            // Only the first success element is read; a response carrying
                            // cas:authenticationFailure instead yields an empty list and leads to
                            // processValidationError.
                            if (successElements != null && successElements.getLength() > 0){

                                final Map<String, String> attributes    = new HashMap<String, String>();
                                Element e                               = (Element) successElements.item(0);
                                NodeList children                       = e.getChildNodes();
                                List<String> groups                     = new ArrayList<String>();
                                List<String> strengths                  = new ArrayList<String>();

                                // Walks only the direct children. cas:groups and cas:strengths
                                // become lists; cas:authenticationFactors and "#text" nodes are
                                // skipped. Every other child is stored as node name to full text
                                // content, so <cas:user>jdoe</cas:user> gives "cas:user" → "jdoe",
                                // and a repeated name keeps the last value.
                                for (int i = 0; i < children.getLength(); i += 1){
                                    Node child = children.item(i);
                                    Logger.d(TAG, "Processing node: %s", child.getNodeName());
                                    if (child.getNodeName().equals("cas:groups")) {
                                        // A second cas:groups element replaces the earlier list
                                        // instead of adding to it; the same holds for
                                        // cas:strengths.
                                        groups = flattenNodeList(child.getChildNodes());
                                    } else if (child.getNodeName().equals("cas:strengths")) {
                                        strengths = flattenNodeList(child.getChildNodes());
                                    } else {
                                        if ("cas:authenticationFactors".equals(child.getNodeName()) || "#text".equals(child.getNodeName())) {
                                            Logger.d(TAG, "Ignoring node: %s", child.getNodeName());
                                            continue;
                                        }
                                        attributes.put(child.getNodeName(), child.getTextContent());
                                    }
                                }

                                // Each list is folded into one string with StringUtils.join under
                                // the same key; an empty list leaves the key absent from the map.
                                if (!groups.isEmpty()) attributes.put("cas:groups", StringUtils.join(groups));
                                if (!strengths.isEmpty()) attributes.put("cas:strengths", StringUtils.join(strengths));

                                // Called inside the try, so an exception thrown by the handler is
                                // caught below and also reported through processException.
                                handler.processData(attributes);

                            }else{
                                // Only a missing success element clears the flag; a parse
                                // exception leaves it true, so that case reaches the handler
                                // through processException alone.
                                success = false;
                            }

                        } catch (Exception e) {
                            handler.processException(e);
                        }

                        if (!success){
                            //No success element in the response
                            handler.processValidationError();
                        }
                    }
                }
            }
        }

        /**
         * Collects the text content of each node in the list and drops nodes whose text
         * StringUtils reports as empty or null. For example,
         * <cas:group>A</cas:group><cas:group>B</cas:group> contributes A and B in document order.
         */
        private List<String> flattenNodeList (final NodeList list) {
            final List<String> texts    = new ArrayList<String>();
            Node node                   = null;

            for (int i = 0; i < list.getLength(); i += 1) {
                node = list.item(i);
                if (StringUtils.isNotEmptyOrNull(node.getTextContent())) {
                    texts.add (node.getTextContent());
                }
            }

            return texts;
        }
    }

    /**
     * <p>The <code>DesktopProxyTicketRequestorTask</code> is an asynchronous task that takes care of processing
     * the result of the ECAS desktop proxy ticket requestor operation.</p>
     * <p>This worker also handles connection errors, while taking care of
     * parsing the result response.</p>
     */
    private static class DesktopProxyTicketRequestorTask extends ValidatorTask {
        /**
         * Classifies the result in the same order as ServiceTicketValidatorTask, but looks for
         * cas:proxySuccess and does no list handling.
         */
        private final String TAG = DesktopProxyTicketRequestorTask.class.getSimpleName();
        public DesktopProxyTicketRequestorTask (final ECASClient.ECASResultCallbackHandler handler) {
            super(handler);
        }

        /**
         * Every direct child of the first cas:proxySuccess element except "#text" nodes is copied
         * as name to text. For example, <cas:proxyTicket>PT-1</cas:proxyTicket> gives
         * "cas:proxyTicket" → "PT-1". A missing element leads to processValidationError, and a
         * parse failure leads to processException.
         */
        @Override
        protected void onPostExecute (final ServiceTicketValidationResultVo result) {

            Logger.d(TAG, "Processing result data");
            if (result == null) {
                handler.processException(new Exception("No result received."));
            } else {
                if (result.getException() != null) {
                    handler.processException(result.getException());
                } else {
                    if (result.getStatus() != HttpURLConnection.HTTP_OK && result.getStatus() != HttpURLConnection.HTTP_CREATED) {
                        //connection error
                        handler.processConnectionError(result.getStatus());
                    } else {
                        //try to read response
                        boolean success = true;
                        try {
                            InputStream is          =
                                    new ByteArrayInputStream(result.getResponse().getBytes("UTF-8"));
                            DocumentBuilderFactory builderFactory   = DocumentBuilderFactory.newInstance();
                            // refuse DTDs so that external entities are never resolved
                            builderFactory.setExpandEntityReferences(false);
                            try {
                                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException ignored) {
                                // feature not supported by this parser
                            }
                            DocumentBuilder builder                 = builderFactory.newDocumentBuilder();
                            Document document                       = builder.parse(is);
                            //PARSE THE DOCUMENT
                            NodeList successElements                =
                                    document.getElementsByTagName("cas:proxySuccess");

                            if (successElements != null && successElements.getLength() > 0){

                                final Map<String, String> attributes    = new HashMap<String, String>();
                                Element e                               = (Element)successElements.item(0);
                                NodeList children                       = e.getChildNodes();

                                for (int i = 0; i < children.getLength(); i += 1){
                                    Node child = children.item(i);
                                    Logger.d(TAG, "Processing node: %s", child.getNodeName());
                                    if ("#text".equals(child.getNodeName())) {
                                        Logger.d(TAG, "Ignoring node: %s", child.getNodeName());
                                        continue;
                                    }
                                    attributes.put(child.getNodeName(), child.getTextContent());
                                }

                                handler.processData(attributes);

                            } else {
                                success = false;
                            }

                        } catch (Exception e) {
                            handler.processException(e);
                        }

                        if (!success){
                            //No success element in the response
                            handler.processValidationError();
                        }
                    }
                }
            }
        }
    }
    // </editor-fold>


    /**
     * <p>This class is used to provide the ServiceTicketValidatorTask asynchronous task with
     * a specialized result that wraps the result of the service ticket validation result.<br />
     * <br />
     * This class is an components of SDK-defined business logic and is not intended to be used
     * by library clients.</p>
     */
    private static class ServiceTicketValidationResultVo {
        /**
         * Stays 0 when the object is built from an exception; both onPostExecute methods check the
         * exception first, so that 0 is never reported as a connection error.
         */
        private int status;
        private String response         = null;
        private Exception exception     = null;

        /**
         * Holds a completed HTTP exchange; the exception stays null, which is how onPostExecute
         * tells this case apart.
         */
        public ServiceTicketValidationResultVo(final int status, final String responseBody){
            this.status     = status;
            this.response   = responseBody;
        }

        /**
         * Holds a failed request; the response stays null and the status stays 0.
         */
        public ServiceTicketValidationResultVo (final Exception e) {
            this.exception  = e;
        }

        public String getResponse(){
            return this.response;
        }

        public Exception getException(){
            return this.exception;
        }

        public int getStatus(){ return this.status;}
    }




    /**
     * Defines methods for leveraging the ECAS mobile/desktop capabilities of the SDK.
     */
    private static class ECASMobileClient implements ECASClient {
        private final String TAG = ECASMobileClient.class.getSimpleName();
        /**
         * Set by both constructors and read by every URL builder and by the overloads that fall
         * back to configured URLs.
         */
        private ECASProperties properties = null;

        /**
         * Creates a client using the properties loaded from the raw resource.
         */
        public ECASMobileClient () {
            // Loading happens after construction, so on an IOException the client keeps the
            // defaults of a new ECASProperties, and dumpProperties is skipped because it follows
            // the load.
            properties = new ECASProperties();

            try {
                properties.loadFromRaw();
                dumpProperties();
            } catch(IOException e){
                Logger.e(TAG, e);
            }
        }

        /**
         * Creates a client using the given properties.
         */
        public ECASMobileClient(final ECASProperties properties){
            this.properties     = properties;
            // Debug logging only; it does not change the properties.
            dumpProperties();
        }

        /**
         * Writes each setting to the debug log. A null assurance level is shown as NOT SET and its
         * validation path as unknown, whereas constructValidationUrl uses
         * ECASAssuranceLevel.INTERNAL's path in that case.
         */
        private void dumpProperties(){
            Logger.d(TAG, "* Base url                    : %s", properties.getBaseUrl());
            Logger.d(TAG, "* Request full user details   : %s", String.valueOf(properties.getRequestFullUserDetails()));
            Logger.d(TAG, "* Request desktop proxy ticket: %s", String.valueOf(properties.getRequestDesktopGrantingTicket()));
            Logger.d(TAG, "* Assurance level set to      : %s",
                    this.properties.getAssuranceLevel() != null ? this.properties.getAssuranceLevel().name() : "NOT SET");
            Logger.d(TAG, "* Service validation          : %s",
                    (this.properties.getAssuranceLevel() != null) ? this.properties.getAssuranceLevel().getValidationUrl() : "unknown");

            Logger.d(TAG, "* Setting group filters to    : ");
            if (getProperties().getGroupFilters() != null) {
                for (String group : getProperties().getGroupFilters()) {
                    Logger.d(TAG, "  - %s", group);
                }
            }
        }

        @Override
        public ECASProperties getProperties () {
            return this.properties;
        }

        @Override
        @Deprecated
        public Uri getServiceUrl(final @NonNull Context context){
            PackageManager manager  = context.getPackageManager();
            ApplicationInfo info    = context.getApplicationInfo();
            String applicationName  =
                    (String) (info != null ? manager.getApplicationLabel(info) : "(unknown)");

            return Uri.parse(
                    String.format(
                            "https://localhost/android/%s?callback=%s",
                            Uri.encode(applicationName),
                            Uri.encode(this.getProperties().getServiceUrl())
                    )
            );
        }

        @Override
        public void requestECASMobileAppAuthentication(final Context context, final Uri callbackUri) {
            // Checks run in order: arguments, app installed, callback resolvable, launch intent
            // owned by the ECAS package. Each failure throws before any activity starts, and the
            // authentication result comes back later through callbackUri, not from this method.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }

            if (callbackUri == null) {
                throw new IllegalArgumentException("CallbackUri cannot be null.");
            }

            if (!ECASMobile.isECASMobileAppInstalled(context)) {
                throw new ECASMobileAppNotInstalledException();
            }

            PackageManager pm = context.getPackageManager();
            /* ensure that the callback url can be handled by an installed activity */
            if (pm.resolveActivity(new Intent(Intent.ACTION_VIEW, callbackUri), PackageManager.MATCH_DEFAULT_ONLY) == null) {
                Logger.d(TAG, "It seems that the url (" + callbackUri.toString() + " cannot be called remotely");
                throw new RemoteCallbackValidationException(callbackUri);
            }

            String targetUrl = constructECASMobileCallbackUrl(callbackUri);

            Logger.d(TAG, "Attempting to open: %s", targetUrl);

            Uri targetUri       = Uri.parse(targetUrl);
            Intent intent       = new Intent(Intent.ACTION_VIEW, targetUri);
            ResolveInfo info    = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            // NPE protection
            if (info == null || info.activityInfo == null || !info.activityInfo.packageName.equalsIgnoreCase(ECAS_MOBILE_PACKAGE)) {
                throw new ECASMobileAppInvocationException();
            }

            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Context that
            // is not an Activity, for example the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        public void requestDesktopProxyTicket(@NonNull String proxyGrantingTicket,
                                              @NonNull Uri serviceUrl,
                                              @NonNull ECASResultCallbackHandler handler) {

            // Uses the configured base URL as the ECAS base and forwards to the four-argument
            // overload.
            requestDesktopProxyTicket(
                    proxyGrantingTicket,
                    serviceUrl,
                    Uri.parse(properties.getBaseUrl()),
                    handler
            );
        }

        @Override
        public void requestDesktopProxyTicket(@NonNull String proxyGrantingTicket,
                                              @NonNull Uri serviceUrl,
                                              @NonNull Uri ecasBaseUrl,
                                              @NonNull ECASResultCallbackHandler handler) {
            /* scheduling the requestor task */
            DesktopProxyTicketRequestorTask task = new DesktopProxyTicketRequestorTask(handler);
            // The task constructor checks the handler first; the URL builder then throws
            // synchronously on bad arguments, before anything runs in the background. Each call
            // uses a new task because an AsyncTask can be executed only once.
            task.execute(constructDesktopTicketServiceUrl(ecasBaseUrl, proxyGrantingTicket, serviceUrl));
        }

        @Override
        public void validate(@NonNull Context context,
                             @NonNull String serviceTicket,
                             @NonNull Uri serviceUrl,
                             Uri ecasEnvironment,
                             ECASResultCallbackHandler handler){
            // Checked here before any URL is built, so a null handler is reported even when the
            // other arguments are also invalid.
            if (handler == null) {
                throw new IllegalArgumentException("Handler cannot be null.");
            }
            /* scheduling the validation task */
            ServiceTicketValidatorTask validatorTask = new ServiceTicketValidatorTask(handler);
            validatorTask.execute(constructValidationUrl(ecasEnvironment, serviceTicket, serviceUrl));
        }

        @Override
        public void validate(@NonNull Context context,
                             @NonNull String serviceTicket,
                             @NonNull Uri ecasEnvironment,
                             ECASResultCallbackHandler handler){
            // Uses the configured service URL as the service parameter and the given environment
            // as the ECAS base.
            this.validate(context, serviceTicket, Uri.parse(getProperties().getServiceUrl()), ecasEnvironment, handler);
        }

        @Override
        public void validate(@NonNull Context context,
                             @NonNull String serviceTicket,
                             @NonNull ECASResultCallbackHandler handler){
            // Uses the configured base URL as the environment, so together with the overload above
            // both values come from the properties.
            this.validate(context, serviceTicket, Uri.parse(getProperties().getBaseUrl()), handler);
        }

        /**
         * Builds <environment>/<validation path>?service=<enc service>&ticket=<enc ticket>, then
         * appends optional flags. For example, service S, ticket ST-1, full user details on, proxy
         * off and filters [a, b] give E/V?service=enc(S)&ticket=ST-1&userDetails=true&groups=a,b.
         */
        private String constructValidationUrl(final Uri ecasEnvironment,
                                              final String serviceTicket,
                                              final Uri serviceUrl){
            if (ecasEnvironment == null) {
                throw new IllegalArgumentException("EcasEnvironment cannot be null.");
            }

            if (StringUtils.isEmptyOrNull(serviceTicket)) {
                throw new IllegalArgumentException("Ticket cannot be null");
            }

            if (serviceUrl == null) {
                throw new IllegalArgumentException("ServiceUrl cannot be null");
            }

            // 255 is only the starting capacity; the builder grows for longer URLs.
            StringBuilder sb = new StringBuilder(255);
            sb.append(ecasEnvironment.toString());
            //Service validation, simple url
            sb.append("/");

            // Without a configured assurance level, the INTERNAL level's validation path is used.
            if (this.properties.getAssuranceLevel() == null) {
                sb.append(ECASAssuranceLevel.INTERNAL.getValidationUrl());
            } else {
                sb.append(this.properties.getAssuranceLevel().getValidationUrl());
            }

            //Service
            sb.append(String.format("?service=%s", Uri.encode(serviceUrl.toString())));
            //Ticket
            sb.append(String.format("&ticket=%s", Uri.encode(serviceTicket)));
            //Full user details
            if (properties.getRequestFullUserDetails()){
                sb.append("&userDetails=true");
            }

            // Appending Desktop Proxy setting
            if (properties.getRequestDesktopGrantingTicket()){
                sb.append("&proxyGrantingProtocol=DESKTOP");
            }

            //If the filter configuration exists, proceed to append the filter list
            if (properties.getGroupFilters() != null && properties.getGroupFilters().size() > 0){
                // Each group is encoded on its own, so a comma inside a group name becomes %2C and
                // cannot split it. The separator is added only when the builder is non-empty, so
                // for ["", "a"] the first group adds nothing and the result is just "a". The
                // capacity is only a sizing hint.
                StringBuilder filterBuilder = new StringBuilder(properties.getGroupFilters().size() * 7);

                for (String group : properties.getGroupFilters()){
                    if (!"".equalsIgnoreCase(filterBuilder.toString())){
                        filterBuilder.append(",");
                    }
                    filterBuilder.append(Uri.encode(group));
                }

                sb.append("&groups=");
                sb.append(filterBuilder);
            }

            return sb.toString();
        }

        private String constructDesktopTicketServiceUrl(final Uri ecasEnvironment,
                                                        final String proxyTicket,
                                                        final Uri serviceUrl){
            if (ecasEnvironment == null) {
                throw new IllegalArgumentException("EcasEnvironment cannot be null.");
            }

            if (StringUtils.isEmptyOrNull(proxyTicket)) {
                throw new IllegalArgumentException("Ticket cannot be null");
            }

            if (serviceUrl == null) {
                throw new IllegalArgumentException("ServiceUrl cannot be null");
            }

            return String.format(ECAS_PGT_TICKET, ecasEnvironment.toString(),
                                    proxyTicket,
                                    Uri.encode(serviceUrl.toString()));
        }

        private String constructECASMobileCallbackUrl(final Uri callbackUri) {
            if (callbackUri == null) {
                throw new IllegalArgumentException("Url cannot be null.");
            }

            return String.format(ECAS_APP_M2MAUTH, Uri.encode(callbackUri.toString()));
        }
    }
}
