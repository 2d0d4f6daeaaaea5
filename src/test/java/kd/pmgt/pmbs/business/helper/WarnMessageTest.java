/*
 * Checks CommonWarnMessageHelper against stored pmbs_warnmessage records. The write-out test feeds
 * a schedule's result rows for one data source and checks that messages are created from the
 * single or merged template, updated in place by data id, given the level and switch of a checked,
 * enabled monitor, and deleted once that data source stops reporting them. The monitor test runs
 * enable, disable and an unknown operation over configs and checks that only the messages of the
 * config's solution change.
 */
package kd.pmgt.pmbs.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Warning messages kept in step with a schedule's result rows, and the monitor config operations. */
class WarnMessageTest {

    /**
     * Warning solution id that the schedule belongs to; the monitor saved in the write-out test
     * matches it.
     */
    private static final long SOLUTION = 501L;
    /**
     * Rebuilt before each test, so the merge flag one test sets does not carry into another.
     */
    private WarnSchedule schedule;

    @BeforeEach
    void seed() {
        ORM.reset();
        WarnMessageConfig config = new WarnMessageConfig();
        // Templates filled from result row fields such as project.name and amount.
        config.setSingleContent("{project.name} over by {amount}");
        config.setMergeContent("merged {amount}");
        schedule = new WarnSchedule(SOLUTION, config);
    }

    /**
     * Saves a record from field and value pairs and lets the store assign its id.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            record.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** The result rows of the schedule: the stored records of the data source with the ids given. */
    private static DynamicObjectCollection rows(DynamicObject... data) {
        // Needs at least one record, because the collection takes its type from the first.
        DynamicObjectCollection rows = new DynamicObjectCollection(data[0].getDynamicObjectType(), null);
        for (DynamicObject row : data) {
            rows.add(BusinessDataServiceHelper.loadSingle(row.getPkValue(), "pmbs_warndata"));
        }
        return rows;
    }

    /**
     * Messages keyed by data id in sorted string order; a second message with the same data id
     * would replace the first in the map.
     */
    private static Map<String, DynamicObject> messagesByDataId() {
        Map<String, DynamicObject> messages = new TreeMap<>();
        for (DynamicObject message : ORM.select("pmbs_warnmessage", new QFilter[0])) {
            messages.put(message.getString("dataid"), message);
        }
        return messages;
    }

    @Test
    void writeOutAddsUpdatesAndDeletesMessages() {
        DynamicObject bridge = save("bd_project", "name", "Bridge");
        DynamicObject road = save("bd_project", "name", "Road");
        DynamicObject a = save("pmbs_warndata", "project", bridge, "amount", new BigDecimal("12.50"));
        DynamicObject b = save("pmbs_warndata", "project", road, "amount", new BigDecimal("0E-10"));
        DynamicObject c = save("pmbs_warndata", "project", road, "amount", new BigDecimal("3"));
        CommonWarnMessageHelper helper = new CommonWarnMessageHelper();

        // no checked and enabled monitor yet: no level, messages off
        helper.commonWarnMessageWriteOut("ds1", schedule, rows(a, b));
        Map<String, DynamicObject> messages = messagesByDataId();
        assertEquals(2, messages.size());
        DynamicObject first = messages.get(a.getPkValue().toString());
        // The amount is rendered with two decimals: 12.50 stays as it is, and 0E-10 becomes 0.00.
        assertEquals("Bridge over by 12.50", first.getString("message"));
        assertEquals("Road over by 0.00", messages.get(b.getPkValue().toString()).getString("message"));
        assertEquals("Bridge", first.getDynamicObject("project").getString("name"));
        // With no matching monitor the level is empty and the message is disabled.
        assertEquals("", first.getString("warnlevel"));
        assertEquals(false, first.getBoolean("enable"));

        // with a monitor: row a is updated in place, c is added and b, no longer reported, deleted
        save("pmbs_warnmonitor", "billstatus", "C", "warnsolution", SOLUTION, "enable", "1", "warnlevel", "high");
        // Renaming the project lets the next run show that the message text is rebuilt from
        // current data.
        bridge.set("name", "Bridge 2");
        SaveServiceHelper.save(new DynamicObject[]{bridge});
        helper.commonWarnMessageWriteOut("ds1", schedule, rows(a, c));
        messages = messagesByDataId();
        // Only a and c remain, so b was deleted; the keys come in sorted string order.
        assertEquals(Arrays.asList(a.getPkValue().toString(), c.getPkValue().toString()), Arrays.asList(messages.keySet().toArray()));
        DynamicObject updated = messages.get(a.getPkValue().toString());
        // Same primary key as before, so a's message was updated rather than replaced.
        assertEquals(first.getPkValue(), updated.getPkValue());
        assertEquals("Bridge 2 over by 12.50", updated.getString("message"));
        // Level and switch come from the checked (C), enabled monitor of this solution.
        assertEquals("high", updated.getString("warnlevel"));
        assertEquals(true, updated.getBoolean("enable"));

        // a merged schedule words its messages with the merged template
        schedule.getMessageConfig().setMergeSendMessage(true);
        // The text now comes from the merged template: merged 3.
        helper.commonWarnMessageWriteOut("ds1", schedule, rows(c));
        assertEquals("merged 3", messagesByDataId().get(c.getPkValue().toString()).getString("message"));

        // another data source of the same solution leaves the message of ds1 in place
        helper.commonWarnMessageWriteOut("ds2", schedule, rows(b));
        // ds2 adds b and leaves ds1's c alone; a is gone because the previous ds1 run reported
        // only c.
        assertEquals(new TreeSet<>(Arrays.asList(b.getPkValue().toString(), c.getPkValue().toString())), messagesByDataId().keySet());
    }

    @Test
    void monitorOperationsSwitchTheSolutionMessages() {
        // Two solutions, so the test can show that changes to one do not reach the other.
        DynamicObject solution = save("pmbs_warnsolution", "number", "S1");
        DynamicObject other = save("pmbs_warnsolution", "number", "S2");
        save("pmbs_warnmessage", "warnsolution", solution.getPkValue(), "dataid", "1", "enable", "0", "warnlevel", "low");
        save("pmbs_warnmessage", "warnsolution", solution.getPkValue(), "dataid", "2", "enable", "0", "warnlevel", "low");
        save("pmbs_warnmessage", "warnsolution", other.getPkValue(), "dataid", "3", "enable", "0", "warnlevel", "low");
        // Config for S1 with level high; it is neither checked nor enabled, and the operations
        // still act on it.
        DynamicObject config = save("pmbs_warnmonitor", "warnsolution", solution, "warnlevel", "high");

        // enable switches S1's messages on and gives them the config's level; S2's message keeps 0
        // and low.
        CommonWarnMessageHelper.operationWarnMonitorConfig(new DynamicObject[]{config}, "enable");
        Map<String, DynamicObject> messages = messagesByDataId();
        assertEquals("1|high", messages.get("1").getString("enable") + "|" + messages.get("1").getString("warnlevel"));
        assertEquals("1|high", messages.get("2").getString("enable") + "|" + messages.get("2").getString("warnlevel"));
        assertEquals("0|low", messages.get("3").getString("enable") + "|" + messages.get("3").getString("warnlevel"));

        // a config without a solution is skipped; the level stays as it was
        DynamicObject empty = save("pmbs_warnmonitor", "warnlevel", "mid");
        // The config that has no solution is skipped, and the other one disables S1's messages.
        CommonWarnMessageHelper.operationWarnMonitorConfig(new DynamicObject[]{empty, config}, "disable");
        messages = messagesByDataId();
        // Disabled, with the level still high rather than the skipped config's mid.
        assertEquals("0|high", messages.get("1").getString("enable") + "|" + messages.get("1").getString("warnlevel"));
        assertEquals("0|high", messages.get("2").getString("enable") + "|" + messages.get("2").getString("warnlevel"));

        // an unknown operation changes nothing
        CommonWarnMessageHelper.operationWarnMonitorConfig(new DynamicObject[]{config}, "save");
        // An unknown operation name leaves the message disabled.
        assertEquals("0", messagesByDataId().get("1").getString("enable"));
    }
}
