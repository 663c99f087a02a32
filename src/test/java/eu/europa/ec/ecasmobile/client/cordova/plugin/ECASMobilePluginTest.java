/*
 * Drives ECASMobilePlugin through execute() with JSON arguments, the way Cordova dispatches plugin
 * actions, against the local EcasServer. Each test builds a fresh AppCompatActivity and
 * initialises the plugin with it. It captures the PluginResult in RecordingCallbackContext. Its
 * await() pumps the main looper until a result arrives, checks the status, and parses the message
 * as a JSON object. Errors come back as objects with an error code, plus the index of the argument
 * when one argument is bad. Web view login steps are driven by calling the view's WebViewClient
 * hooks directly.
 */
package eu.europa.ec.ecasmobile.client.cordova.plugin;

import static eu.europa.ec.ecasmobile.client.CasTestSupport.BASE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.SERVICE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.casServer;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.addActivity;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.idleUntil;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.installEcasMobileApp;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.login;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.serviceTicket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.view.ECASWebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8 to 13: the plugin, initialised and called as Cordova's PluginManager does it.
 */
@RunWith(RobolectricTestRunner.class)
public class ECASMobilePluginTest {

    @ClassRule
    public static final ExternalResource SERVER = casServer();
    private AppCompatActivity activity;
    private final ECASMobilePlugin plugin = new ECASMobilePlugin();

    @Before
    public void initialise() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() creates the views, since AppCompat widgets refuse to
        // inflate under a theme that is not AppCompat.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        activity = controller.setup().get();
        // Binds the plugin to the activity through CordovaInterfaceImpl, with no web view and
        // empty preferences.
        plugin.privateInitialize("ECASMobilePlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
    }

    /** Keeps the result that the plugin sends back. */
    private static class RecordingCallbackContext extends CallbackContext {
        /**
         * volatile because the result may be sent from a background thread while idleUntil polls
         * it from the test thread.
         */
        volatile PluginResult result;

        RecordingCallbackContext() {
            // No web view is attached, so sendPluginResult is overridden to keep the result
            // instead of passing it on.
            super("ECASMobilePlugin0", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }

        JSONObject await(PluginResult.Status status) throws Exception {
            idleUntil(() -> result != null);
            // getStatus returns an int, so the expected status is compared by its ordinal. On a
            // mismatch, the message is shown.
            assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
            // Every result awaited here must carry a JSON object, so a plain string message would
            // fail at this point.
            return new JSONObject(result.getMessage());
        }
    }

    private RecordingCallbackContext execute(String action, Object... args) throws Exception {
        RecordingCallbackContext callback = new RecordingCallbackContext();
        // true only means the action was recognised. The result may arrive later.
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    @Test
    public void isECASMobileAppInstalled() throws Exception {
        RecordingCallbackContext without = execute("isECASMobileAppInstalled");
        // This action answers before execute returns, so the result is read without await.
        assertEquals(PluginResult.Status.ERROR.ordinal(), without.result.getStatus());
        // The message of a string result is its JSON encoding, quotes included.
        assertEquals("\"ECAS Mobile not installed on this device\"", without.result.getMessage());

        installEcasMobileApp(activity);
        assertEquals(PluginResult.Status.OK.ordinal(), execute("isECASMobileAppInstalled").result.getStatus());
    }

    @Test
    public void validateServiceTicket() throws Exception {
        String ticket = serviceTicket(BASE_URL, SERVICE_URL);

        JSONObject success = execute("validateServiceTicket", ticket, SERVICE_URL).await(PluginResult.Status.OK);
        assertEquals("jdoe", success.getJSONObject("data").getString("cas:user"));

        // An explicit JSON null for the server makes the plugin use the configured base url.
        JSONObject configuredBase = execute("validateServiceTicket", serviceTicket(BASE_URL, SERVICE_URL), SERVICE_URL,
                JSONObject.NULL).await(PluginResult.Status.OK);
        assertEquals("jdoe", configuredBase.getJSONObject("data").getString("cas:user"));

        // A missing argument gives INVALID_PARAMETERS, without an index.
        JSONObject missing = execute("validateServiceTicket", ticket).await(PluginResult.Status.ERROR);
        assertEquals("INVALID_PARAMETERS", missing.getString("error"));
        // An empty value gives INVALID_PARAMETER together with the zero-based index of the bad
        // argument.
        JSONObject empty = execute("validateServiceTicket", "", SERVICE_URL).await(PluginResult.Status.ERROR);
        assertEquals("INVALID_PARAMETER", empty.getString("error"));
        assertEquals(0, empty.getInt("index"));
        // The ticket was consumed by the first call. Validating it again, with the server given
        // explicitly, is reported with the error code EXCEPTION.
        JSONObject used = execute("validateServiceTicket", ticket, SERVICE_URL, BASE_URL).await(PluginResult.Status.ERROR);
        assertEquals("EXCEPTION", used.getString("error"));
    }

    @Test
    public void requestDesktopProxyTicket() throws Exception {
        JSONObject validation = execute("validateServiceTicket", serviceTicket(BASE_URL, SERVICE_URL), SERVICE_URL)
                .await(PluginResult.Status.OK);
        // The granting ticket is taken from the data object of the success and passed back as the
        // first argument.
        String grantingTicket = validation.getJSONObject("data").getString("cas:proxyGrantingTicket");

        JSONObject proxy = execute("requestDesktopProxyTicket", grantingTicket, "https://desktop.example.com/")
                .await(PluginResult.Status.OK);
        assertTrue(proxy.getJSONObject("data").getString("cas:proxyTicket").startsWith("PT-"));
    }

    @Test
    public void requestECASMobileAppAuthentication() throws Exception {
        installEcasMobileApp(activity);
        addActivity(activity, new ComponentName(activity.getPackageName(), "eu.example.SignedInActivity"), "myapp");

        RecordingCallbackContext callback = execute("requestECASMobileAppAuthentication", "myapp://signed-in");

        // The OK result is there at once. The started activity is polled for, because it may
        // appear only after execute returns.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.result.getStatus());
        idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The callback is percent-encoded, so its colon and slashes appear as %3A and %2F.
        assertEquals("ecas://m2mauth/?callback=myapp%3A%2F%2Fsigned-in", started.getDataString());
        // Without the callback argument the action fails with INVALID_PARAMETERS.
        assertEquals("INVALID_PARAMETERS", execute("requestECASMobileAppAuthentication")
                .await(PluginResult.Status.ERROR).getString("error"));
    }

    @Test
    public void requestECASAuthenticationEndsInTheData() throws Exception {
        RecordingCallbackContext callback = execute("requestECASAuthentication");
        // The action adds the web view container to the activity's layout.
        assertNotNull(activity.findViewById(R.id.ecas_webview_container));
        ECASWebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Each idle() runs the posted UI update. The wait container is shown while a page loads
        // and hidden when loading ends.
        client.onPageStarted(webView, BASE_URL, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitContainer).getVisibility());
        client.onPageFinished(webView, BASE_URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.waitContainer).getVisibility());

        // The login is done over HTTP, and its redirect is handed to the client as the web view
        // would hand a navigation.
        client.shouldOverrideUrlLoading(webView, login(shadowOf(webView).getLastLoadedUrl(), "jdoe", "secret"));

        JSONObject success = callback.await(PluginResult.Status.OK);
        assertEquals("jdoe", success.getJSONObject("data").getString("cas:user"));
        // After the success the container is removed from the layout.
        assertNull(activity.findViewById(R.id.ecas_webview_container));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void requestECASAuthenticationIsCancelledByClose() throws Exception {
        RecordingCallbackContext callback = execute("requestECASAuthentication");
        ECASWebView webView = activity.findViewById(R.id.webView);

        // An unsupported-scheme error shows the on_mobile toast and does not end the request.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported scheme", "ecas://x");
        assertEquals(activity.getString(R.string.on_mobile_toast_message), ShadowToast.getTextOfLatestToast());
        assertNull(callback.result);

        // Clicking close ends the request as cancelled and removes the container.
        activity.findViewById(R.id.button_close).performClick();

        assertEquals("AUTHENTICATION_CANCELLED", callback.await(PluginResult.Status.ERROR).getString("error"));
        assertNull(activity.findViewById(R.id.ecas_webview_container));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // Returning false lets Cordova answer that the action is not supported.
        assertFalse(plugin.execute("unknown", new JSONArray(), new RecordingCallbackContext()));
    }
}
