// Stand-in for the Pentaho reporting engine: a place in a repository that content is written to.
package org.pentaho.reporting.libraries.repository;

import java.io.OutputStream;

public class ContentLocation {
	private final OutputStream out;

	public ContentLocation(OutputStream out) { this.out = out; }

	public OutputStream getOutputStream() { return out; }
}
