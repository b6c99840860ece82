// Stand-in for the host platform's API (kd.bos): a group-by under construction: sums, then finish.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}
