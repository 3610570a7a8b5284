// Stand-in for the Pentaho reporting engine: walks a report and its sub-reports; these reports have none.
package org.pentaho.reporting.engine.classic.core.util;

import org.pentaho.reporting.engine.classic.core.AbstractReportDefinition;

public abstract class AbstractStructureVisitor {
	/**
	 * This does nothing here, whereas Pentaho's visitor walks the report's sections and
	 * sub-reports.
	 */
	protected void inspect(AbstractReportDefinition reportDefinition) { }
}
