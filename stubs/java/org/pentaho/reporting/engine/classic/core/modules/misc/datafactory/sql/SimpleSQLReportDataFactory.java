// Stand-in for the Pentaho reporting engine: named SQL queries run on a connection provider.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.util.TypedTableModel;

public class SimpleSQLReportDataFactory implements DataFactory {
	private final ConnectionProvider connectionProvider;
	private final Map<String, String> queries = new LinkedHashMap<>();

	public SimpleSQLReportDataFactory(ConnectionProvider connectionProvider) { this.connectionProvider = connectionProvider; }

	public ConnectionProvider getConnectionProvider() { return connectionProvider; }

	public void setQuery(String name, String sql) { queries.put(name, sql); }

	public String[] getQueryNames() { return queries.keySet().toArray(new String[0]); }

	/** Runs the named query with each ${name} in its SQL bound to that parameter's value. */
	public TableModel queryData(String query, Map<String, Object> parameters) throws ReportProcessingException {
		List<Object> values = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		Matcher name = Pattern.compile("\\$\\{([^}]*)}").matcher(queries.get(query));
		while (name.find()) {
			values.add(parameters.get(name.group(1)));
			name.appendReplacement(sql, "?");
		}
		name.appendTail(sql);
		try (Connection connection = connectionProvider.createConnection();
				PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (int i = 0; i < values.size(); i++)
				statement.setObject(i + 1, values.get(i));
			ResultSet rows = statement.executeQuery();
			ResultSetMetaData meta = rows.getMetaData();
			String[] names = new String[meta.getColumnCount()];
			Class<?>[] classes = new Class<?>[names.length];
			for (int col = 0; col < names.length; col++) {
				names[col] = meta.getColumnLabel(col + 1);
				classes[col] = Class.forName(meta.getColumnClassName(col + 1));
			}
			TypedTableModel table = new TypedTableModel(names, classes);
			while (rows.next()) {
				Object[] row = new Object[names.length];
				for (int col = 0; col < names.length; col++)
					row[col] = rows.getObject(col + 1);
				table.addRow(row);
			}
			return table;
		} catch (Exception err) {
			throw new ReportProcessingException(err.getMessage(), err);
		}
	}
}
