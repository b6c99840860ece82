// Stand-in for the host platform's API (kd.bos): the sharding hint of the SQL run inside a block. The
// stand-in's tables are not sharded, so the hint changes nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
