// Stand-in for the BOS platform's kd.bos.mservice.monitor.HealthLevel: the four health levels of a node,
// ordered from healthy (0) to failed (3).
package kd.bos.mservice.monitor;

public enum HealthLevel {
    NORMAL(0), BUSY(1), OVERLOAD(2), ERROR(3);

    private final int level;

    HealthLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** The level with that number, or null when no level has it (e.g. -1 for an unknown instance). */
    public static HealthLevel from(int level) {
        for (HealthLevel h : values()) {
            if (h.level == level) {
                return h;
            }
        }
        return null;
    }
}
