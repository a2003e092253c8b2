/*
 * Holds a key and a value as two strings. It can be built empty and filled through the setters, or
 * given both at once through the second constructor.
 */
package kd.bos.monitor.thread.entity;

public class KeyValueEntity {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public KeyValueEntity() {
    }

    public KeyValueEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
