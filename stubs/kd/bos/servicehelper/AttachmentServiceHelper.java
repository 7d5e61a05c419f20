// Host platform stand-in: attachment panels; each attachment map is kept as a bos_attachment row keyed by form, pk and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.StubStore;
import kd.bos.stub.StubValues;

public final class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";
    private static final String FIELDS = "id,name,url,relativeurl,size,uploadtime,createtime";

    private AttachmentServiceHelper() {
    }

    /** Maps with id, name, url, relativeUrl, size, uploadTime and createtime, in upload order. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", StubValues.toText(pkId))
                .and("attachmentpanel", "=", attachmentPanelKey);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (DynamicObject row : StubStore.query(ENTITY, FIELDS, filter.toArray(), "id", 0, -1)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", row.get("id"));
            map.put("name", row.get("name"));
            map.put("url", row.get("url"));
            map.put("relativeUrl", row.get("relativeurl"));
            map.put("size", row.getLong("size"));
            map.put("uploadTime", row.get("uploadtime"));
            map.put("createtime", row.get("createtime"));
            result.add(map);
        }
        return result;
    }

    /** Adds the attachments (maps with name, url or relativeUrl, size, uploadTime, createtime) to the panel. */
    public static void upload(String formId, Object pkId, String attachmentPanelKey, List<Map<String, Object>> attachments) {
        if (attachments == null) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<DynamicObject>();
        for (Map<String, Object> att : attachments) {
            DynamicObject row = StubStore.newObject(ENTITY);
            row.set("formid", formId);
            row.set("interid", StubValues.toText(pkId));
            row.set("attachmentpanel", attachmentPanelKey);
            row.set("name", att.get("name"));
            Object url = att.get("url");
            Object relativeUrl = att.get("relativeUrl");
            row.set("url", url != null ? url : relativeUrl);
            row.set("relativeurl", relativeUrl != null ? relativeUrl : url);
            row.set("size", att.get("size"));
            row.set("uploadtime", att.get("uploadTime"));
            row.set("createtime", att.get("createtime"));
            rows.add(row);
        }
        StubStore.save(rows.toArray(new DynamicObject[0]));
    }
}
