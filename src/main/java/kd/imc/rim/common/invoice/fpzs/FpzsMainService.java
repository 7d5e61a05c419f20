/*
 * Static helpers for the invoice assistant, sharing no state. createEventCode registers a random
 * code with FpzsAnonymousUserService for a limited time. getUserId picks the user an invoice
 * operation runs as. getUser resolves an outside identifier to a bos_user id and name.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Invoice assistant: event codes of the anonymous pages and the users behind a request.
 */
public class FpzsMainService {

    /** Life of an event code when the request gives none, as FpzsAnonymousUserService uses. */
    private static final int EVENT_CODE_TIMEOUT = 15;

    /**
     * A new event code, kept in the cache (rim_event_code:&lt;code&gt;) that
     * FpzsAnonymousUserService.check reads, for param.timeout seconds (default 15).
     */
    public static String createEventCode(JSONObject param) {
        String eventCode = UUID.randomUUID();
        // A missing param, a missing timeout or a value of 0 or below falls back to 15 seconds;
        // {"timeout":60} keeps the code for 60 seconds.
        int timeout = param == null ? 0 : param.getIntValue("timeout");
        FpzsAnonymousUserService.addEventCode(eventCode, timeout > 0 ? timeout : EVENT_CODE_TIMEOUT);
        return eventCode;
    }

    /**
     * The acting user: operate_user of the invoice data, else the request user (0 when neither
     * is a number).
     */
    public static Long getUserId(JSONObject invoiceData) {
        long userId = invoiceData == null ? 0L
                : BigDecimalUtil.transDecimal(invoiceData.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        // Any non-positive operate_user value, including 0 from one that cannot be read, falls
        // back to the request's user.
        if (userId <= 0L) {
            userId = BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue();
        }
        return userId;
    }

    /**
     * The platform user (bos_user) an outside user id names: by phone, email or number when
     * userType says so, otherwise by id (or by number when the id is not numeric). Left is the
     * user id, right the user name; null when no user matches.
     */
    public static Pair<String, String> getUser(String userId, String userType) {
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        // With an explicit userType the match is exact on that field name, lower-cased, so "Email"
        // queries email. Otherwise "10086" is looked up as id 10086 and "abc" as number.
        String field;
        Object value = userId.trim();
        if ("phone".equalsIgnoreCase(userType) || "email".equalsIgnoreCase(userType)
                || "number".equalsIgnoreCase(userType)) {
            field = userType.toLowerCase();
        } else if (StringUtils.isNumeric(userId.trim())) {
            field = "id";
            value = Long.valueOf(userId.trim());
        } else {
            field = "number";
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[] {new QFilter(field, "=", value)});
        if (user == null) {
            return null;
        }
        return Pair.of(user.getString("id"), user.getString("name"));
    }
}
