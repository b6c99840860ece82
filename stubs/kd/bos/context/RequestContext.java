// Stand-in for the host platform's API (kd.bos): the request's user, account and tenant, bound to the
// thread (and the threads it starts). The start sets it before any job runs.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private final long currUserId;
    private final String accountId;
    private final String tenantId;

    public RequestContext(long currUserId, String accountId, String tenantId) {
        this.currUserId = currUserId;
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            throw new IllegalStateException("no request context on this thread");
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
