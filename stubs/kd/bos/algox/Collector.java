// Stand-in for the host platform's API (kd.bos): the sink a flatMap or coGroup function emits rows to.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
