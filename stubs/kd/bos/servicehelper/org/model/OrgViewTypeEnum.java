// Host platform stand-in: org view types; getViewType() gives "accounting" or "orgunit".
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ACCOUNTING("accounting"),
    IS_ORGUNIT("orgunit");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
