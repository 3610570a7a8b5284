// Stand-in for the Pentaho reporting engine: its boot, which has nothing to set up here.
package org.pentaho.reporting.engine.classic.core;

public class ClassicEngineBoot {
	private static final ClassicEngineBoot instance = new ClassicEngineBoot();

	public static ClassicEngineBoot getInstance() { return instance; }

	/**
	 * This does nothing here, whereas Pentaho's start boots the engine and loads its modules and
	 * configuration.
	 */
	public void start() { }
}
