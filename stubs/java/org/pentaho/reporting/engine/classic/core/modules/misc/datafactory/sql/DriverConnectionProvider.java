// Stand-in for the Pentaho reporting engine: a JDBC connection from a driver class, a URL and properties.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DriverConnectionProvider implements ConnectionProvider {
	private final Properties properties = new Properties();
	private String driver;
	private String url;

	public String getDriver() { return driver; }

	public void setDriver(String driver) { this.driver = driver; }

	public String getUrl() { return url; }

	public void setUrl(String url) { this.url = url; }

	public void setProperty(String key, String value) { properties.setProperty(key, value); }

	public Connection createConnection() throws Exception {
		if (driver != null)
			Class.forName(driver);
		return DriverManager.getConnection(url, properties);
	}
}
