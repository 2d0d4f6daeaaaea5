/*
 * Stand-in for the host platform: the base data control strategy, answered from the store. A
 * base data record may be used by an org when its "createorg" is empty, is that org, or is one of
 * the org's superiors in the "bos_org_structure" records (any view), so data made by a parent org
 * is shared down to its subordinates. Exchange rates: an org's table is the "exratetable" of its
 * "bos_org" record; rates are "bd_exrate" records (exratetable, orgcur, cur, excval, effectdate).
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** "id in (records of the entity that the org may use)"; the value is a HashSet of ids. */
    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return new QFilter("id", "in", usableIds(entityName, Collections.singletonList(orgId)));
    }

    /** "id in (records of the entity that any of the orgs may use)"; the flag does not change the result here. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean flag) {
        return new QFilter("id", "in", usableIds(entityName, orgIds));
    }

    /** The exchange rate table of the org as {"id": table id}, or null when the org names none. */
    public static Map<String, Object> getExRateTable(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null || org.getLong("exratetable") == 0L) {
            return null;
        }
        return Collections.singletonMap("id", org.get("exratetable"));
    }

    /** The rate of the table from one currency to another that is in effect on the date, or null. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", tgtCurrencyId).and("effectdate", "<=", date);
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{filter}, "effectdate desc");
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    private static HashSet<Object> usableIds(String entityName, List<Long> orgIds) {
        Map<Long, Set<Long>> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[]{new QFilter("isfreeze", "!=", true)})) {
            parents.computeIfAbsent(row.getLong("org"), k -> new HashSet<>()).add(row.getLong("parent"));
        }
        Set<Long> allowedCreators = new HashSet<>();
        for (Long orgId : orgIds) {
            addWithSuperiors(orgId, parents, allowedCreators);
        }
        HashSet<Object> ids = new HashSet<>();
        for (DynamicObject record : QueryServiceHelper.query(entityName, "id,createorg", null)) {
            long creator = record.getLong("createorg");
            if (creator == 0L || allowedCreators.contains(creator)) {
                ids.add(record.get("id"));
            }
        }
        return ids;
    }

    private static void addWithSuperiors(Long orgId, Map<Long, Set<Long>> parents, Set<Long> found) {
        if (orgId == null || orgId == 0L || !found.add(orgId)) {
            return;
        }
        for (Long parent : parents.getOrDefault(orgId, Collections.emptySet())) {
            addWithSuperiors(parent, parents, found);
        }
    }
}
