/*
 * Resolves organizations and suppliers from names and tax numbers. getOrgIdsByTaxNo and
 * getOrgIdsByName run the same query on the enterprise base-info entity, matching its number or
 * name field exactly. They return the linked organization id of each matching record, or an empty
 * list for blank input or no hits. getSupplier works on its own, searching the enabled suppliers
 * visible to the current organization for an exact name.
 */
package kd.imc.rim.common.billmatch.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

public class OrgUtil {
    private static Log LOGGER = LogFactory.getLog(OrgUtil.class);

    private static final String BDM_ENTERPRISE_BASEINFO = "bdm_enterprise_baseinfo";


    public static List<Long> getOrgIdsByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return new ArrayList<>(0);
        }

        QFilter qFilter = new QFilter("number", "=", taxNo);

        // Each matching record adds its organization id to the list in query order, with no
        // de-duplication; org.id is aliased to orgId so the stream below can read it.
        DynamicObjectCollection collection = QueryServiceHelper.query(BDM_ENTERPRISE_BASEINFO, "org.id as orgId",
                qFilter.toArray());

        if (CollectionUtils.isEmpty(collection)) {
            return new ArrayList<>(0);
        }

        List<Long> orgId = collection.stream()
                .map(dy -> dy.getLong("orgId"))
                .collect(Collectors.toList());
        return orgId;
    }

    public static List<Long> getOrgIdsByName(String buyerName) {
        if (StringUtils.isBlank(buyerName)) {
            return new ArrayList<>(0);
        }
        QFilter nameFilter = new QFilter("name", "=", buyerName);

        DynamicObjectCollection collection = QueryServiceHelper.query(BDM_ENTERPRISE_BASEINFO, "org.id as orgId",
                nameFilter.toArray());

        if (CollectionUtils.isEmpty(collection)) {
            return new ArrayList<>(0);
        }

        return collection.stream()
                .map(dy -> dy.getLong("orgId"))
                .collect(Collectors.toList());
    }

    public static DynamicObject getSupplier(String salerName) {
        // A context without an organization, meaning an id of 0 or below, falls back to the root
        // organization, so the base-data filter always has an organization to apply.
        long orgId = RequestContext.get().getOrgId();
        if(orgId <= 0){
            orgId = OrgUnitServiceHelper.getRootOrgId();
        }
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Loads all enabled suppliers visible to that organization and filters them by name in
        // memory; salerName must be non-null because equals is called on it.
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_supplier", "id,name,number", new QFilter[]{baseDataFilter,enableFilter});
        List<DynamicObject> collect = collection.stream()
                .filter(dy -> salerName.equals(dy.getString("name")))
                .collect(Collectors.toList());
        // When several suppliers share the name, the first in query order is returned. No match
        // gives null, and only a found supplier is logged.
        DynamicObject supplier = collect.isEmpty() ? null : collect.get(0);
        if (supplier != null) {
            LOGGER.info("当前组织id：{}，由销方名称：{}查询到的供应商ID：{}，名称：{}",orgId,salerName, supplier.getLong("id"), supplier.get("name"));
        }
        return supplier;
    }
}
