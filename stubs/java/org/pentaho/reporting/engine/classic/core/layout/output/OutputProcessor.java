// Stand-in for the Pentaho reporting engine: writes a report's title and rows as one document format.
package org.pentaho.reporting.engine.classic.core.layout.output;

import javax.swing.table.TableModel;

public interface OutputProcessor {
	/** Writes the document, closes its stream and returns the pages written. */
	int write(String title, TableModel data) throws Exception;
}
