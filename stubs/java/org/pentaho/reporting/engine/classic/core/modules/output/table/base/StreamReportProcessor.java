// Stand-in for the Pentaho reporting engine: the processor for streamed table output (HTML).
package org.pentaho.reporting.engine.classic.core.modules.output.table.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

public class StreamReportProcessor extends AbstractReportProcessor {
	public StreamReportProcessor(MasterReport report, OutputProcessor outputProcessor) { super(report, outputProcessor); }
}
