// Stand-in for the host platform's API (kd.bos): a query result read row by row on one node.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet filter(FilterFunction filter);

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
