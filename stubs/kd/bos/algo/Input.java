// Stand-in for the host platform's API (kd.bos): a source of a dataflow job: its layout is known when
// the graph is built, its rows are read when the job runs.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {

    RowMeta getRowMeta();

    DataSet read();
}
