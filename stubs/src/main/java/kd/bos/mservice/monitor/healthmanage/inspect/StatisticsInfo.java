// Stand-in for the BOS platform's StatisticsInfo: what a load balancer knows of one target instance
// (its id, its hosts, the calls per second sent to it).
package kd.bos.mservice.monitor.healthmanage.inspect;

public class StatisticsInfo {
    private final String instanceid;
    private final String hosts;
    private final double tps;

    public StatisticsInfo(String instanceid, String hosts, double tps) {
        this.instanceid = instanceid;
        this.hosts = hosts;
        this.tps = tps;
    }

    public String getInstanceid() {
        return instanceid;
    }

    public String getHosts() {
        return hosts;
    }

    public double getTps() {
        return tps;
    }
}
