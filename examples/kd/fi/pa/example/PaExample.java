package kd.fi.pa.example;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;

/**
 * The start: does the host's part for one job. It sets the request context, takes
 * {@code <data file> <job> [args]}, runs the named job's entry class with the arguments and prints
 * what the job returned.
 */
public final class PaExample {

    /** The jobs the example can start, by name; each takes the job's own arguments. */
    private static final Map<String, Function<List<String>, Object>> JOBS = new LinkedHashMap<>();

    private PaExample() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: <data file> <job> [args]; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        File dataFile = new File(args[0]);
        if (!dataFile.isFile()) {
            System.err.println("no such data file: " + dataFile);
            System.exit(2);
        }
        Function<List<String>, Object> job = JOBS.get(args[1]);
        if (job == null) {
            System.err.println("unknown job: " + args[1] + "; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        RequestContext.set(new RequestContext(1L, "example-account", "example-tenant"));
        Object result = job.apply(Arrays.asList(args).subList(2, args.length));
        System.out.println("result: " + result);
    }
}
