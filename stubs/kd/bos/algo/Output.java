// Stand-in for the host platform's API (kd.bos): a sink of a dataflow job.
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
}
