// Stand-in for the Pentaho reporting engine: one query answered by a table in memory.
package org.pentaho.reporting.engine.classic.core;

import java.util.Map;

import javax.swing.table.TableModel;

public class TableDataFactory implements DataFactory {
	private final String name;
	private final TableModel table;

	public TableDataFactory(String name, TableModel table) {
		this.name = name;
		this.table = table;
	}

	public String[] getQueryNames() { return new String[] { name }; }

	public TableModel getTable(String query) { return name.equals(query) ? table : null; }

	public TableModel queryData(String query, Map<String, Object> parameters) { return getTable(query); }
}
