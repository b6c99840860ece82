// Stand-in for the host platform's API (kd.bos): comparison of a sharding hint.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
