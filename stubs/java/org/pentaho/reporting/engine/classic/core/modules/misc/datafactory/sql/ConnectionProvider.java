// Stand-in for the Pentaho reporting engine: opens the connection that SQL queries run on.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.sql.Connection;

public interface ConnectionProvider {
	Connection createConnection() throws Exception;
}
