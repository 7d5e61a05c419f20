// Host platform stand-in: key of an application parameter lookup (app id, org id, org view type).
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final Long orgId;
    private String viewType;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
