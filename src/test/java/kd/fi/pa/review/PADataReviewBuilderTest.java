/*
 * Checks the JSON graphs that PADataReviewBuilder produces from the review-trace.json fixtures.
 * init draws a summary with its incoming allocation and source part, and leftTrace extends the
 * graph one step from a node that the page posts back. buildShareDetailsBy unfolds the other
 * receivers of an allocation, and buildRemoveShareDetailsBy folds them again. Each result is
 * parsed with fastjson and checked by node order, node data and the exact edge list.
 */
package kd.fi.pa.review;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.pa.example.DataFileLoader;
import kd.fi.pa.review.model.Node;

/**
 * Summary 13 got 100 of summary 12's 1000 by an allocation (run 7102, four receivers, 10%), and
 * summary 12 got its 1000 from summary 11 by a derivation (run 7101); 11 and 13 also hold source rows.
 */
public class PADataReviewBuilderTest {

    @Before
    public void load() {
        DataFileLoader.reset();
        DataFileLoader.load(getClass().getResourceAsStream("/review-trace.json"));
    }

    @Test
    public void tracesAllocationAndDerivationBackToTheSources() {
        // Graph for summary 13 of model 1001 on measure amount.
        JSONObject graph = JSON.parseObject(PADataReviewBuilder.init(1001L, 13L, "amount"));
        JSONArray nodes = graph.getJSONArray("nodes");
        // main summary, its allocation detail, the sender summary, its "+", the folded siblings, the summary's source part
        assertEquals("[13, 41, 12, null, null, 13]", Arrays.toString(nodes.stream().map(n -> ((JSONObject) n).getString("dataId")).toArray()));
        // 100 received by allocation plus 50 from its own source rows (node 5) gives 150.00.
        assertEquals("150.00", nodes.getJSONObject(0).getJSONObject("data").getString("measureValue"));
        // The allocation detail shows the receiving dimension and its 10% share: 1000 × 10% = 100.
        assertEquals("{\"dimension\":\"部门：华东\",\"ratio\":\"10.00%\"}", nodes.getJSONObject(1).getJSONObject("data").getString("apportion"));
        JSONObject sender = nodes.getJSONObject(2);
        // The sender carries its run and the trunk detail 41 it fed, so later calls can start from
        // this node.
        assertEquals("1000.00|7102|41|[{\"detail\":\"按部门接收\",\"title\":\"固定比例\"}]", String.join("|", sender.getJSONObject("data").getString("measureValue"),
                sender.getJSONObject("data").getString("subExecLogId"), sender.getJSONObject("data").getString("trunkDetailDataId"), sender.getJSONObject("data").getString("rules")));
        // The other three receivers are folded into one node holding the remaining 100% − 10% =
        // 90%.
        assertEquals("[42,43,44]|90.00%", nodes.getJSONObject(4).getString("dataIds") + "|" + nodes.getJSONObject(4).getString("percentage"));
        assertEquals("-1|50.00", nodes.getJSONObject(5).getString("detailDatestamp") + "|" + nodes.getJSONObject(5).getJSONObject("data").getString("measureValue"));
        String[] ids = nodes.stream().map(n -> ((JSONObject) n).getString("id")).toArray(String[]::new);
        // Edges point from the feeding node to the fed one; only the folded siblings hang off the
        // sender toward the right.
        assertEquals(JSON.toJSONString(Arrays.asList(edge(ids[1], ids[0]), edge(ids[2], ids[1]), edge(ids[3], ids[2]), edge(ids[2], ids[4]), edge(ids[5], ids[0]))),
                graph.getString("edges"));

        // the page sends the sender summary back: one step further left is the derivation from summary 11
        JSONObject left = JSON.parseObject(PADataReviewBuilder.leftTrace(JSON.parseObject(sender.toJSONString(), Node.class)));
        // The sender is rebuilt through Node.class, in the form the page would post it back.
        JSONArray leftNodes = left.getJSONArray("nodes");
        JSONObject source = leftNodes.getJSONObject(1);
        assertEquals("31|4|1000.00", leftNodes.getJSONObject(0).getString("dataId") + "|" + leftNodes.getJSONObject(0).getJSONObject("data").getString("typeValue")
                + "|" + leftNodes.getJSONObject(0).getJSONObject("data").getString("measureValue"));
        assertEquals("11|-1|1000.00|7101|[{\"detail\":\"科目 → 部门\",\"title\":\"明细关联关系\"}]", String.join("|", source.getString("dataId"), source.getString("detailDatestamp"),
                source.getJSONObject("data").getString("measureValue"), source.getJSONObject("data").getString("subExecLogId"), source.getJSONObject("data").getString("rules")));
        // The first edge targets the sender's id from the init graph, so the new nodes attach to
        // the existing graph.
        assertEquals(JSON.toJSONString(Arrays.asList(edge(leftNodes.getJSONObject(0).getString("id"), ids[2]), edge(source.getString("id"), leftNodes.getJSONObject(0).getString("id")))),
                left.getString("edges"));

        // summary 11 holds only its source row: nothing further to trace
        assertEquals("{\"nodes\":[],\"edges\":[]}", JSON.parseObject(PADataReviewBuilder.leftTrace(JSON.parseObject(source.toJSONString(), Node.class))).toJSONString());
    }

    @Test
    public void expandsAndCollapsesShareDetails() {
        // the trunk (41) is skipped; 42's summary 14 has a source row too, so it gets a "+" on the right
        JSONArray nodes = JSON.parseObject(PADataReviewBuilder.buildShareDetailsBy("S", 1001L, Arrays.asList(41L, 42L, 43L), "amount", 41L)).getJSONArray("nodes");
        // Each kept receiver is followed by its own marker, and the unrequested receiver 44 ends
        // up in a trailing more node.
        assertEquals("[42, targetMore, 43, more]", Arrays.toString(nodes.stream().map(n -> ((JSONObject) n).containsKey("dataId")
                ? ((JSONObject) n).getString("dataId") : ((JSONObject) n).getString("type")).toArray()));
        assertEquals("20.00%", nodes.getJSONObject(0).getJSONObject("data").getJSONObject("apportion").getString("ratio"));
        // With 41 at 10%, 42 at 20% and 44 at 40%, receiver 43 holds the remaining 30%, matching
        // the 90% folded in the first test.
        assertEquals("[44]|1个分摊|40.00%", nodes.getJSONObject(3).getString("dataIds") + "|" + nodes.getJSONObject(3).getString("label") + "|" + nodes.getJSONObject(3).getString("percentage"));

        JSONObject removed = JSON.parseObject(PADataReviewBuilder.buildRemoveShareDetailsBy("S", Arrays.asList("n41", "n42", "n43"), 9L, "n41"));
        // The trunk id n41 is dropped and node 9 is added after the remaining receivers, each
        // linked from S.
        assertEquals("[n42, n43, 9]", Arrays.toString(removed.getJSONArray("nodes").stream().map(n -> ((JSONObject) n).getString("id")).toArray()));
        assertEquals(JSON.toJSONString(Arrays.asList(edge("S", "n42"), edge("S", "n43"), edge("S", "9"))), removed.getString("edges"));
    }

    /**
     * Edge lists are compared as fastjson text, so the order of edges and of keys must match the
     * builder's output.
     */
    private static JSONObject edge(String source, String target) {
        return new JSONObject().fluentPut("source", source).fluentPut("target", target);
    }
}
