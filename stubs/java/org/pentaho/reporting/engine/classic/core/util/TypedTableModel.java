// Stand-in for the Pentaho reporting engine: a table whose columns have names and classes.
package org.pentaho.reporting.engine.classic.core.util;

import javax.swing.table.DefaultTableModel;

public class TypedTableModel extends DefaultTableModel {
	private final Class<?>[] columnClasses;

	public TypedTableModel(String[] columnNames, Class<?>[] columnClasses) {
		super(columnNames, 0);
		this.columnClasses = columnClasses;
	}

	@Override
	public Class<?> getColumnClass(int column) { return columnClasses[column]; }
}
