package kd.fi.pa.review.model;

/**
 * Empty abstract base type for the nodes that TraceModel collects.
 */
public abstract class AbstractNode {
}
