// Stand-in for the host platform's API (kd.bos): names a database route; every route leads to the
// stand-in's one database.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
