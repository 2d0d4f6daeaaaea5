/* Stand-in for the host platform: who and where the current request is; a caller sets it. */
package kd.bos.context;

public class RequestContext {
    /**
     * In this stub one instance serves the whole process, whereas the platform's
     * RequestContext.get() returns the context of the current thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String clientFullContextPath = "http://127.0.0.1/ierp/";
    private String userAgent = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
