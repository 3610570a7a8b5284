// Stand-in for the Pentaho reporting engine: names the files written to a location; a stream holds one.
package org.pentaho.reporting.libraries.repository;

public class DefaultNameGenerator {
	/**
	 * This stub ignores its arguments, unlike Pentaho, which keeps them to name new files.
	 */
	public DefaultNameGenerator(ContentLocation location, String name, String suffix) { }
}
