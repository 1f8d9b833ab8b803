/*
 * Matches a request URI against a view or action pattern and builds a RequestInfo from its groups,
 * with an optional JSON body as the custom values and a time window that defaults to zero through
 * the current time. The two patterns share one resource grammar and differ only in their first
 * segment. A failing handler passes its exception to handleApiException, which logs it and returns
 * a one-key error object that the handler answers in place of data.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.server.RequestInfo;

import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Base of the request handlers: parses the request URI and JSON body into a RequestInfo, and turns
 * a failure into an error response.
 */
public class APMInsightBaseAPI {

	// /<scope>/<scopeId>[/transaction/<txnId>][/<attribute>][?start=<ms>&end=<ms>]
	private static final String RESOURCE_PATH = "/(application|instance)/(\\d+)(?:/transaction/([^/?]+))?(?:/([^/?]+))?(?:\\?(?:start=(\\d+))?&?(?:end=(\\d+))?)?";
	/**
	 * Groups are 1 scope, 2 scope id, 3 transaction id, 4 attribute, 5 start, 6 end;
	 * "/view/application/1?start=1500&end=2500" gives application, 1, null, null, 1500, 2500.
	 */
	public static final Pattern API_VIEW_URL_PATTERN = Pattern.compile("/view" + RESOURCE_PATH);
	public static final Pattern API_ACTION_URL_PATTERN = Pattern.compile("/action" + RESOURCE_PATH);

	public static RequestInfo constructRequestInfo(Pattern pattern, String requestURI) throws Exception {
		return constructRequestInfo(pattern, requestURI, null);
	}

	public static RequestInfo constructRequestInfo(Pattern pattern, String requestURI, String jsonInput) throws Exception {
		Matcher matcher = pattern.matcher(requestURI);
		// matches() needs the whole URI to fit, so "/view/nothing/1" fails here because its scope
		// is neither application nor instance.
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Request URI does not match the API pattern: " + requestURI);
		}
		// The body must parse to a JSON object, or the cast fails; with no body the customs are an
		// empty object.
		JSONObject customs = jsonInput == null ? new JSONObject() : (JSONObject) new JSONParser().parse(jsonInput);
		// A missing start opens the window at 0, and a missing end closes it at the current time.
		long start = matcher.group(5) == null ? 0 : Long.parseLong(matcher.group(5));
		long end = matcher.group(6) == null ? System.currentTimeMillis() : Long.parseLong(matcher.group(6));
		return new RequestInfo(requestURI, matcher.group(1), Long.valueOf(matcher.group(2)), matcher.group(3), matcher.group(4), new long[] {start, end}, customs);
	}

	public static Object handleApiException(Exception e) {
		return handleApiException(e, "APMInsightBaseAPI : Unable to process the request.");
	}

	/**
	 * The exception is logged at WARNING with its stack trace, so callers get only the error
	 * object.
	 */
	public static Object handleApiException(Exception e, String message) {
		APMInsightLogger.getClientLogger().log(Level.WARNING, message, e);
		return processErrorResponse(e);
	}

	public static JSONObject processErrorResponse(Exception e) {
		JSONObject response = new JSONObject();
		// toString() gives the class name, and the message after ": " when there is one, such as
		// "java.lang.IllegalArgumentException: Request URI does not match the API pattern:
		// /view/nothing/1".
		response.put("error", e.toString());
		return response;
	}
}
