// Stand-in for the BOS platform's service catalog: the micro-service definitions known to this node, grouped
// by type (e.g. "rpc", "http"), as put in through register(type, define).
package kd.bos.mservice.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

public class ServiceCatalog {
    private final Map<String, List<MServiceDefineMeta>> byType = new TreeMap<>();

    public synchronized void register(String type, MServiceDefineMeta define) {
        byType.computeIfAbsent(type, k -> new ArrayList<>()).add(define);
    }

    public synchronized void clear() {
        byType.clear();
    }

    /** type -> definitions of that type (a copy). */
    public synchronized Map<String, List<MServiceDefineMeta>> getServiceDefineOfType() {
        Map<String, List<MServiceDefineMeta>> copy = new TreeMap<>();
        byType.forEach((type, list) -> copy.put(type, new ArrayList<>(list)));
        return copy;
    }
}
