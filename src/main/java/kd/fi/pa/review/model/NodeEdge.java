/*
 * A directed edge of the review graph that refers to nodes by their string ids; it can be built
 * with the two-argument constructor or through the setters.
 */
package kd.fi.pa.review.model;

/**
 * 追溯图的连线，由上游节点指向下游节点
 */
public class NodeEdge {
    /** 上游节点id */
    private String source;
    /** 下游节点id */
    private String target;

    public NodeEdge() {
    }

    public NodeEdge(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
