/*
 * Checks how ECASProperties reads its settings from raw XML resources. The configured file fills
 * every field. Empty entries keep the defaults. A file with an unknown assurance level, one with
 * an unparsable boolean, and a missing file are each refused with their own exception.
 */
package eu.europa.ec.ecasmobile.client.util;

import static eu.europa.ec.ecasmobile.client.CasTestSupport.BASE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.SERVICE_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import eu.europa.ec.ecasmobile.client.ECASAssuranceLevel;
import eu.europa.ec.ecasmobile.client.ECASMobile;
import eu.europa.ec.ecasmobile.client.exception.InvalidAssuranceLevelException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the configuration from res/raw/ecasmobile.xml. */
@RunWith(RobolectricTestRunner.class)
public class ECASPropertiesTest {

    @Test
    public void clientTakesTheSettingsOfTheRawFile() {
        ECASProperties properties = ECASMobile.getECASMobileClient().getProperties();

        assertEquals(BASE_URL, properties.getBaseUrl());
        assertEquals(SERVICE_URL, properties.getServiceUrl());
        assertEquals(ECASAssuranceLevel.INTERNAL, properties.getAssuranceLevel());
        // The group filters are compared as a set, so their order in the file does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("DIGIT_A", "COMM_X")), properties.getGroupFilters());
        assertFalse(properties.getRequestFullUserDetails());
        assertTrue(properties.getRequestDesktopGrantingTicket());
    }

    @Test
    public void emptyEntriesKeepTheDefaults() throws IOException {
        ECASProperties properties = new ECASProperties();
        // This raw file has entries without values.
        properties.loadFromRaw("empty-entries.xml");

        // A fresh instance supplies the default, so the test does not depend on what the default
        // is.
        assertEquals(new ECASProperties().getBaseUrl(), properties.getBaseUrl());
        // With no group given, the filters hold only the wildcard *.
        assertEquals(new HashSet<String>(Arrays.asList("*")), properties.getGroupFilters());
    }

    @Test
    public void badOrMissingFilesAreRefused() {
        // An unknown level is wrapped in InvalidAssuranceLevelException, a bad boolean raises
        // IllegalArgumentException, and a missing file raises IOException.
        assertThrows(InvalidAssuranceLevelException.class, () -> new ECASProperties().loadFromRaw("invalid-assurance.xml"));
        assertThrows(IllegalArgumentException.class, () -> new ECASProperties().loadFromRaw("invalid-boolean.xml"));
        assertThrows(IOException.class, () -> new ECASProperties().loadFromRaw("missing.xml"));
    }
}
