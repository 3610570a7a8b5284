// Stand-in for the Pentaho reporting engine: rewrites links to files; one page has none.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

/**
 * This is empty here, whereas in Pentaho this class rewrites content links to file system paths.
 */
public class FileSystemURLRewriter { }
