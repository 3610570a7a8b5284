// Stand-in for the Pentaho reporting engine: named SQL queries run on a connection provider.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;

public class SimpleSQLReportDataFactory implements DataFactory {
	private final ConnectionProvider connectionProvider;
	private final Map<String, String> queries = new LinkedHashMap<>();

	public SimpleSQLReportDataFactory(ConnectionProvider connectionProvider) { this.connectionProvider = connectionProvider; }

	public ConnectionProvider getConnectionProvider() { return connectionProvider; }

	public void setQuery(String name, String sql) { queries.put(name, sql); }

	public String[] getQueryNames() { return queries.keySet().toArray(new String[0]); }

	public TableModel queryData(String query, Map<String, Object> parameters) throws ReportProcessingException {
		throw new ReportProcessingException("SQL queries are not run yet: " + query, null);
	}
}
