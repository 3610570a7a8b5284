// Stand-in for the Pentaho reporting engine: runs a report's main query and hands the rows to its output processor.
package org.pentaho.reporting.engine.classic.core.layout.output;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;

public abstract class AbstractReportProcessor {
	private final MasterReport report;
	private final OutputProcessor outputProcessor;
	private int pages;

	protected AbstractReportProcessor(MasterReport report, OutputProcessor outputProcessor) {
		this.report = report;
		this.outputProcessor = outputProcessor;
	}

	public void processReport() throws ReportProcessingException {
		TableModel data = report.getDataFactory().queryData(report.getQuery(), report.getParameterValues());
		// Here a report_title parameter overrides the title. Pentaho renders only the report's
		// layout elements and prints no title by itself.
		Object title = report.getParameterValues().get("report_title");
		try {
			pages = outputProcessor.write(title != null ? title.toString() : report.getTitle(), data);
		} catch (Exception err) {
			throw new ReportProcessingException(err.getMessage(), err);
		}
	}

	public int getPhysicalPageCount() { return pages; }

	public void close() { }
}
