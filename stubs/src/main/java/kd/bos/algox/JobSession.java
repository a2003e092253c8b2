// Stand-in for the BOS platform's kd.bos.algox.JobSession: the progress (percent) of AlgoX jobs, as put in
// through setJobProgress(jobId, percent).
package kd.bos.algox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JobSession {
    private static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();

    private JobSession() {
    }

    public static void setJobProgress(String jobId, int percent) {
        PROGRESS.put(jobId, percent);
    }

    public static void removeJob(String jobId) {
        PROGRESS.remove(jobId);
    }

    /** The job's progress; an unknown job throws IllegalArgumentException. */
    public static int getJobProgress(String jobId) {
        Integer p = jobId == null ? null : PROGRESS.get(jobId);
        if (p == null) {
            throw new IllegalArgumentException("unknown AlgoX job: " + jobId);
        }
        return p;
    }
}
