/*
 * Collects a per-class heap histogram for the process a task names.
 */
package kd.bos.monitor.objmem;

public interface MemInfoCollector {

    CollectResult getMemInfo(CollectTask task);
}
