// Stand-in for the host platform's API (kd.bos): one dataflow job run in process. The graph is built
// lazily; commit first computes every node the outputs need, each once, its rows shared by every
// branch that reads it (so all inputs are read before anything is written), then writes the outputs
// in the order they were registered: open, write each row, close.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class JobSession {
    private final String jobName;
    private final String jobId;
    final List<DataSetX> nodes = new ArrayList<>();
    private final List<DataSetX> outputNodes = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();

    JobSession(String jobName, String jobId) {
        this.jobName = jobName;
        this.jobId = jobId;
    }

    /** The rows of all inputs, one after the other; the first input gives the layout. */
    public DataSetX fromInput(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("AlgoX job " + jobName + " (" + jobId + "): fromInput without input");
        }
        RowMeta rowMeta = inputs[0].getRowMeta();
        return new DataSetX(this, rowMeta, out -> {
            for (Input input : inputs) {
                try (DataSet dataSet = input.read()) {
                    for (Row row : dataSet) {
                        Object[] values = new Object[rowMeta.getFieldCount()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = row.get(i);
                        }
                        out.add(new RowX(values));
                    }
                }
            }
        });
    }

    void addOutput(DataSetX node, Output output) {
        if (!(output instanceof CustomizedOutput)) {
            throw new IllegalArgumentException("AlgoX job " + jobName + ": unsupported output " + output);
        }
        outputNodes.add(node);
        outputs.add(output);
    }

    /** Runs the job in the calling thread; the timeout is not needed in process. */
    public void commit(long timeout, TimeUnit unit) {
        try {
            for (DataSetX node : outputNodes) {
                node.rows();
            }
            for (int i = 0; i < outputs.size(); i++) {
                write(outputNodes.get(i), (CustomizedOutput) outputs.get(i));
            }
        } finally {
            nodes.forEach(DataSetX::reset);
        }
    }

    /** Each row goes to the output with its values in the output's field order, taken by name. */
    private static void write(DataSetX node, CustomizedOutput output) {
        RowMeta from = node.getRowMeta();
        RowMeta to = output.getRowMeta() == null ? from : output.getRowMeta();
        int[] indexes = new int[to.getFieldCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = from.getFieldIndex(to.getField(i).getName(), false);
        }
        output.open();
        for (RowX row : node.rows()) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = indexes[i] < 0 ? null : row.values[indexes[i]];
            }
            output.write(values);
        }
        output.close();
    }
}
