// Stand-in for the Pentaho reporting engine: the processor for flowing table output (Excel).
package org.pentaho.reporting.engine.classic.core.modules.output.table.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

public class FlowReportProcessor extends AbstractReportProcessor {
	public FlowReportProcessor(MasterReport report, OutputProcessor outputProcessor) { super(report, outputProcessor); }
}
