// Stand-in for the BOS platform's AlgoX job monitor, which keeps finished jobs' Flink details (a table row):
// query(jobId) answers the row {"FJOBID": id, "FJOBDETAILS": json} put in through
// setJobDetails(jobId, json), where json maps Flink REST paths ("/jobs/<id>", "/jobs/<id>/vertices/...") to
// what Flink answered there; null for an unknown job.
package kd.bos.algox.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlgoXJobMonitor {
    private final Map<String, String> details = new ConcurrentHashMap<>();

    public void setJobDetails(String jobId, String jobDetailsJson) {
        details.put(jobId, jobDetailsJson);
    }

    public void removeJob(String jobId) {
        details.remove(jobId);
    }

    public Map<String, Object> query(String jobId) {
        String json = jobId == null ? null : details.get(jobId);
        if (json == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>();
        row.put("FJOBID", jobId);
        row.put("FJOBDETAILS", json);
        return row;
    }
}
