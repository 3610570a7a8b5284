// Stand-in for the Pentaho reporting engine: writes the title, the header and the rows as an Excel sheet, with Apache POI.
package org.pentaho.reporting.engine.classic.core.modules.output.table.xls;

import java.io.OutputStream;
import java.util.Objects;

import javax.swing.table.TableModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class FlowExcelOutputProcessor implements OutputProcessor {
	private final OutputStream out;
	private boolean useXlsxFormat;

	/**
	 * The configuration and resource manager are ignored here. Pentaho's Excel output takes its
	 * sheet settings from the configuration.
	 */
	public FlowExcelOutputProcessor(MasterReport.Configuration configuration, OutputStream out, ResourceManager resourceManager) {
		this.out = out;
	}

	public void setUseXlsxFormat(boolean useXlsxFormat) { this.useXlsxFormat = useXlsxFormat; }

	public int write(String title, TableModel data) throws Exception {
		try (Workbook workbook = useXlsxFormat ? new XSSFWorkbook() : new HSSFWorkbook(); OutputStream stream = out) {
			Sheet sheet = workbook.createSheet();
			sheet.createRow(0).createCell(0).setCellValue(title);
			Row header = sheet.createRow(1);
			for (int col = 0; col < data.getColumnCount(); col++)
				header.createCell(col).setCellValue(data.getColumnName(col));
			for (int row = 0; row < data.getRowCount(); row++) {
				Row line = sheet.createRow(row + 2);
				for (int col = 0; col < data.getColumnCount(); col++) {
					Object value = data.getValueAt(row, col);
					// Only numbers become numeric cells here, and a date becomes its toString
					// text, whereas Pentaho's Excel output writes dates as date cells.
					if (value instanceof Number)
						line.createCell(col).setCellValue(((Number) value).doubleValue());
					else
						line.createCell(col).setCellValue(Objects.toString(value, ""));
				}
			}
			workbook.write(stream);
		}
		return 1;
	}
}
