// Stand-in for the host platform's API (kd.bos): entry of the in-process dataflow engine; a session
// collects a job's graph and runs it at commit.
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String jobName, String jobId) {
        return new JobSession(jobName, jobId);
    }
}
