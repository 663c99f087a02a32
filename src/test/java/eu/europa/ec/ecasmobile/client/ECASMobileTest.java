/*
 * Exercises the client from ECASMobile end to end against the local EcasServer started by the
 * class rule. It covers validation with configured and custom properties, the routing of each
 * failure kind to its own callback, desktop granting and proxy tickets, launching the ECAS Mobile
 * app, and the deprecated service url. Tickets come from logging in over HTTP, before the client
 * is called. The client's asynchronous results are awaited through RecordingHandler.
 */
package eu.europa.ec.ecasmobile.client;

import static eu.europa.ec.ecasmobile.client.CasTestSupport.BASE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.SERVICE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.casServer;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.addActivity;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.installEcasMobileApp;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.serviceTicket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import eu.europa.ec.ecasmobile.client.CasTestSupport.RecordingHandler;
import eu.europa.ec.ecasmobile.client.exception.ECASMobileAppNotInstalledException;
import eu.europa.ec.ecasmobile.client.exception.RemoteCallbackValidationException;
import eu.europa.ec.ecasmobile.client.util.ECASProperties;

import ecas.EcasServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 6: the library's client against the CAS login server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ECASMobileTest {

    @ClassRule
    public static final ExternalResource SERVER = casServer();
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void customPropertiesChooseTheServer() throws Exception {
        // A second server, one port above the default, shows that the base url in the properties
        // decides where validation goes. It is stopped in finally, so the port is freed even on
        // failure.
        EcasServer other = new EcasServer(EcasServer.DEFAULT_PORT + 1);
        try {
            ECASProperties properties = new ECASProperties();
            properties.setBaseUrl("http://127.0.0.1:" + (EcasServer.DEFAULT_PORT + 1));
            properties.setServiceUrl("https://other.example.com/");
            // The ticket is issued by the second server for the custom service url, so validation
            // succeeds only if the client uses both settings.
            String ticket = serviceTicket(properties.getBaseUrl(), properties.getServiceUrl());

            RecordingHandler handler = new RecordingHandler();
            ECASMobile.getECASMobileClient(properties).validate(context, ticket, handler);

            assertEquals("jdoe", handler.await().data.get("cas:user"));
        } finally {
            other.stop();
        }
        // A null properties object is refused at once with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ECASMobile.getECASMobileClient(null));
    }

    @Test
    public void validationReportsTheAttributesOfTheUser() throws Exception {
        String ticket = serviceTicket(BASE_URL, SERVICE_URL);
        ECASClient client = ECASMobile.getECASMobileClient();

        RecordingHandler handler = new RecordingHandler();
        client.validate(context, ticket, handler);

        handler.await();
        assertEquals("jdoe", handler.data.get("cas:user"));
        // The groups arrive as one comma-joined value, matching the two group filters of the raw
        // file.
        assertEquals("DIGIT_A,COMM_X", handler.data.get("cas:groups"));
        assertEquals("PASSWORD", handler.data.get("cas:strengths"));
        // An attribute missing from the answer has no key at all, rather than an empty value.
        assertFalse(handler.data.containsKey("cas:authenticationFactors"));
    }

    @Test
    public void validationFailuresReachTheirOwnCallbacks() throws Exception {
        // One ticket serves all five cases. The first validation consumes it, and each later case
        // fails for its own reason.
        String ticket = serviceTicket(BASE_URL, SERVICE_URL);
        ECASClient client = ECASMobile.getECASMobileClient();
        RecordingHandler first = new RecordingHandler();
        client.validate(context, ticket, first);
        assertNotNull(first.await().data);

        // Validating the same ticket again gets an answer that is not a success. It lands in
        // processValidationError, not in processException.
        RecordingHandler reused = new RecordingHandler();
        client.validate(context, ticket, reused);
        assertTrue(reused.await().validationError);
        assertNull(reused.exception);

        RecordingHandler notFound = new RecordingHandler();
        // An unknown path answers 404, which reaches processConnectionError with that status.
        client.validate(context, ticket, Uri.parse(BASE_URL + "/nothing"), notFound);
        assertEquals(Integer.valueOf(404), notFound.await().connectionError);

        RecordingHandler notXml = new RecordingHandler();
        // The validation path follows the base url after a slash, so it ends up inside the page
        // parameter and the request reaches the login page. Its answer cannot be parsed, so it
        // arrives as an exception, not as a validation error.
        client.validate(context, ticket, Uri.parse(BASE_URL + "/cas/login?page="), notXml);
        assertNotNull(notXml.await().exception);
        assertFalse(notXml.validationError);

        RecordingHandler unreachable = new RecordingHandler();
        // The test expects nothing to answer on this local port, so the connection fails and the
        // failure reaches processException.
        client.validate(context, ticket, Uri.parse("http://127.0.0.1:1"), unreachable);
        assertNotNull(unreachable.await().exception);
    }

    @Test
    public void desktopGrantingTicketGivesProxyTickets() throws Exception {
        ECASClient client = ECASMobile.getECASMobileClient();
        RecordingHandler validation = new RecordingHandler();
        client.validate(context, serviceTicket(BASE_URL, SERVICE_URL), validation);
        // The raw file asks for a desktop granting ticket, so the validation answer carries one
        // with the DGT- prefix.
        String grantingTicket = validation.await().data.get("cas:proxyGrantingTicket");
        assertTrue(grantingTicket.startsWith("DGT-"));

        RecordingHandler proxy = new RecordingHandler();
        client.requestDesktopProxyTicket(grantingTicket, Uri.parse("https://desktop.example.com/"), proxy);
        assertTrue(proxy.await().data.get("cas:proxyTicket").startsWith("PT-"));

        RecordingHandler unknown = new RecordingHandler();
        // A granting ticket the server never issued gets a failure answer, reported as a
        // validation error.
        client.requestDesktopProxyTicket("DGT-unknown", Uri.parse("https://desktop.example.com/"), unknown);
        assertTrue(unknown.await().validationError);
    }

    @Test
    public void ecasMobileAppIsStartedWithTheCallback() {
        ECASClient client = ECASMobile.getECASMobileClient();
        Uri callback = Uri.parse("myapp://signed-in?state=1");

        // Under Robolectric no activity handles the ecas scheme, so the app counts as missing and
        // the request throws.
        assertFalse(ECASMobile.isECASMobileAppInstalled(context));
        assertThrows(ECASMobileAppNotInstalledException.class,
                () -> client.requestECASMobileAppAuthentication(context, callback));

        installEcasMobileApp(context);
        assertTrue(ECASMobile.isECASMobileAppInstalled(context));
        // With the app present, the request still throws while no activity handles the caller's
        // own callback scheme.
        assertThrows(RemoteCallbackValidationException.class,
                () -> client.requestECASMobileAppAuthentication(context, callback));

        // An activity of this package for the callback scheme lets the request go through.
        addActivity(context, new ComponentName(context.getPackageName(), "eu.example.SignedInActivity"), "myapp");
        client.requestECASMobileAppAuthentication(context, callback);

        Intent started = shadowOf(context).getNextStartedActivity();
        // The whole callback uri, query included, is percent-encoded into one callback parameter
        // of an ecas link.
        assertEquals("ecas://m2mauth/?callback=" + Uri.encode(callback.toString()), started.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is required because the context is the Application, not an
        // Activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void serviceUrlNamesTheApp() {
        // nonLocalizedLabel gives the app a label without a string resource.
        context.getApplicationInfo().nonLocalizedLabel = "My App";

        Uri uri = ECASMobile.getECASMobileClient().getServiceUrl(context);

        // Example: the label My App becomes the path segment My%20App, and the configured service
        // url follows, encoded, as the callback parameter.
        assertEquals("https://localhost/android/My%20App?callback=" + Uri.encode(SERVICE_URL), uri.toString());
    }
}
