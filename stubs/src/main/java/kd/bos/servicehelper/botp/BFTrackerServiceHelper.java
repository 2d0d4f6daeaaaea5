/*
 * Stand-in for the host platform: tracks which bills a bill was made from. Each link is a
 * "botp_billtracker" record in the store: "sbillentity"/"sbillid" (the source bill) and
 * "tbillentity"/"tbillid" (the bill made from it).
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    /** The direct source bills of the given bills: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        QFilter filter = new QFilter("tbillentity", "=", entityNumber).and("tbillid", "in", Arrays.asList(billIds));
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "sbillentity,sbillid", new QFilter[]{filter})) {
            sources.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return sources;
    }
}
