/*
 * Checks the ExceptionAPI handlers against rows that data.sql loads into the database named by the
 * apm.db.url property, comparing results as JSON text. The RAW and LOGS bodies pick the source:
 * raw rows carry exceptionid, name and count, while app-logs rows carry exception and count.
 * Failures are checked as returned error objects, not as thrown exceptions.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExceptionAPITest {

	/**
	 * applogs_data false reads the raw tables and true reads the app-logs store, as the differing
	 * row shapes in the expectations show.
	 */
	static final String RAW = "{\"applogs_data\":false}", LOGS = "{\"applogs_data\":true}";

	@BeforeAll
	static void loadData() throws Exception {
		// Runs the script on the same URL that APMInsightDBUtil reads, with an empty user and
		// password; continueOnError is false, so a failing statement stops the load.
		RunScript.execute(System.getProperty("apm.db.url"), "", "", "src/test/resources/data.sql", StandardCharsets.UTF_8, false);
	}

	/** The result as JSON, without its string escapes. */
	static String json(Object result) {
		// json-simple writes "/" as "\/", so "/cart" would otherwise appear as "\/cart" in every
		// expectation.
		return JSONValue.toJSONString(result).replace("\\", "");
	}

	static Object first(Object rows, String key) {
		// The result must be a non-empty list of maps, or the cast or get(0) fails.
		return ((Map<?, ?>) ((List<?>) rows).get(0)).get(key);
	}

	@Test
	void exceptionsFromRawTable() throws Exception {
		// Transaction 11 narrows the rows, which come most first: IOException with 4 ahead of
		// NullPointerException with 2.
		assertEquals("[{\"exceptionid\":2,\"name\":\"java.io.IOException\",\"count\":4},{\"exceptionid\":1,\"name\":\"java.lang.NullPointerException\",\"count\":2}]",
				json(ExceptionAPI.getExceptionsDataList("/view/application/1/transaction/11", null, null, null, RAW)));
		// An empty search still matches; the fourth argument "background" leaves only the
		// SQLException row.
		assertEquals("[{\"exceptionid\":3,\"name\":\"java.sql.SQLException\",\"count\":1}]", json(ExceptionAPI.getExceptionsDataList("/view/application/1", "", null, "background", RAW)));
		// The window 1500 to 2500 together with the search "IO" leaves only IOException.
		assertEquals("[{\"exceptionid\":2,\"name\":\"java.io.IOException\",\"count\":4}]", json(ExceptionAPI.getExceptionsDataList("/view/application/1?start=1500&end=2500", "IO", null, null, RAW)));
		// A search that matches nothing answers an empty list, not an error.
		assertEquals("[]", json(ExceptionAPI.getExceptionsDataList("/view/application/1", "Timeout", null, null, RAW)));
	}

	@Test
	void exceptionsFromAppLogs() throws Exception {
		// With 1 as the third argument, a single app-logs row comes back.
		assertEquals("[{\"exception\":\"java.lang.NullPointerException\",\"count\":2}]", json(ExceptionAPI.getExceptionsDataList("/view/application/1", "Exception", 1, null, LOGS)));
		// In the nine-argument overload, true in the sixth place with "/login" gives two rows,
		// while true in the seventh place below gives one.
		assertEquals(2, ((List<?>) ExceptionAPI.getExceptionsDataList("/view/application/1", null, null, null, null, true, null, "/login", null)).size());
		assertEquals(1, ((List<?>) ExceptionAPI.getExceptionsDataList("/view/application/1", null, null, null, null, null, true, "/login", null)).size());
	}

	@Test
	void mistakesAnswerTheError() throws Exception {
		// "abc" fits the transaction group of the URI pattern, so the NumberFormatException comes
		// from later parsing and is answered as the error object.
		assertEquals("{\"error\":\"java.lang.NumberFormatException: For input string: \"abc\"\"}", json(ExceptionAPI.getExceptionsDataList("/view/application/1/transaction/abc", null, null, null, RAW)));
		assertTrue(json(ExceptionAPI.getExceptionsDataList("/view/application/1", null, null)).startsWith("{\"error\":\"java.lang.NullPointerException"));
		// The unmatched URI is quoted in full in the error text.
		assertEquals("{\"error\":\"java.lang.IllegalArgumentException: Request URI does not match the API pattern: /view/nothing/1\"}", json(ExceptionAPI.getErrorsList("/view/nothing/1")));
	}

	@Test
	void transactionsByExceptionCount() throws Exception {
		// Transactions come most exceptions first: 6, then 3, then 1.
		assertEquals("[{\"txnid\":11,\"name\":\"/cart\",\"count\":6},{\"txnid\":10,\"name\":\"/login\",\"count\":3},{\"txnid\":12,\"name\":\"nightly\",\"count\":1}]",
				json(ExceptionAPI.getTransactionByExceptionCount("/view/application/1", null, null)));
		// A limit of 1 keeps only the top transaction, whose name is under txnname in this
		// overload.
		assertEquals("/cart", first(ExceptionAPI.getTransactionByExceptionCount("/view/application/1", 1, null, true, null), "txnname"));
		// The count is compared as 1L, so a row holding an Integer would fail assertEquals.
		assertEquals(1L, first(ExceptionAPI.getTransactionByExceptionCount("/view/application/1", null, null, null, true, "/login", "java.lang.NullPointerException"), "count"));
	}

	@Test
	void rawDataAsGraphOrTraces() throws Exception {
		// The graph is keyed by exception id as a string, here "1", each point being
		// [collectiontime, count].
		assertEquals("[[1000,3],[2000,2]]", json(((Map<?, ?>) ExceptionAPI.getExceptionsRawData("/view/application/1")).get("1")));
		// The exceptions attribute with true gives trace rows in the order collectiontime,
		// txnname, exception, message, trace, newest first: 2500 before 2000.
		assertEquals("[[2500,\"/cart\",\"java.lang.NullPointerException\",\"npe 2\",\"at C.c\"],[2000,\"/cart\",\"java.io.IOException\",\"closed\",\"at B.b\"]]",
				json(ExceptionAPI.getExceptionsRawData("/view/instance/5/exceptions", true, null)));
		assertEquals("[[3000,\"/login\",\"HTTP 500\",\"server error\",\"at D.d\"]]", json(ExceptionAPI.getExceptionsRawData("/view/application/1/errors", true, null)));
	}

	@Test
	void errors() throws Exception {
		// The count attribute with the "web" filter lists errors by transaction, most first.
		assertEquals("[{\"txnid\":11,\"name\":\"/cart\",\"errors\":6},{\"txnid\":10,\"name\":\"/login\",\"errors\":3}]", json(ExceptionAPI.getErrorsList("/view/application/1/count", "web", RAW)));
		// With no attribute, the result is a map under the error_rate and error_count keys.
		Map<?, ?> rateAndCount = (Map<?, ?>) ExceptionAPI.getErrorsList("/view/application/1", null, RAW);
		// The rate is read through Number, so any numeric type holding 5.0 passes.
		assertEquals(5.0, ((Number) rateAndCount.get("error_rate")).doubleValue());
		assertEquals(3, ((List<?>) rateAndCount.get("error_count")).size());
		assertEquals("HTTP 500", first(ExceptionAPI.getErrorsList("/view/application/1", null, LOGS), "exception"));
		// A search that matches nothing gives an empty list here too.
		assertEquals("[]", json(ExceptionAPI.getErrorsList("/view/application/1", null, null, "Timeout", true)));
	}

	@Test
	void recentExceptionTrace() throws Exception {
		assertEquals("at A.a", ((Map<?, ?>) ExceptionAPI.getRecentExceptionTrace("/view/instance/4", null)).get("trace"));
		// An instance without traces answers an empty object, not null.
		assertEquals("{}", json(ExceptionAPI.getRecentExceptionTrace("/view/instance/6", null)));
	}
}
