package eu.europa.ec.ecasmobile.client.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.europa.ec.ecasmobile.client.ECASAssuranceLevel;
import eu.europa.ec.ecasmobile.client.exception.InvalidAssuranceLevelException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds values for each property of the ECASClient instance obtained from the framework specific
 * configuration file (res/raw/ecasmobile.xml)
 */
public class ECASProperties {


    /*
     * Logging TAG
     */
    private static final String TAG = ECASProperties.class.getSimpleName();

    /**
     * This name of this file should be:  ecasmobile.xml be placed under the 'raw' resources
     * only if the configuration is done in that manner
     */
    private final static String ECAS_MOBILE_PROPERTIES = "res/raw/ecasmobile.xml";

    /**
     * The url of the ECAS server instance. The default is the server EU-LOGIN server.
     */
    private String baseUrl = "https://ecas.ec.europa.eu";

    /**
     * The url of the resource that is protected by ECAS
     */
    private String serviceUrl;

    /**
     * Controls whether full user details will be requested once the ticket has been
     * validated successfully.
     */
    private boolean requestFullUserDetails = Boolean.TRUE;

    /**
     * Controls whether a desktop granting ticket will be obtained.
     */
    private boolean requestDesktopGrantingTicket = Boolean.TRUE;

    /**
     * A filter which will restrict the groups that can be obtained. The implicit filter is "*".
     */
    private Set<String> groupFilters = new HashSet<String>();

    /**
     * The assurance level of system.
     */
    private ECASAssuranceLevel assuranceLevel;


    /**
     * Instantiates a new this class.
     */
    public ECASProperties() {
        // Defaults apply until setters or a parsed file replace them. A single "*" filter is the
        // implicit "all groups" filter, and a GROUP_FILTERS entry replaces the whole set rather
        // than adding to it.
        groupFilters.add("*");
        assuranceLevel = ECASAssuranceLevel.INTERNAL;
    }

    /**
     * Returns the base url of the ECAS server
     *
     * @return the base url of the ECAS server.
     */
    @Nullable
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Sets the base url of the ECAS server. It does not check if the specified value is correct.
     *
     * @param baseUrl the base url of the ECAS server
     */
    public void setBaseUrl(@NonNull String baseUrl) {

        // Empty or null is rejected, so this setter cannot clear the default server. The parser
        // likewise keeps the default when ECAS_BASE_URL is empty.
        if (StringUtils.isEmptyOrNull(baseUrl)) {
            throw new IllegalArgumentException("BaseUrl should not be empty or null");
        }

        this.baseUrl = baseUrl;
    }

    /**
     * Gets the request full user details.
     *
     * @return the request full user details
     */
    public boolean getRequestFullUserDetails() {
        return requestFullUserDetails;
    }

    /**
     * Sets the request full user details.
     *
     * @param requestFullUserDetails the new request full user details
     */
    public void setRequestFullUserDetails(boolean requestFullUserDetails) {
        this.requestFullUserDetails = requestFullUserDetails;
    }

    /**
     * Gets the request desktop granting ticket.
     *
     * @return the request desktop granting ticket
     */
    public boolean getRequestDesktopGrantingTicket() {
        return requestDesktopGrantingTicket;
    }

    /**
     * Sets the request desktop granting ticket.
     *
     * @param requestDesktopGrantingTicket the new request desktop granting ticket
     */
    public void setRequestDesktopGrantingTicket(boolean requestDesktopGrantingTicket) {
        this.requestDesktopGrantingTicket = requestDesktopGrantingTicket;
    }

    /**
     * Gets the group filter.
     *
     * @return the group filter
     */
    @Nullable
    public Set<String> getGroupFilters() {
        // Returns the stored set itself, so changes made by the caller change this instance's
        // filters.
        return groupFilters;
    }

    /**
     * Sets the group filter.
     *
     * @param groupFilter the new group filter
     */
    public void setGroupFilters(Set<String> groupFilter) {
        // Stores the given set as is, without copying. Null is accepted here.
        this.groupFilters = groupFilter;
    }

    /**
     * Gets the assurance level.
     *
     * @return the assurance level
     */
    @Nullable
    public ECASAssuranceLevel getAssuranceLevel() {
        return assuranceLevel;
    }

    /**
     * Sets the assurance level.
     *
     * @param assuranceLevel the new assurance level
     */
    public void setAssuranceLevel(ECASAssuranceLevel assuranceLevel) {
        this.assuranceLevel = assuranceLevel;
    }

    @Nullable
    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String url) {
        this.serviceUrl = url;
    }

    /**
     * Loads the properties file from "res/raw/ecasmobile.xml". This assumes by default that you are
     * configuring ECASClient in this manner.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void loadFromRaw() throws IOException {
        loadFromRaw(ECAS_MOBILE_PROPERTIES);
    }

    /**
     * Load from raw.
     *
     * @param fileName the file name
     * @throws java.io.IOException Signals that an I/O exception has occurred.
     */
    public void loadFromRaw(@NonNull String fileName) throws IOException {

        // The name is resolved as a class-loader resource path, not as an Android resource id. A
        // missing resource gives null, which is turned into an IOException.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(fileName);

        if (is == null) {
            throw new IOException("Unable to open file from : " + fileName);
        }

        Logger.d(TAG, "We found the  properties file: %s", fileName);
        // parseConfigurationFile closes the stream in every case, so the caller must not reuse it.
        parseConfigurationFile(is);
    }

    /**
     * Parses the configuration file.
     *
     * @param in the input stream representing the file
     * @throws java.io.IOException Signals that an I/O exception has occurred.
     */
    private void parseConfigurationFile(InputStream in) throws IOException {
        try {

            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document document = db.parse(in);
            Element element = document.getDocumentElement();

            NodeList nodeList = element.getChildNodes();
            Node node = null;
            String nodeName = null;

            // Only direct children of the root element are read; nested elements are never
            // visited. If a name appears twice, the later entry overwrites the earlier one.
            for (int i = 0; i < nodeList.getLength(); i++) {
                node = nodeList.item(i);
                nodeName = node.getNodeName();

                // Whitespace text nodes between elements are named "#text", so they fall through
                // both branches and are ignored.
                if ("string".equals(nodeName)) {
                    nodeName = node.getAttributes().getNamedItem("name").getNodeValue();

                    if ("ECAS_BASE_URL".equals(nodeName)) {
                        if (!StringUtils.isEmptyOrNull(node.getTextContent())) {
                            baseUrl = node.getTextContent();
                        }
                    } else if ("ASSURANCE_LEVEL".equals(nodeName)) {
                        String assuranceLevel = node.getTextContent();
                        try {
                            // valueOf needs the exact enum constant name, case included. Any other
                            // text aborts parsing with InvalidAssuranceLevelException, and values
                            // set by earlier entries are kept.
                            this.assuranceLevel = ECASAssuranceLevel.valueOf(assuranceLevel);
                        } catch (IllegalArgumentException e) {
                            throw new InvalidAssuranceLevelException(String.format("Could not match assurance level [%s]. Please check the config file (might be in %s)", assuranceLevel, ECAS_MOBILE_PROPERTIES), e);
                        }
                    } else if ("GROUP_FILTERS".equals(nodeName)) {
                        String groupFilters = node.getTextContent();
                        if (!StringUtils.isEmptyOrNull(groupFilters)) {
                            // Values are split on commas without trimming. For example, "A,B"
                            // gives {A, B}, "A, B" gives {A, " B"}, "A,A" collapses to {A}, and
                            // "A," gives {A} because split drops trailing empty strings. An empty
                            // value leaves the previous set in place.
                            if (!groupFilters.contains(",")) {
                                this.groupFilters = new HashSet<String>(1);
                                this.groupFilters.add(groupFilters);
                            } else {
                                String[] filters = groupFilters.split(",");
                                this.groupFilters = new HashSet<String>(filters.length);
                                Collections.addAll(this.groupFilters, filters);
                            }
                        }
                    } else if ("SERVICE_URL".equals(nodeName)) {
                        // Unlike ECAS_BASE_URL, this value is stored even when it is empty.
                        this.serviceUrl = node.getTextContent();
                    }
                } else if ("boolean".equals(nodeName)) {
                    nodeName = node.getAttributes().getNamedItem("name").getNodeValue();
                    String rawVal = node.getTextContent();

                    // Validate!!!
                    if (!"true".equalsIgnoreCase(rawVal) && !"false".equalsIgnoreCase(rawVal)) {
                        // This check runs before the name is matched, so even a boolean entry with
                        // an unrecognised name aborts parsing if its value is not true or false.
                        throw new IllegalArgumentException("Expected values for <" + nodeName
                                + "> can only be: " + "true or false");
                    }

                    // Case is ignored, so "TRUE" and "False" are both accepted.
                    boolean val = "true".equalsIgnoreCase(rawVal);

                    // Boolean entries with any other name are validated and then ignored.
                    if ("REQUEST_FULL_USERDETAILS".equals(nodeName)) {
                        this.requestFullUserDetails = val;

                    } else if ("REQUEST_DGT".equals(nodeName)) {
                        this.requestDesktopGrantingTicket = val;
                    }
                }
            }

        } catch (SAXException | ParserConfigurationException e) {
            // XML and parser-setup errors reach the caller as an IOException; every value assigned
            // before the failure is kept.
            throw new IOException(e);
        } finally {
            // Runs on success and on every exception, including the runtime ones thrown above.
            in.close();
        }

    }
}
