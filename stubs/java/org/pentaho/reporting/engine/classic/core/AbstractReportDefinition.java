// Stand-in for the Pentaho reporting engine: a report that holds its data factory.
package org.pentaho.reporting.engine.classic.core;

public abstract class AbstractReportDefinition {
	private DataFactory dataFactory;

	public DataFactory getDataFactory() { return dataFactory; }

	public void setDataFactory(DataFactory dataFactory) { this.dataFactory = dataFactory; }
}
