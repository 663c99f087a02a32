/*
 * Bridges JavaScript calls from a Cordova web app to a shared ECAS client and answers each call
 * through its Cordova callback. execute maps the action string to a PluginAction and hands the
 * JSON argument array to one of five handlers. Each handler checks its arguments and replies with
 * success or with a JSON error object from ErrorBuilder. Client results arrive through an
 * ECASResultCallbackHandler, which wraps session attributes as {"data": {...}} via
 * JSONDataBuilder. Webview authentication attaches an overlay to the activity content and a local
 * broadcast receiver, and removes both on cancel, success or exception.
 */
package eu.europa.ec.ecasmobile.client.cordova.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.europa.ec.ecasmobile.client.ECASClient;
import eu.europa.ec.ecasmobile.client.ECASMobile;
import eu.europa.ec.ecasmobile.client.R;
import eu.europa.ec.ecasmobile.client.util.Logger;
import eu.europa.ec.ecasmobile.client.util.StringUtils;
import eu.europa.ec.ecasmobile.client.view.ECASWebView;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin Exposing ECASMobile Client
 */
public class ECASMobilePlugin extends CordovaPlugin {

	private static final String TAG = ECASMobilePlugin.class.getSimpleName();

	/**
	 * Obtained once when the class loads and shared by every plugin instance and every action.
	 */
	private static final ECASClient ECAS_CLIENT = ECASMobile.getECASMobileClient();

	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

		// resolve returns null for unknown names, and returning false tells Cordova the action was
		// not handled.
		PluginAction a = PluginAction.resolve(action);
		if (a != null) {
			
			if (a.equals(PluginAction.REQUEST_DESKTOP_PROXY_TICKET)) {
				requestDesktopProxyTicket(data, callbackContext);
			} else if (a.equals(PluginAction.REQUEST_ECAS_MOBILE_APP_AUTHENTICATION)) {
				requestECASMobileAppAuthentication(data, callbackContext);
			} else if (a.equals(PluginAction.VALIDATE_SERVICE_TICKET)) {
				validateServiceTicket(data, callbackContext);
			} else if (a.equals(PluginAction.REQUEST_ECAS_AUTHENTICATION)) {
				requestECASAuthentication(callbackContext);
			} else if (a.equals(PluginAction.IS_ECAS_MOBILE_INSTALLED)){
				isECASMobileInstalled(callbackContext);
			}
			
			// True only means the action was recognised; the outcome reaches JavaScript later
			// through callbackContext, in some cases after asynchronous work.
			return true;
		} else {
			Logger.d(TAG, "Unable to resolve action with name (%s)", action);
			return false;
		}
	}

	private void isECASMobileInstalled(final CallbackContext context) {
		// Success carries no payload; JavaScript only needs to know which callback fired.
		if (ECASMobile.isECASMobileAppInstalled(cordova.getActivity())){
			context.success();
		} else {
			context.error("ECAS Mobile not installed on this device");
		}
	}
	
	/**
	 * ECAS Authentication using webview
	 */
	private void requestECASAuthentication(final CallbackContext callbackContext) {

		final Context context = cordova.getActivity();
		// Inflating and attaching views must happen on the UI thread, so all overlay setup is
		// posted there and this method returns before the callback is answered.
		cordova.getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				
				final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				final ViewGroup contentView = cordova.getActivity().findViewById(android.R.id.content);

				// With attachToRoot true, inflate returns the root, so container is contentView
				// itself; lookups below search the whole content view, and removal targets the
				// ecas_webview_container child rather than container.
				final View container = layoutInflater.inflate(R.layout.activity_ecasweb_view_authentication, contentView, true);

				final Button cancelBtn = container.findViewById(R.id.button_close);
				ECASWebView webView = container.findViewById(R.id.webView);
				
				// local broadcast manager to manage actions from view
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
				
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent());
				intentFilter.addAction(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent());
				
				// Shows the wait view when a page starts loading and hides it when loading
				// completes. Actions outside the filter and empty actions are ignored. It is
				// unregistered when the overlay is removed.
				final BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						
						// Guards against a null or empty action before equals, so an intent with
						// no action is ignored.
						if (StringUtils.isNotEmptyOrNull(intent.getAction())){
							if (intent.getAction().equals(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_COMPLETED.getEvent())){
								Logger.d(TAG, "Received event: %s, trigger hide", intent.getAction());
								hideWait();
							} else if (intent.getAction().equals(ECASWebView.ECASPageLoadingEvent.ECAS_WEBVIEW_PAGE_LOAD_START.getEvent())){
								Logger.d(TAG, "Received event: %s, trigger wait", intent.getAction());
								showWait();
							}
						}
					}
					
					private void showWait(){
						Logger.d(TAG, "Showing wait");
						displayWait(true);
					}
					
					private void hideWait(){
						Logger.d(TAG, "Hiding wait");
						displayWait(false);
					}
					
					private void displayWait(boolean show){
						// The wait view is looked up on every call and skipped if the layout has
						// none, so a missing waitContainer does not throw.
						if (container.findViewById(R.id.waitContainer) != null){
							container.findViewById(R.id.waitContainer).setVisibility(show ? View.VISIBLE : View.GONE); 
						}
					}
				};
				// Registered before the page load starts below, so the first load-start event is
				// not missed.
				localBroadcastManager.registerReceiver(receiver, intentFilter);
				
				// add on click listener to close container
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// remove container
						contentView.removeView(container.findViewById(R.id.ecas_webview_container));
						// Unregistering here and on the other exit paths stops later page events
						// from touching views that are no longer attached.
						localBroadcastManager.unregisterReceiver(receiver);
						
						// post cancel error
						callbackContext.error(ErrorBuilder.buildCancelMessage());
						
					}
				});

				// set result handler
				webView.loadECASProtectedResource(new ECASClient.ECASResultCallbackHandler() {
					
					// Replies before the overlay is removed, so JavaScript receives the attributes
					// even though the view teardown follows.
					public void processData(Map<String, String> sessionAttributes) {
						
						// set attributes from ECAS in return object to post success
						callbackContext.success(JSONDataBuilder.build(sessionAttributes));
						
						// remove container
						contentView.removeView(container.findViewById(R.id.ecas_webview_container));
						localBroadcastManager.unregisterReceiver(receiver);

					}
					
					public void processConnectionError(final int errorCode) {
						
						// An unsupported scheme is shown to the user as a toast instead of failing the call
						if(errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME){
							
							Toast.makeText(context, R.string.on_mobile_toast_message, Toast.LENGTH_LONG).show();

							
						} else {
							
							// Other codes go through processException so the overlay is also
							// removed; for example code -2 yields the message "Unexpected
							// statuscode: -2".
							processException(new Exception("Unexpected statuscode: " + errorCode));
							
						}
					}
					
					public void processException(final Exception e) {
						
						// post error in callback context
						callbackContext.error(ErrorBuilder.buildExceptionMessage(e));
						
						// remove container
						contentView.removeView(container.findViewById(R.id.ecas_webview_container));
						localBroadcastManager.unregisterReceiver(receiver);
					}
					
					public void processValidationError() {
						
						// Reuses processException so a failed validation both reports an error and
						// tears down the overlay.
						processException(new Exception("Ticket validation failed"));
					}
				});
			}
		});
	}

	/**
	 * Validate Ticket using JSApi
	 */
	private void validateServiceTicket(final JSONArray data, final CallbackContext callbackContext) {

		Logger.d(TAG, "Validating service ticket");

		// Accepts two or three arguments: service ticket, service URL and an optional ECAS base
		// URL; any other count is rejected with the full argument list.
		if (data.length() >= 2 && data.length() <= 3) {

			try {
				String serviceTicket = data.getString(0);
				String serviceUrl = data.getString(1);
				
				String customEcasBaseUrl = null;
				
				// A missing or JSON-null third argument leaves the base URL null, which the next
				// check replaces with the configured default.
				if (data.length() == 3 && !data.isNull(2)){
					customEcasBaseUrl = data.getString(2);
				}

				if ( StringUtils.isEmptyOrNull(customEcasBaseUrl)){
					customEcasBaseUrl = ECAS_CLIENT.getProperties().getBaseUrl();
				}
				
				// Checks run in argument order and only the first failure is reported, with its
				// index.
				if (StringUtils.isEmptyOrNull(serviceTicket)) {
					callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(0, "Service Ticket"));
				} else if (StringUtils.isEmptyOrNull(serviceUrl) || Uri.parse(serviceUrl) == null) {
					callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(1, "Service"));
				} else {

					// Uses the application context, and the result is relayed to JavaScript by
					// PluginCallbackHandler.
					ECAS_CLIENT.validate(cordova.getActivity().getApplicationContext(), serviceTicket, Uri.parse(serviceUrl), 
							Uri.parse(customEcasBaseUrl), new PluginCallbackHandler(callbackContext));
				}
				
			} catch (JSONException e) {
				callbackContext.error(ErrorBuilder.buildExceptionMessage(e));
			}
		} else {
			callbackContext.error(ErrorBuilder.buildInvalidParameters(data));
		}
	}

	/**
	 * Requests ECAS Mobile App authentication for the supplied callback URL
	 */
	private void requestECASMobileAppAuthentication(final JSONArray data, final CallbackContext callbackContext) {

		Logger.d(TAG, "Requesting ECAS Mobile App authentication");

		// Exactly one argument, the callback URL, is expected.
		if (data.length() != 1) {
			callbackContext.error(ErrorBuilder.buildInvalidParameters(data));
		} else {
			try {
				String redirectUrl = data.getString(0);

				if (StringUtils.isEmptyOrNull(redirectUrl)) {
					callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(0, "Callback url"));
				} else {

					final Uri callbackUrl = Uri.parse(redirectUrl);

					if (callbackUrl == null) {
						callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(0, "Callback URL"));
					} else {
						
						// The request runs on Cordova's thread pool, off the thread that called
						// execute.
						cordova.getThreadPool().submit(new Runnable() {
							
							public void run() {
								ECAS_CLIENT.requestECASMobileAppAuthentication(cordova.getActivity().getApplicationContext(), callbackUrl);
							}
						});
						
						// Success is sent right after the request is submitted, not when
						// authentication finishes, so it only confirms that the request was
						// started.
						callbackContext.success();
					}
				}
			} catch (JSONException e) {
				callbackContext.error(ErrorBuilder.buildExceptionMessage(e));
			}
		}
	}

	private void requestDesktopProxyTicket(final JSONArray data, final CallbackContext callbackContext) {

		Logger.d(TAG, "Requesting Desktop Proxy Ticket");

		// Expects exactly two arguments: the desktop proxy granting ticket, then the service URL.
		if (data.length() != 2) {
			callbackContext.error(ErrorBuilder.buildInvalidParameters(data));
		} else {

			try {

				String dpgt = data.getString(0);
				String serviceUrl = data.getString(1);

				if (StringUtils.isEmptyOrNull(dpgt)) {
					callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(0, "Desktop PGT"));
				} else if (StringUtils.isEmptyOrNull(serviceUrl)) {
					callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(1, "Service URL"));
				} else {
					final Uri serviceUri = Uri.parse(serviceUrl);

					if (serviceUri == null) {
						callbackContext.error(ErrorBuilder.buildInvalidParameterMessage(1, "Service URL"));
					} else {

						// request the desktop ticket
						ECAS_CLIENT.requestDesktopProxyTicket(dpgt, serviceUri, new PluginCallbackHandler(callbackContext));
					}
				}
			} catch (JSONException e) {
				callbackContext.error(ErrorBuilder.buildExceptionMessage(e));
			}
		}
	}

	/**
	 * Each constant holds the exact action string JavaScript sends; IS_ECAS_MOBILE_INSTALLED
	 * answers to "isECASMobileAppInstalled".
	 */
	private enum PluginAction {

		REQUEST_ECAS_AUTHENTICATION("requestECASAuthentication"),
		REQUEST_ECAS_MOBILE_APP_AUTHENTICATION("requestECASMobileAppAuthentication"), 
		REQUEST_DESKTOP_PROXY_TICKET("requestDesktopProxyTicket"),
		VALIDATE_SERVICE_TICKET("validateServiceTicket"),
		IS_ECAS_MOBILE_INSTALLED("isECASMobileAppInstalled");

		private String name;

		private PluginAction(String name) {
			this.name = name;
		}

		@Nullable
		public static PluginAction resolve(String name) {

			// Linear, case-sensitive match on the stored name; a null or unknown name falls
			// through to null.
			for (PluginAction action : PluginAction.values()) {
				if (action.getName().equals(name)) {
					return action;
				}
			}

			return null;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Adapts client outcomes to one Cordova reply: session attributes become success data, and
	 * every failure path becomes an EXCEPTION error object.
	 */
	private class PluginCallbackHandler implements ECASClient.ECASResultCallbackHandler {

		private CallbackContext callbackContext;

		public PluginCallbackHandler(final CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		public void processData(Map<String, String> sessionAttrs) {
			callbackContext.success(JSONDataBuilder.build(sessionAttrs));
		}

		public void processException(Exception e) {
			callbackContext.error(ErrorBuilder.buildExceptionMessage(e));
		}

		public void processValidationError() {
			callbackContext.error(ErrorBuilder.buildExceptionMessage(new Exception("Failed to validate service ticket")));
		}

		public void processConnectionError(int statusCode) {
			// For example status 401 is reported as "Validation failed, received statusCode: 401".
			callbackContext.error(ErrorBuilder.buildExceptionMessage(new Exception("Validation failed, received statusCode: " + statusCode)));

		}
	}

	/**
	 * Wraps session attributes so JavaScript always reads them under the "data" key.
	 */
	private static class JSONDataBuilder {

		/**
		 * Builds the data object
		 */
		public static JSONObject build(final Map<String, String> map) {

			JSONObject res = new JSONObject();

			try {
				// On a fresh object accumulate simply stores the value; for example {uid=x}
				// becomes {"data":{"uid":"x"}}.
				res.accumulate("data", new JSONObject(map));
			} catch (JSONException e) {
				Logger.e(TAG, e);
				// On failure the exception error object is returned in place of the data object,
				// so the caller still gets a JSON object.
				res = ErrorBuilder.buildExceptionMessage(e);
			}

			return res;
		}

	}

	/**
	 * Every builder returns an object whose "error" field holds a fixed code; a JSONException is
	 * logged and the partly filled object is returned.
	 */
	static final class ErrorBuilder {

		/**
		 * Error listing the invalid parameters
		 */
		@NonNull
		public static JSONObject buildInvalidParameters(JSONArray data) {

			JSONObject json = new JSONObject();

			try {
				json.accumulate("error", "INVALID_PARAMETERS");

				JSONObject errorParams = new JSONObject();

				// Each argument is listed under its position, for example ["a","b","c"] gives
				// {"PARAM0":"a","PARAM1":"b","PARAM2":"c"}.
				for (int i = 0; i < data.length(); i++) {
					errorParams.accumulate("PARAM" + i, data.getString(i));
				}

				json.accumulate("params", errorParams);

			} catch (JSONException e) {
				Logger.e(TAG, e);
			}

			return json;
		}

		/**
		 * Error ref to an exception
		 */
		public static JSONObject buildExceptionMessage(final Exception e) {
			JSONObject json = new JSONObject();
			try {
				json.accumulate("error", "EXCEPTION");
				json.accumulate("exception", e.getMessage());
			} catch (JSONException jsonE) {
				Logger.e(TAG, jsonE);
			}
			return json;
		}

		/**
		 * Err in parameter
		 */
		public static JSONObject buildInvalidParameterMessage(int index, String code) {
			JSONObject json = new JSONObject();

			try {
				// For example index 1 with code "Service" gives
				// {"error":"INVALID_PARAMETER","index":1,"code":"Service"}.
				json.accumulate("error", "INVALID_PARAMETER");
				json.accumulate("index", index);
				json.accumulate("code", code);
			} catch (JSONException e) {
				Logger.e(TAG, e);
			}

			return json;
		}

		/**
		 * Cancel message
		 */
		public static JSONObject buildCancelMessage() {
			JSONObject json = new JSONObject();
			try {
				// Sent when the user closes the webview overlay with the close button.
				json.accumulate("error", "AUTHENTICATION_CANCELLED");
			} catch (JSONException jsonE) {
				Logger.e(TAG, jsonE);
			}
			return json;
		}
	}

}
