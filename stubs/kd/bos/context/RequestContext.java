// Host platform stand-in: the request context (user, org, tenant, trace), bound to the current thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

    private long orgId;
    private String userId;
    private String tenantId;
    private String accountId;
    private String traceId;
    private String globalSessionId;
    private String userName;
    private String loginIP;
    private String client;
    private String clientFullContextPath;

    /**
     * The context bound to this thread; an empty one is created and bound when none is.
     */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /**
     * Binds rc itself to this thread; null unbinds the thread's context.
     */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /**
     * Binds a copy of rc (an empty context when rc is null) to this thread and returns it.
     */
    public static RequestContext copy(RequestContext rc) {
        RequestContext c = new RequestContext();
        if (rc != null) {
            c.orgId = rc.orgId;
            c.userId = rc.userId;
            c.tenantId = rc.tenantId;
            c.accountId = rc.accountId;
            c.traceId = rc.traceId;
            c.globalSessionId = rc.globalSessionId;
            c.userName = rc.userName;
            c.loginIP = rc.loginIP;
            c.client = rc.client;
            c.clientFullContextPath = rc.clientFullContextPath;
        }
        CURRENT.set(c);
        return c;
    }

    /**
     * Same as copy(rc): binds a copy of rc to this thread and returns it.
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        return copy(rc);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The user id as a number; 0 when it is unset or not numeric.
     */
    public long getCurrUserId() {
        if (userId == null) {
            return 0L;
        }
        try {
            return Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * The trace id; a random one is generated (and kept) when none was set.
     */
    public String getTraceId() {
        if (traceId == null || traceId.isEmpty()) {
            traceId = UUID.randomUUID().toString().replace("-", "");
        }
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
