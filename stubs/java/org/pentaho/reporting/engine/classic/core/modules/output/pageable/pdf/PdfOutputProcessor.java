// Stand-in for the Pentaho reporting engine: writes the title and a table of the rows as a PDF, with itextpdf.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import java.io.OutputStream;
import java.util.Objects;

import javax.swing.table.TableModel;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

public class PdfOutputProcessor implements OutputProcessor {
	private final OutputStream out;

	/**
	 * The configuration and resource manager are ignored in this stub. Pentaho's PDF output reads
	 * its page settings from the configuration and loads resources through the manager.
	 */
	public PdfOutputProcessor(MasterReport.Configuration configuration, OutputStream out, ResourceManager resourceManager) {
		this.out = out;
	}

	public int write(String title, TableModel data) throws Exception {
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph(title));
		PdfPTable table = new PdfPTable(data.getColumnCount());
		table.setSpacingBefore(10);
		for (int col = 0; col < data.getColumnCount(); col++)
			table.addCell(data.getColumnName(col));
		for (int row = 0; row < data.getRowCount(); row++)
			for (int col = 0; col < data.getColumnCount(); col++)
				table.addCell(Objects.toString(data.getValueAt(row, col), ""));
		document.add(table);
		int pages = writer.getPageNumber();
		document.close();
		return pages;
	}
}
