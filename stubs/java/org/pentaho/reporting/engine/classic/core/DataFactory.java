// Stand-in for the Pentaho reporting engine: a source of named queries.
package org.pentaho.reporting.engine.classic.core;

import java.util.Map;

import javax.swing.table.TableModel;

public interface DataFactory {
	String[] getQueryNames();

	TableModel queryData(String query, Map<String, Object> parameters) throws ReportProcessingException;
}
