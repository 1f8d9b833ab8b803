package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for the server's database access: JDBC on the URL in the system property apm.db.url
 * (default jdbc:h2:./apmdata), with schema.sql run on first use.
 */
public class APMInsightDBUtil {

	private static Connection connection;

	private static synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(System.getProperty("apm.db.url", "jdbc:h2:./apmdata"));
			connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
		return connection;
	}

	/** Runs one statement with its parameters; a query answers its rows as maps keyed by lower-case column label, in column order. */
	public static List<Map<String, Object>> query(String sql, Object... params) {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			if (statement.execute()) {
				ResultSet resultSet = statement.getResultSet();
				while (resultSet.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
						row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** A query whose first two parameters are the start and end of the time pair. */
	public static List<Map<String, Object>> queryInWindow(long[] timePair, String sql, Object... params) {
		return query(sql, Stream.concat(Stream.of(timePair[0], timePair[1]), Stream.of(params)).toArray());
	}

	public static ApplicationInfo getApplicationInfo(Long applicationId) {
		Map<Long, InstanceInfo> instances = new LinkedHashMap<>();
		for (Map<String, Object> row : query(SQLQueryAPI.getSQLString("get.instances.byappid"), applicationId)) {
			instances.put((Long) row.get("insid"), new InstanceInfo((String) row.get("name"), (Double) row.get("agentversion")));
		}
		return new ApplicationInfo(instances);
	}

	public static Long getAppIdForInsId(Long instanceId) {
		List<Map<String, Object>> rows = query(SQLQueryAPI.getSQLString("get.appid.byinsid"), instanceId);
		return rows.isEmpty() ? null : (Long) rows.get(0).get("appid");
	}
}
