// Stand-in for the Pentaho reporting engine: a repository that is a single output stream.
package org.pentaho.reporting.libraries.repository.stream;

import java.io.OutputStream;

import org.pentaho.reporting.libraries.repository.ContentLocation;

public class StreamRepository {
	private final ContentLocation root;

	public StreamRepository(OutputStream out) { root = new ContentLocation(out); }

	public ContentLocation getRoot() { return root; }
}
