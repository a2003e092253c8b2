// Stand-in for the BOS platform's IndicatorValInfo: one health indicator's current value
// (name, level as HealthLevel number, human-readable detail).
package kd.bos.mservice.monitor.healthmanage.indicator;

public class IndicatorValInfo {
    private final String name;
    private final int level;
    private final String healthDetail;

    public IndicatorValInfo(String name, int level, String healthDetail) {
        this.name = name;
        this.level = level;
        this.healthDetail = healthDetail;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getHealthDetail() {
        return healthDetail;
    }

    @Override
    public String toString() {
        return name + "=" + level + " (" + healthDetail + ")";
    }
}
