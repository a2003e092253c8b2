// Stand-in for the BOS platform's kd.bos.trace.core.MemSpan: an in-memory trace span (type, name, tags) that a
// thread has open; see TracerImpl. Compared by identity.
package kd.bos.trace.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemSpan {
    private final String type;
    private final String name;
    private final Map<String, String> tags;

    public MemSpan(String type, String name, Map<String, String> tags) {
        this.type = type;
        this.name = name;
        this.tags = tags == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The span's tags; never null (e.g. "remoteUrl" for a call to another node). */
    public Map<String, String> tags() {
        return tags;
    }

    @Override
    public String toString() {
        return type + "." + name + tags;
    }
}
