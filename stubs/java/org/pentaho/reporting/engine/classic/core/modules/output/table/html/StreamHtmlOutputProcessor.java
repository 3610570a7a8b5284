// Stand-in for the Pentaho reporting engine: HTML output as one page on a stream.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import org.pentaho.reporting.engine.classic.core.MasterReport;

public class StreamHtmlOutputProcessor extends HtmlOutputProcessor {
	/**
	 * configuration is ignored here, whereas Pentaho's processor reads its settings from it.
	 */
	public StreamHtmlOutputProcessor(MasterReport.Configuration configuration) { }
}
