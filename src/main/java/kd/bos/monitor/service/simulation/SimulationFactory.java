/*
 * Hands out Simulate implementations by type name, loading each from the extension factory on
 * first request and caching it, so later requests for the same type return the same instance.
 */
package kd.bos.monitor.service.simulation;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;

public class SimulationFactory {
	private static ConcurrentHashMap<String, Simulate> map = new ConcurrentHashMap<>(1);

	private static ExtensionFactory<Simulate> factory = ExtensionFactory.getExtensionFacotry(Simulate.class);

	public static Simulate getSimulate(String type) {
		// computeIfAbsent makes concurrent first requests for one type share a single loaded
		// instance; if the factory returns null, no mapping is stored and the next call tries the
		// lookup again.
		return map.computeIfAbsent(type, x -> factory.getExtension(type));
	}

}
