/*
 * Holds one class histogram row: the class name, its instance count and the bytes those instances
 * take. Each field is set through its setter and defaults to null or zero.
 */
package kd.bos.monitor.objmem;

/**
 * jmap -histo 的一行
 */
public class Meminfo {
    private String clsName;
    private int instances;
    private long bytes;

    public String getClsName() {
        return clsName;
    }

    public void setClsName(String clsName) {
        this.clsName = clsName;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
