// Stand-in for the Pentaho reporting engine: prints an HTML page with the title and a table of the rows.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Objects;

import javax.swing.table.TableModel;

import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;

public abstract class HtmlPrinter {
	private ContentLocation contentLocation;

	public void setContentWriter(ContentLocation contentLocation, DefaultNameGenerator nameGenerator) { this.contentLocation = contentLocation; }

	/**
	 * The data location and URL rewriter are dropped here, so nothing is written beside the page.
	 * Pentaho's printer can write images and style files there.
	 */
	public void setDataWriter(ContentLocation dataLocation, DefaultNameGenerator nameGenerator) { }

	public void setUrlRewriter(FileSystemURLRewriter urlRewriter) { }

	void print(String title, TableModel data) {
		try (PrintStream page = new PrintStream(contentLocation.getOutputStream(), false, java.nio.charset.StandardCharsets.UTF_8)) {
			page.print("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + text(title) + "</title></head>\n<body>\n<h1>"
					+ text(title) + "</h1>\n<table border=\"1\">\n<tr>");
			for (int col = 0; col < data.getColumnCount(); col++)
				page.print("<th>" + text(data.getColumnName(col)) + "</th>");
			for (int row = 0; row < data.getRowCount(); row++) {
				page.print("</tr>\n<tr>");
				for (int col = 0; col < data.getColumnCount(); col++)
					page.print("<td>" + text(data.getValueAt(row, col)) + "</td>");
			}
			page.print("</tr>\n</table>\n</body></html>\n");
		}
	}

	private static String text(Object value) {
		return Objects.toString(value, "").replace("&", "&amp;").replace("<", "&lt;");
	}
}
