// Stand-in for the Pentaho reporting engine: a report definition with its title, main query and parameters.
package org.pentaho.reporting.engine.classic.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class MasterReport extends AbstractReportDefinition {
	public static class Configuration extends Properties {
		public void setConfigProperty(String key, String value) { setProperty(key, value); }
	}

	private final Configuration configuration = new Configuration();
	private final Map<String, Object> parameterValues = new HashMap<>();
	private final ResourceManager resourceManager;
	private final String title;
	private final String query;

	/**
	 * Title and query are fixed at construction here. Pentaho's MasterReport has a no-argument
	 * constructor and takes its query through setQuery.
	 */
	public MasterReport(String title, String query, ResourceManager resourceManager) {
		this.title = title;
		this.query = query;
		this.resourceManager = resourceManager;
	}

	public Configuration getReportConfiguration() { return configuration; }

	public Configuration getConfiguration() { return configuration; }

	public Map<String, Object> getParameterValues() { return parameterValues; }

	public ResourceManager getResourceManager() { return resourceManager; }

	public String getTitle() { return title; }

	public String getQuery() { return query; }
}
