/*
 * Exercises ECASWebView without a browser engine. Robolectric's shadow records the loaded urls and
 * exposes the WebViewClient, and the tests call that client's hooks directly. The tests cover the
 * login and ticket validation flow and which links the client takes over itself. They also cover
 * how load errors reach the handler, and the local broadcasts sent when a page starts and finishes
 * loading.
 */
package eu.europa.ec.ecasmobile.client.view;

import static eu.europa.ec.ecasmobile.client.CasTestSupport.BASE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.SERVICE_URL;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.casServer;
import static eu.europa.ec.ecasmobile.client.CasTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.europa.ec.ecasmobile.client.CasTestSupport.RecordingHandler;
import eu.europa.ec.ecasmobile.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: the login in ECASWebView. The test plays the browser: it follows the login on the
 * stand-in over HTTP and hands the redirect to the view's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class ECASWebViewTest {

    @ClassRule
    public static final ExternalResource SERVER = casServer();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets a new view and handler.
     */
    private final ECASWebView view = new ECASWebView(context);
    private final RecordingHandler handler = new RecordingHandler();

    private WebViewClient client() {
        // Fetched from the shadow on each call, so it is always the client the view has set.
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void loginEndsInTheAttributesOfTheUser() throws Exception {
        view.loadECASProtectedResource(handler);

        String loginUrl = shadowOf(view).getLastLoadedUrl();
        // The view opens the configured login page, with the service url encoded as the service
        // parameter.
        assertEquals(BASE_URL + "/cas/login?service=" + Uri.encode(SERVICE_URL), loginUrl);
        // The user agent must begin like that of a mobile browser on Android.
        assertTrue(view.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android "));

        // true means the view takes over the redirect that carries the ticket and validates the
        // ticket, instead of loading the page.
        assertTrue(client().shouldOverrideUrlLoading(view, login(loginUrl, "jdoe", "secret")));
        assertEquals("jdoe", handler.await().data.get("cas:user"));
    }

    @Test
    public void loginForAnotherServiceValidatesForThatService() throws Exception {
        // With an explicit resource, the ticket is issued and validated for that url, not for the
        // configured service.
        view.loadECASProtectedResource(Uri.parse("https://other.example.com/page"), handler);

        String redirect = login(shadowOf(view).getLastLoadedUrl(), "jdoe", "secret");

        assertTrue(client().shouldOverrideUrlLoading(view, redirect));
        assertEquals("jdoe", handler.await().data.get("cas:user"));
    }

    @Test
    public void linksOtherThanTheTicketAreHandled() {
        view.loadECASProtectedResource(handler);
        String loginUrl = shadowOf(view).getLastLoadedUrl();

        // The service url without a ticket is left to the view and ends in a validation error.
        assertFalse(client().shouldOverrideUrlLoading(view, SERVICE_URL));
        assertTrue(handler.validationError);

        // A blank page is loaded first, so the next step can show whether the login page is loaded
        // again.
        view.loadUrl("about:blank");
        // An ecas link is taken over: a toast is shown, and the login page is loaded again.
        assertTrue(client().shouldOverrideUrlLoading(view, "ecas://m2mauth/?callback=x"));
        assertEquals(context.getString(R.string.on_mobile_toast_message), ShadowToast.getTextOfLatestToast());
        assertEquals(loginUrl, shadowOf(view).getLastLoadedUrl());

        ShadowToast.reset();
        // An intent link is taken over too, but without a toast.
        assertTrue(client().shouldOverrideUrlLoading(view, "intent://scan/#Intent;end"));
        assertNull(ShadowToast.getLatestToast());
        // An ordinary page of the server is left to the web view.
        assertFalse(client().shouldOverrideUrlLoading(view, BASE_URL + "/cas/login"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void loadErrorsOfThePageReachTheHandlerOnce() {
        final List<Integer> errors = new ArrayList<Integer>();
        view.loadECASProtectedResource(new RecordingHandler() {
            @Override
            public void processConnectionError(int statusCode) {
                errors.add(statusCode);
            }
        });

        // The deprecated callback counts as a page error.
        client().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", BASE_URL);
        // An error of a request that is not for the main frame, here an image, is ignored.
        client().onReceivedError(view, request(BASE_URL + "/logo.png", false), error(WebViewClient.ERROR_CONNECT));
        // An error of the main frame is reported with its error code.
        client().onReceivedError(view, request(BASE_URL + "/cas/login", true), error(WebViewClient.ERROR_TIMEOUT));

        // Exactly the host lookup and timeout codes arrive, in that order.
        assertEquals(Arrays.asList(WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT), errors);
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            // Each implements only what the test varies: the url, the main frame flag, or the
            // error code. The other methods return fixed values.
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void pageLoadsAreBroadcast() {
        final List<String> events = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (ECASWebView.ECASPageLoadingEvent event : ECASWebView.ECASPageLoadingEvent.values()) {
            // The receiver listens to every page loading event the view defines.
            filter.addAction(event.getEvent());
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter);
        view.loadECASProtectedResource(handler);

        client().onPageStarted(view, BASE_URL, null);
        client().onPageFinished(view, BASE_URL);
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // events are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two events: start, then completed.
        assertEquals(2, events.size());
        assertEquals(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent(), events.get(0));
        assertEquals(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent(), events.get(1));
    }
}
