/*
 * Reads and removes an expense bill's attachment links in two query steps. queryRelations loads
 * the bill's rim_attach_relation rows ordered by id, and queryAttachMap loads the matching
 * rim_attach rows in one batch, keyed by id string. queryFpzsAttach joins the two into JSON in
 * relation order, and deleteFpzsAttach uses the same join to pick relation rows by attachment id
 * or number. The class keeps no state between calls.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Attachments of an expense bill: rim_attach_relation rows whose expense_id is the bill id
 * (relation_type 1 entity, 2 invoice, 3 attachment of an invoice; relation_id is the invoice
 * serial), joined to rim_attach through attach_id.
 */
public class AttachQueryService {

    /**
     * Columns read from rim_attach. Every JSON key built in queryFpzsAttach, except the relation
     * and bill fields, comes from one of them.
     */
    private static final String ATTACH_FIELDS = "id,attach_no,attach_name,attach_url,attach_type,file_extension,snapshot_url";

    /**
     * One JSON per attachment of the bill. When withAttachId is set, an attachment without an
     * attach number also gets attachNo_1 holding its id, which callers use in its place.
     */
    public JSONArray queryFpzsAttach(String billId, String entityId, String resource, boolean withAttachId) {
        JSONArray result = new JSONArray();
        DynamicObjectCollection relations = queryRelations(billId);
        // A bill with no relations returns an empty array without querying rim_attach.
        if (relations.isEmpty()) {
            return result;
        }
        List<String> attachIds = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            attachIds.add(relation.getString("attach_id"));
        }
        Map<String, DynamicObject> attachMap = queryAttachMap(attachIds);
        // Iterating the relations rather than the map keeps output in relation id order and
        // repeats an attachment once for each relation that points at it.
        for (DynamicObject relation : relations) {
            DynamicObject attach = attachMap.get(relation.getString("attach_id"));
            // Relations whose attachment id is non-numeric or has no rim_attach row find nothing
            // in the map and are skipped, so the result can be shorter than the relation list.
            if (attach == null) {
                continue;
            }
            JSONObject attachJson = new JSONObject();
            String attachId = attach.getString("id");
            String attachNo = attach.getString("attach_no");
            attachJson.put("attachId", attachId);
            attachJson.put("attachNo", attachNo);
            // For an attachment with id 1001 and a blank number, withAttachId adds attachNo_1 set
            // to 1001, while attachNo keeps its blank value.
            if (withAttachId && StringUtils.isBlank(attachNo)) {
                attachJson.put("attachNo_1", attachId);
            }
            attachJson.put("attachName", attach.getString("attach_name"));
            attachJson.put("attachUrl", attach.getString("attach_url"));
            attachJson.put("attachType", attach.getString("attach_type"));
            attachJson.put("fileExtension", attach.getString("file_extension"));
            attachJson.put("snapshotUrl", attach.getString("snapshot_url"));
            attachJson.put("relationType", DynamicObjectUtil.fieldToString(relation.get("relation_type")));
            attachJson.put("serialNo", relation.getString("relation_id"));
            attachJson.put("billId", billId);
            attachJson.put("entityId", entityId);
            result.add(attachJson);
        }
        return result;
    }

    /**
     * Removes the bill's attachment relations: all of them when attachIds is empty, otherwise
     * those whose attachment number or id is listed. The attachments themselves stay.
     */
    public void deleteFpzsAttach(String billId, String entityId, String resource, List<String> attachIds) {
        // An empty or null billId deletes nothing.
        if (StringUtils.isEmpty(billId)) {
            return;
        }
        QFilter billFilter = new QFilter("expense_id", "=", billId);
        if (attachIds == null || attachIds.isEmpty()) {
            // With no ids given, every relation row of the bill is deleted in one call, without
            // loading rim_attach.
            DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {billFilter});
            return;
        }
        DynamicObjectCollection relations = queryRelations(billId);
        List<String> relationAttachIds = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            relationAttachIds.add(relation.getString("attach_id"));
        }
        Map<String, DynamicObject> attachMap = queryAttachMap(relationAttachIds);
        List<Object> deleteIds = new ArrayList<>(8);
        for (DynamicObject relation : relations) {
            String attachId = relation.getString("attach_id");
            DynamicObject attach = attachMap.get(attachId);
            String attachNo = attach == null ? null : attach.getString("attach_no");
            // A listed value matches either the relation's attach_id or its attachment's
            // attach_no. For a list holding A-1, a relation whose attachment has number A-1 is
            // deleted even though its attach_id differs.
            if (attachIds.contains(attachId) || (attachNo != null && attachIds.contains(attachNo))) {
                deleteIds.add(relation.get("id"));
            }
        }
        // The delete runs only when at least one relation matched, and it removes only
        // rim_attach_relation rows.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {new QFilter("id", "in", deleteIds)});
        }
    }

    private DynamicObjectCollection queryRelations(String billId) {
        return QueryServiceHelper.query("rim_attach_relation", "id,attach_id,relation_type,relation_id",
                new QFilter[] {new QFilter("expense_id", "=", billId)}, "id");
    }

    private Map<String, DynamicObject> queryAttachMap(List<String> attachIds) {
        Map<String, DynamicObject> attachMap = new HashMap<>(attachIds.size());
        List<Long> ids = new ArrayList<>(attachIds.size());
        for (String attachId : attachIds) {
            // Only all-digit ids are converted to Long; the others are dropped, and their
            // relations get no map entry.
            if (StringUtils.isNumeric(attachId)) {
                ids.add(Long.valueOf(attachId));
            }
        }
        // Skipping the query when no id is left avoids an in filter over an empty list.
        if (ids.isEmpty()) {
            return attachMap;
        }
        DynamicObjectCollection attaches = QueryServiceHelper.query("rim_attach", ATTACH_FIELDS,
                new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject attach : attaches) {
            // Keys are the id as a String so they match the attach_id strings that callers look
            // up.
            attachMap.put(attach.getString("id"), attach);
        }
        return attachMap;
    }
}
