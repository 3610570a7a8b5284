// Stand-in for the Pentaho reporting engine: the printer that puts every item on the one page.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class AllItemsHtmlPrinter extends HtmlPrinter {
	/**
	 * resourceManager is ignored here, whereas Pentaho's printer keeps it to load resources.
	 */
	public AllItemsHtmlPrinter(ResourceManager resourceManager) { }
}
