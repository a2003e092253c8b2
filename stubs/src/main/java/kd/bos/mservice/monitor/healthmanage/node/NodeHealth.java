// Stand-in for the BOS platform's NodeHealth: this node's health is the worst level of its indicators
// (IndicatorsInspect); the node can respond unless that level is ERROR.
package kd.bos.mservice.monitor.healthmanage.node;

import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.indicator.IndicatorValInfo;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;

public final class NodeHealth {
    private NodeHealth() {
    }

    public static HealthLevel getNodeHealth() {
        HealthLevel worst = HealthLevel.NORMAL;
        for (IndicatorValInfo info : IndicatorsInspect.getAllHelathIndicators()) {
            HealthLevel level = HealthLevel.from(info.getLevel());
            if (level != null && level.getLevel() > worst.getLevel()) {
                worst = level;
            }
        }
        return worst;
    }

    public static boolean canResponse() {
        return getNodeHealth() != HealthLevel.ERROR;
    }
}
