package kd.pmgt.pmbs.common.param;

/**
 * 文件下载权限校验参数。Ties a download URL to the form entity, app and permission item that a
 * user must hold to fetch the file.
 */
public class PermCheckParam {
    private final String url;
    private final String entityId;
    private final String appId;
    private final String permItemId;

    public PermCheckParam(String url, String entityId, String appId, String permItemId) {
        this.url = url;
        this.entityId = entityId;
        this.appId = appId;
        this.permItemId = permItemId;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
