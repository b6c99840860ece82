/*
 * Collects graph nodes and edges in the order they are added, then writes both lists into one JSON
 * object under the keys nodes and edges using fastjson.
 */
package kd.fi.pa.review.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TraceModel {
    private final List<AbstractNode> nodes;
    private final List<NodeEdge> edges;

    public TraceModel() {
        this.nodes = new ArrayList<>();
        this.edges = new ArrayList<>();
    }

    public void addNode(AbstractNode node){
        this.nodes.add(node);
    }
    public void addEdge(NodeEdge nodeEdge){
        this.edges.add(nodeEdge);
    }
    public List<AbstractNode> getNodes() {
        return nodes;
    }
    public List<NodeEdge> getEdges() {
        return edges;
    }

    /**
     * Builds a new map on each call, so the JSON shows the lists as they are at that moment,
     * including items added through the live lists that the getters return.
     */
    public String toData(){
        Map<String,Object> jsonDataMap = new HashMap<>();
        jsonDataMap.put("nodes",this.nodes);
        jsonDataMap.put("edges",this.edges);
        return JSON.toJSONString(jsonDataMap);
    }
}
