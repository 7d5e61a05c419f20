/*
 * Reads the covers linked to a bill in two queries and turns each cover into one JSON object. The
 * first query gets the cover ids from the relation entity by expense_id; the second loads the
 * cover rows themselves.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputEntityConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * Read side of a bill's relations.
 */
public class ExpenseRelationService {

    /**
     * The covers of a bill (rim_cover_relation by expense_id, then rim_cover): one JSON per cover
     * with coverId, coverNo, coverType (1 pdf, 2 image), coverFileURL, snapshotUrl, internal and,
     * for a cover stored as content, base64.
     */
    public JSONArray queryCover(String billId) {
        JSONArray result = new JSONArray();
        DynamicObjectCollection relations = QueryServiceHelper.query(InputEntityConstant.COVER_EXPENSE_RELATION,
                "cover_id", new QFilter[] {new QFilter("expense_id", "=", billId)});
        // Only purely numeric cover_id values are kept; blank or non-numeric ids are dropped
        // without error.
        List<Long> coverIds = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            String coverId = relation.getString("cover_id");
            if (StringUtils.isNumeric(coverId)) {
                coverIds.add(Long.valueOf(coverId));
            }
        }
        // A bill with no usable relation returns an empty array and skips the second query.
        if (coverIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection covers = QueryServiceHelper.query(InputEntityConstant.COVER,
                "id,cover_no,file_type,local_url,snapshot_url,internal,file_base64",
                new QFilter[] {new QFilter("id", "in", coverIds)});
        // Output follows the order in which the cover query returns rows, not the relation order.
        // A relation that points to a missing cover adds nothing.
        for (DynamicObject cover : covers) {
            JSONObject json = new JSONObject();
            json.put("coverId", cover.getString("id"));
            json.put("coverNo", cover.getString("cover_no"));
            json.put("coverType", cover.getString("file_type"));
            json.put("coverFileURL", cover.getString("local_url"));
            json.put("snapshotUrl", cover.getString("snapshot_url"));
            json.put("internal", cover.getString("internal"));
            // The base64 key is absent, not empty, for covers without stored content, so a reader
            // tests for the key rather than for an empty value.
            if (StringUtils.isNotEmpty(cover.getString("file_base64"))) {
                json.put("base64", cover.getString("file_base64"));
            }
            result.add(json);
        }
        return result;
    }
}
