// Stand-in for the Pentaho reporting engine: a report that cannot be processed.
package org.pentaho.reporting.engine.classic.core;

public class ReportProcessingException extends Exception {
	public ReportProcessingException(String message, Throwable cause) { super(message, cause); }
}
