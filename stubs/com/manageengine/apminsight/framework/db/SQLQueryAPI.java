package com.manageengine.apminsight.framework.db;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/** Stand-in for the framework's SQL store: templates by key from queries.properties. */
public class SQLQueryAPI {

	private static final Properties QUERIES = new Properties();

	static {
		try (InputStream in = SQLQueryAPI.class.getResourceAsStream("/queries.properties")) {
			QUERIES.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The keyed template with {0}, {1}... filled by params. */
	public static String getSQLString(String key, Object... params) {
		return MessageFormat.format(QUERIES.getProperty(key), params);
	}
}
