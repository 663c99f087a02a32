/*
 * Shared fixtures for the Robolectric tests. A JUnit rule runs the local EcasServer on its default
 * port for a test class. A login posts the form over HTTP and stops at the redirect, so its ticket
 * can be read. A polling loop pumps the main looper until an asynchronous callback lands. Package
 * manager entries make VIEW intents of a scheme resolvable. RecordingHandler stores whichever
 * callback arrives, and its await() waits on that through idleUntil.
 */
package eu.europa.ec.ecasmobile.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import ecas.EcasServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * What the tests share: the stand-in's address, a login as a browser does it, a handler that
 * records its call, and the ECAS Mobile app on Robolectric's package manager.
 */
public final class CasTestSupport {

    /** ECAS_BASE_URL and SERVICE_URL of the test copy of res/raw/ecasmobile.xml */
    public static final String BASE_URL = "http://127.0.0.1:" + EcasServer.DEFAULT_PORT;
    public static final String SERVICE_URL = "https://myapp.example.com/app";

    private CasTestSupport() {}

    /** Starts the stand-in at BASE_URL for a test class, as its @ClassRule. */
    public static ExternalResource casServer() {
        // Used as a @ClassRule, this gives one server per test class. ExternalResource calls
        // after() even when a test fails, so the port is freed.
        return new ExternalResource() {
            private EcasServer server;

            @Override
            protected void before() throws Exception {
                server = new EcasServer(EcasServer.DEFAULT_PORT);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /**
     * Posts the user and password to the login form at loginUrl and returns where it redirects,
     * or null when it does not.
     */
    public static String login(String loginUrl, String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        // Redirects are not followed, so the Location header, which carries the service url with
        // its ticket, can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("username=" + Uri.encode(user) + "&password=" + Uri.encode(password)).getBytes("UTF-8"));
        out.close();
        // Reading the header sends the request. The result is null when the answer has no Location
        // header.
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** Logs jdoe in for the service at the server at baseUrl and returns the service ticket. */
    public static String serviceTicket(String baseUrl, String service) throws Exception {
        String location = login(baseUrl + "/cas/login?service=" + Uri.encode(service), "jdoe", "secret");
        // getQueryParameter returns the decoded ticket. A null location, from a failed login,
        // makes Uri.parse throw, so the test fails here.
        return Uri.parse(location).getQueryParameter("ticket");
    }

    /** Runs the main looper until the condition holds, while the background work goes on. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows ten seconds. idle() runs what was posted to the main looper, where results are
        // delivered, and the short sleep lets background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a condition met at the deadline
        // still passes. Otherwise the test fails with the message timed out.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Installs the ECAS Mobile app, with an activity for the ecas scheme. */
    public static void installEcasMobileApp(Context context) {
        addActivity(context, new ComponentName("eu.europa.ec.ecas", "eu.europa.ec.ecas.AuthenticationActivity"), "ecas");
    }

    /** Adds an activity of the app that views links of the scheme. */
    public static void addActivity(Context context, ComponentName activity, String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is registered first, then the filter that lets a VIEW intent with a link of
        // this scheme resolve to it. addActivityIfNotPresent keeps repeated calls from registering
        // the activity twice.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Records the call that a validation or a proxy ticket request ends in. */
    public static class RecordingHandler implements ECASClient.ECASResultCallbackHandler {
        /**
         * Public so that tests can read them directly. Each stays null or false until its callback
         * runs.
         */
        public Map<String, String> data;
        public Exception exception;
        public boolean validationError;
        public Integer connectionError;

        public void processData(Map<String, String> data) {
            this.data = data;
        }

        public void processException(Exception e) {
            this.exception = e;
        }

        public void processValidationError() {
            this.validationError = true;
        }

        public void processConnectionError(int statusCode) {
            this.connectionError = statusCode;
        }

        /** Waits for the call. */
        public RecordingHandler await() throws InterruptedException {
            // Returns as soon as any one of the four callbacks has run. It does not check which
            // one.
            idleUntil(() -> data != null || exception != null || validationError || connectionError != null);
            return this;
        }
    }
}
