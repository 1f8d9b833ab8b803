/*
 * Handles thread profiling and thread dump requests. Profiling starts when sendProfilerRequest
 * writes a per-resource map into a cache entry that lives for one hour. getAllThreadProfiles lists
 * past profiles and reports, from cache helpers, whether profiling is running or when it may run
 * again. The thread dump methods fetch dump rows through ThreadProfileDataHelper and read stored
 * dump files by the file path and block id in each row. Files are returned either raw or as
 * analysed JSON, and an analysis is computed and stored only when the row has none yet.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.client.util.APMInsightClientUtilAPI;
import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.APMInsightCacheAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.manageengine.apminsight.server.attributes.AvailabilityState;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.util.APMInsightUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.ThreadProfileDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ThreadProfileAPI extends APMInsightBaseAPI{

	public static Object getThreadProfileDetails(String requestURI) throws Exception {
		return getThreadProfileDetails(requestURI,null);
	}

	/**
	 * On failure the handler's error response is returned.
	 */
	public static Object getThreadProfileDetails(String requestURI,String jsonInput) throws Exception{
		try {
			RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			return getAllThreadProfiles(rInfo);
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * The public wrapper builds the RequestInfo. This method catches its own failures, logs them
	 * at WARNING and returns processErrorResponse instead of throwing.
	 */
	private static Object getAllThreadProfiles(RequestInfo requestInfo){
		try{
			JSONObject responseJson = new JSONObject();
			long scopeId = requestInfo.getScopeId();
			List<List> threadList  = ThreadProfileDataHelper.getAllThreadProfileDetails(scopeId, requestInfo);
			responseJson.put("threadList",threadList);
			// Defaults to false, so the key is always present even when no status is cached.
			responseJson.put("profilingInProgress", false);
			// A cached profiler status means profiling is running, and its value is reported as
			// the duration. This check wins over the enable-time check below.
			if(APMInsightUtil.getProfilerStatusFromCache(scopeId) != null){
				responseJson.put("profilingInProgress", true);
				Long profilerDuration = Long.parseLong(APMInsightUtil.getProfilerStatusFromCache(scopeId).toString());
				responseJson.put("profilingDuration", profilerDuration);
			} else if (APMInsightUtil.getProfilerEnableTimeFromCache(scopeId) != null ){
				Long enableTime = Long.parseLong(APMInsightUtil.getProfilerEnableTimeFromCache(scopeId).toString());
				Long currentTimeInMillis = System.currentTimeMillis();
				// An enable time still in the future means a new profile cannot start yet. For
				// example, enableTime = now + 90000 gives disablePeriod = 90000 ms before it is
				// formatted.
				if (enableTime > currentTimeInMillis){
					Long disablePeriod = enableTime - currentTimeInMillis;
					String profilerDisablePeriod = APMInsightClientUtilAPI.convertTimeStampToTimePeriod(disablePeriod).toString();
					// keep only the first value and unit of the remaining period
					if (profilerDisablePeriod.split(" ").length > 3 ){
						String[] tempPeriod = profilerDisablePeriod.split(" ");
						profilerDisablePeriod = tempPeriod[0] + " " + tempPeriod[1];
					}
					responseJson.put("disablePeriod", profilerDisablePeriod);
				}
				else {
					APMInsightUtil.removeProfilerEnableTimeFromCache(scopeId);
				}
			}
			return responseJson;
		}
		catch(Exception ex){
			APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileAPI : Unable to retrieve thread profile information.", ex);
			return processErrorResponse(ex);
		}
	}

	public static Object getThreadDump(String requestURI, String jsonInput) throws Exception{
		try {
			RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI,jsonInput);
			return getThreadDump(rInfo);
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * Uses the scope id rather than the resource id. Errors are logged and turned into an error
	 * response, as in getAllThreadProfiles.
	 */
	private static Object getThreadDump(RequestInfo requestInfo){
		try{
			long scopeId = requestInfo.getScopeId();
			return ThreadProfileDataHelper.getThreadDumpDetails(scopeId, requestInfo);
		} catch (Exception ex){
			APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileAPI : Unable to retrieve thread dump information.", ex);
			return processErrorResponse(ex);
		}

	}
	
	/**
	 * The response always carries "result". It carries "duration" only when the body has a
	 * duration, and "alertMessage" only when no instance of an application qualifies. A body
	 * without "duration" returns result true and stores nothing.
	 */
	public static Object sendProfilerRequest(String requestURI, String jsonInput) throws Exception {
		JSONParser parser = new JSONParser();
		JSONObject response = new JSONObject();
		Boolean profilerDurationSet = Boolean.TRUE;
		try{
			// The action URL is parsed without the JSON body, which is parsed on its own on the
			// next line.
			RequestInfo requestInfo = constructRequestInfo(API_ACTION_URL_PATTERN,requestURI);
			JSONObject profilerParameters = (JSONObject)parser.parse(jsonInput);
            ResourceType rType  = requestInfo.getScope();
            Long resourceId = requestInfo.getScopeId();
            if(profilerParameters.containsKey("duration")) {
                Long profilerDuration =  Long.parseLong(profilerParameters.get("duration").toString());
				Integer nValue = StringUtils.getAsInteger(profilerParameters.get("n_value"));
				String reason = "";
				if(profilerParameters.containsKey("reason")) {
					reason = profilerParameters.get("reason").toString();
				}
                // At application scope the request counts as valid only if some instance
                // qualifies. At most one instance, the first that does, gets its own cache entry.
                if(rType.equals(ResourceType.APPLICATION)) {
                    profilerDurationSet = Boolean.FALSE;
                    ApplicationInfo applicationInfo =  APMInsightDBUtil.getApplicationInfo(resourceId);
                    Long[] instanceList = applicationInfo.getInstanceIds();
                    // profile the first reachable instance whose agent supports profiling
                    for(Long instanceId : instanceList){
                    	AvailabilityState availability = AttributeAndThresholdAPI.getAvailability(instanceId, ResourceType.INSTANCE);
                    	InstanceInfo iInfo = applicationInfo.getInstanceInfoById(instanceId);
                    	// An instance qualifies when it is available, in trouble or critical, and
                    	// its agent version is at least 3.3. Other states are skipped.
                    	if((availability.equals(AvailabilityState.AVAILABLE) || availability.equals(AvailabilityState.TROUBLE) || availability.equals(AvailabilityState.CRITICAL)) && iInfo.getAgentVersion() >= 3.3){
                    		profilerDurationSet = Boolean.TRUE;
							storeStatusInCache(instanceId, profilerDuration, nValue, reason);
                    		break;
                    	}
                    }
                }
                // At instance scope the parent application is marked as well, so both scopes show
                // the same profiling request.
                if(rType.equals(ResourceType.INSTANCE)) {
                    Long applicationId = APMInsightDBUtil.getAppIdForInsId(resourceId);
                    storeStatusInCache(applicationId, profilerDuration, nValue, reason);
                }
                // This also runs for an application once an instance qualified, so in that case
                // both the instance and the application are stored.
                if(profilerDurationSet) {		//store duration in cache only if the given profiler request is valid
					storeStatusInCache(resourceId, profilerDuration, nValue, reason);
				}
                else{
                	response.put("alertMessage", "apminsight.profiling.alert.version");
				}
				response.put("duration", profilerDuration);
            }
		} catch (Exception e){
			// On failure the handled error is returned instead of the result object.
			return handleApiException(e,"ThreadProfileAPI : Unable to store profiler duration info in cache.");
		}
		response.put("result", profilerDurationSet);
		return response;
	}

	/**
	 * Writes one cache map per resource. nValue must be non-null, since toString is called on it.
	 */
	private static void storeStatusInCache(Long resourceId, Long profilerDuration ,Integer nValue,String profilingReason){
		int HOUR_IN_SECS = 60*60;
		Long HOUR_IN_MILLISECS = 60*60*1000L;
		Long startTimeInMillis = System.currentTimeMillis();
		// The enable time is set one hour ahead of the start. For example, a start of 1,000,000 ms
		// gives 4,600,000 ms, matching the 3600-second expiry set below.
		Long profilerEnableTime = startTimeInMillis + HOUR_IN_MILLISECS;
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER",resourceId);
		Map<String, String> profilerMap = new HashMap<>();
		profilerMap.put("duration", profilerDuration.toString());
		// "in_progress" holds the same value as "duration".
		profilerMap.put("in_progress", profilerDuration.toString());
		profilerMap.put("enabletime", profilerEnableTime.toString());
		profilerMap.put("profile_start_time", startTimeInMillis.toString());
		profilerMap.put("n_value", nValue.toString());
		profilerMap.put("ondemand_reason", profilingReason);
		APMInsightCacheAPI.addToCache(cacheKey, profilerMap);
		// The expiry is set after the write, so each new request restarts the one-hour lifetime.
		APMInsightCacheAPI.setExpire(cacheKey, HOUR_IN_SECS);
	}

   	/**
   	 * Index 1 of each row is the instance id. The instance name is appended only when that id
   	 * resolves. A failure is thrown to the caller, and one inside the try is logged first.
   	 */
   	public static JSONArray getThreadDumpList(String requestURI) throws Exception {
		RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(rInfo.getApplicationId());
		JSONArray data = new JSONArray();
		try {
			List<Object[]> threadDumpList = ThreadProfileDataHelper.getAutomationThreadDumpList(rInfo);
			for(Object[] dumpItem: threadDumpList) {
				// The row is copied into an ArrayList because the list from Arrays.asList has a
				// fixed size and could not take the appended instance name.
				List<Object> items = new ArrayList<>(Arrays.asList(dumpItem));
				InstanceInfo iInfo = appInfo.getInstanceInfoById(StringUtils.getAsLong(items.get(1)));
				if(iInfo != null){
					items.add(iInfo.getInstanceName());
				}
				data.add(items);
			}
		} catch (Exception e) {
			handleApiException(e);
			// The handled response is discarded and the original exception is rethrown.
			throw e;
		}
		return data;
	}

   	/**
   	 * Returns a map with "content" set to the stored dump text. If any step fails, the handled
   	 * response is discarded and an empty map is returned.
   	 */
   	public static Object getThreadDumpFile(String requestURI, Long ct) throws Exception {
		RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		Map<String, String> resp = new HashMap<>();
		try {
			Object[] dumpRow = ThreadProfileDataHelper.getThreadDumpFileRow(rInfo, ct);

			// In the file row, index 4 is the raw dump's file path and index 2 is the block id
			// used to read it.
			String filepath = (String) dumpRow[4];
			String blockId = (String) dumpRow[2];
			String content = InsightUtilApi.readStoredDateFromFile(filepath, blockId, false);
			resp.put("content", content);

			// At most the first 200 characters are logged. A 50-character dump is logged whole,
			// and a 1000-character dump is cut to 200.
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " with content" + content.substring(0, Math.min(200, content.length())));
		} catch (Exception e) {
			handleApiException(e);
		}
		return resp;
	}

	/**
	 * Reuses an analysis already stored for the dump row, or computes and stores a new one. Any
	 * failure is logged, and whatever was assigned so far is returned, an empty JSONObject if
	 * nothing was.
	 */
	public static JSONObject getAnalysedThreadDumpFile(String requestURI, Long ct) throws Exception {
		RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		JSONObject analysedThreadDump = new JSONObject();
		try {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " for request: " + requestURI );
			// The same row layout as getThreadDumpFile applies, with index 5 holding the path of
			// the stored analysis.
			Object[] dumpRow = ThreadProfileDataHelper.getThreadDumpFileRow(rInfo, ct);
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " with dumpRow: " + dumpRow.toString());
			// an already analysed dump is stored at index 5
			if(dumpRow[5] != null) {
				String filepath = (String) dumpRow[5];
				String blockId = (String) dumpRow[2];
				String content = InsightUtilApi.readStoredDateFromFile(filepath, blockId, false);

				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " with content" + content.substring(0, Math.min(200, content.length())));

				JSONParser parser = new JSONParser();
				analysedThreadDump = (JSONObject)parser.parse(content);

				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " with analysed content empty -> " + analysedThreadDump.isEmpty());

			} else {
				// With no stored analysis, the helper analyses the row's dump and returns the
				// result. Later calls then take the index 5 branch.
				analysedThreadDump = InsightUtilApi.storeAnalysedThreadDumpFile(rInfo, dumpRow);

				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " with getting already analysed content empty -> " + analysedThreadDump.isEmpty());
			}

		} catch (Exception e) {
			handleApiException(e);
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: " + InsightUtilApi.getActualUserId() + " with exception thrown" + e.getMessage() );
		}

		// The result is never null, because it starts as an empty object and only parsed or helper
		// results replace it.
		return analysedThreadDump;
	}
}
