// Stand-in for the Pentaho reporting engine: a loaded resource.
package org.pentaho.reporting.libraries.resourceloader;

public interface Resource {
	Object getResource();
}
