// Host platform stand-in: filter compare types. Ids are the constant names in lower case (EQUAL is "equal", NOTIN is "notin"); saved filter JSON must use these ids.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    BETWEEN("between"),
    CHECKBOXEQUAL("checkboxequal"),
    CHECKBOXIN("checkboxin"),
    CHECKBOXNOTEQUAL("checkboxnotequal"),
    CHECKBOXNOTIN("checkboxnotin"),
    COMBOBOXISNOTNULL("comboboxisnotnull"),
    COMBOBOXISNULL("comboboxisnull"),
    EQUAL("equal"),
    FIELDEQUAL("fieldequal"),
    FIELDGREATER("fieldgreater"),
    FIELDGREATEROREQUAL("fieldgreaterorequal"),
    FIELDNOTEQUAL("fieldnotequal"),
    GREATER("greater"),
    GREATEROREQUAL("greaterorequal"),
    IN("in"),
    ISNOTNULL("isnotnull"),
    ISNULL("isnull"),
    LASTMONTH("lastmonth"),
    LASTQUARTER("lastquarter"),
    LASTTHREEMONTH("lastthreemonth"),
    LASTWEEK("lastweek"),
    LASTYEAR("lastyear"),
    LEFTLIKE("leftlike"),
    LESS("less"),
    LESSOREQUAL("lessorequal"),
    LESSTHANOREQUALTODAY("lessthanorequaltoday"),
    LIKE("like"),
    MORETHANOREQUALTODAY("morethanorequaltoday"),
    NEXTMONTH("nextmonth"),
    NEXTQUARTER("nextquarter"),
    NEXTWEEK("nextweek"),
    NEXTYEAR("nextyear"),
    NOTEQUAL("notequal"),
    NOTIN("notin"),
    NOTLIKE("notlike"),
    RIGHTLIKE("rightlike"),
    THISMONTH("thismonth"),
    THISQUARTER("thisquarter"),
    THISWEEK("thisweek"),
    THISYEAR("thisyear"),
    TODAY("today"),
    TODAYAFTER("todayafter"),
    TODAYBEFORE("todaybefore"),
    TOMORROW("tomorrow"),
    YESTERDAY("yesterday");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
