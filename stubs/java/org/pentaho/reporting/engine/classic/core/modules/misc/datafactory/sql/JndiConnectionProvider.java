// Stand-in for the Pentaho reporting engine: a connection looked up by JNDI name; no definition here uses one.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

/**
 * This is abstract and empty here, whereas in Pentaho it is a concrete provider that looks up a
 * JNDI connection path.
 */
public abstract class JndiConnectionProvider implements ConnectionProvider { }
