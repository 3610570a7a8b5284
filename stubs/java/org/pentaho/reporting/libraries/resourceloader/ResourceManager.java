// Stand-in for the Pentaho reporting engine: loads a report definition (a java.util.Properties file, see README) into a MasterReport.
package org.pentaho.reporting.libraries.resourceloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

import org.pentaho.reporting.engine.classic.core.CompoundDataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.DriverConnectionProvider;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SimpleSQLReportDataFactory;
import org.pentaho.reporting.engine.classic.core.util.TypedTableModel;

public class ResourceManager {
	/**
	 * This stub ignores the target class and accepts only a File holding Java properties, unlike
	 * the real ResourceManager, which also takes other source keys and uses the target class to
	 * choose a loader.
	 */
	public Resource createDirectly(Object source, Class<?> target) throws Exception {
		Properties definition = new Properties();
		try (InputStream in = new FileInputStream((File) source)) {
			definition.load(in);
		}
		MasterReport report = new MasterReport(definition.getProperty("title", ""), definition.getProperty("query"), this);
		CompoundDataFactory dataFactory = new CompoundDataFactory();
		SimpleSQLReportDataFactory sql = null;
		if (definition.containsKey("sql.driver")) {
			DriverConnectionProvider provider = new DriverConnectionProvider();
			provider.setDriver(definition.getProperty("sql.driver"));
			provider.setUrl(definition.getProperty("sql.url"));
			sql = new SimpleSQLReportDataFactory(provider);
			dataFactory.add(sql);
		}
		for (String key : new TreeSet<>(definition.stringPropertyNames())) {
			String value = definition.getProperty(key);
			if (key.startsWith("table.")) {
				String[] columns = value.split(",");
				String[] names = new String[columns.length];
				Class<?>[] classes = new Class<?>[columns.length];
				for (int col = 0; col < columns.length; col++) {
					String[] column = columns[col].split(":");
					names[col] = column[0].trim();
					classes[col] = Class.forName(column[1].trim());
				}
				dataFactory.add(new TableDataFactory(key.substring(6), new TypedTableModel(names, classes)));
			} else if (key.startsWith("sql.query.") && sql != null) {
				sql.setQuery(key.substring(10), value);
			}
		}
		report.setDataFactory(dataFactory);
		return () -> report;
	}
}
