// Stand-in for the host platform's API (kd.bos): a sink written by the module: opened, given each result
// row (values in getRowMeta() order), then closed.
package kd.bos.algo;

public interface CustomizedOutput extends Output {

    RowMeta getRowMeta();

    boolean isSingleParallel();

    void open();

    void write(Object[] row);

    void close();
}
