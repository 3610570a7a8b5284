// Stand-in for the Pentaho reporting engine: the processor for paged output (PDF).
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

public class PageableReportProcessor extends AbstractReportProcessor {
	public PageableReportProcessor(MasterReport report, OutputProcessor outputProcessor) { super(report, outputProcessor); }
}
