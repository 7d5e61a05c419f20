/*
 * Maps the fields of an invoice-type entity to their display names in the current locale, so
 * manual-edit records can show readable names. getFieldMap builds the map once, and getModifyName
 * looks keys up in it.
 */
package kd.imc.rim.common.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;

/**
 * 发票编辑：发票类型实体中可编辑字段的显示名称，用于展示手工修改记录（rim_verify_modify_his）。
 */
public class InvoiceCollectEditService {

    /**
     * 字段标识 -> 显示名称；实体为空时返回空 Map。
     */
    public static Map<String, String> getFieldMap(String typeEntity) {
        Map<String, String> fieldMap = new HashMap<>(32);
        if (StringUtils.isEmpty(typeEntity)) {
            return fieldMap;
        }
        // Fields with no display name, or an empty one, are left out, so getModifyName returns
        // null for them.
        for (Map.Entry<String, IDataEntityProperty> entry : EntityMetadataCache.getDataEntityType(typeEntity).getAllFields().entrySet()) {
            LocaleString displayName = entry.getValue().getDisplayName();
            if (displayName != null && StringUtils.isNotEmpty(displayName.getLocaleValue())) {
                fieldMap.put(entry.getKey(), displayName.getLocaleValue());
            }
        }
        return fieldMap;
    }

    /**
     * 修改字段的显示名称；未知字段返回 null，由调用方改用记录中的名称。
     */
    public static String getModifyName(String modifyKey, Map<String, String> fieldMap) {
        // A null map is treated like an unknown field.
        if (StringUtils.isEmpty(modifyKey) || fieldMap == null) {
            return null;
        }
        return fieldMap.get(modifyKey);
    }
}
