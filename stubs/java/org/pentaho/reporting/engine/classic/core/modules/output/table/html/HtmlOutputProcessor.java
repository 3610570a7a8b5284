// Stand-in for the Pentaho reporting engine: HTML output, written by its printer.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

public abstract class HtmlOutputProcessor implements OutputProcessor {
	private HtmlPrinter printer;

	public void setPrinter(HtmlPrinter printer) { this.printer = printer; }

	public int write(String title, TableModel data) throws Exception {
		printer.print(title, data);
		return 1;
	}
}
