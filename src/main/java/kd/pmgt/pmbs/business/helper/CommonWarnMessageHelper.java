/*
 * Keeps stored warning messages (pmbs_warnmessage) in step with the current result rows of an
 * early-warning schedule. commonWarnMessageWriteOut sorts the rows by id into messages to update,
 * to add and to delete. It fills each message from the schedule's template through getValue, then
 * saves, updates and deletes in that order. operationWarnMonitorConfig passes the enabling,
 * disabling or deletion of a warning monitor config on to the enable flag and level of that
 * solution's messages.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringTemplateParser;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.earlywarn.warnschedule.WarnMessageConfig;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

public class CommonWarnMessageHelper {


    /**
     * 预警消息写出
     */
    public void commonWarnMessageWriteOut(String dataSourceId, WarnSchedule schedule, DynamicObjectCollection list) {

        // Ids of the current result rows; after the removeAll below, this set holds only the ids
        // that still need a new message.
        Set<String> dataIdSet = list.stream().map(obj -> {
            return obj.getString("id");
        }).collect(Collectors.toSet());

        QFilter solutionFilter = new QFilter("warnsolution.id", "=", schedule.getId());
        QFilter dataIdFilter = new QFilter("dataid", "in", dataIdSet);
        QFilter dataSourceFilter = new QFilter("datasource", "=", dataSourceId);

        // Existing messages for this solution, data source and result ids; these are reused and
        // updated in place.
        DynamicObject[] updateWarnMessages = QueryDataServiceUtils.loadDyn("pmbs_warnmessage", "createtime,message,enable,project,dataid,warnlevel",
                new QFilter[]{solutionFilter, dataIdFilter, dataSourceFilter});
        Set<String> existWarnIdSet = Arrays.stream(updateWarnMessages).map(obj -> {
            return obj.getString("dataid");
        }).collect(Collectors.toSet());
        // Grouping allows several messages per data id, but only the first one is reused below.
        Map<String, List<DynamicObject>> dataIdToWarnMap = Arrays.stream(updateWarnMessages).collect(Collectors.groupingBy((obj) -> {
            return obj.getString("dataid");
        }));

        // Example: incoming ids {1,2,3} with an existing message for {2} leave {1,3} to be added.
        dataIdSet.removeAll(existWarnIdSet);
        // The delete query picks up this solution's messages of this data source whose data id is
        // not among the reused ones, i.e. rows no longer reported.
        dataIdFilter = new QFilter("dataid", "not in", existWarnIdSet);

        // 删除预警消息
        DynamicObject[] deleteWarnMessages = QueryDataServiceUtils.loadDyn("pmbs_warnmessage", "", new QFilter[]{solutionFilter, dataIdFilter, dataSourceFilter});
        Set<Object> deleteWarnIdSet = Arrays.stream(deleteWarnMessages).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // 新增的预警消息
        WarnMessageConfig messageConfig = schedule.getMessageConfig();
        // The merged or the single template is chosen from the schedule's message config.
        boolean mergeSendMessage = messageConfig.isMergeSendMessage();
        String templateMessage;
        // 判断是合并发送还是单个发送消息
        if (mergeSendMessage) {
            templateMessage = messageConfig.getMergeContent();
        } else {
            templateMessage = messageConfig.getSingleContent();
        }

        // 解析消息模板中的字段
        List<String> messageFields = new ArrayList<>();
        StringTemplateParser parser = new StringTemplateParser();
        // This first parse only collects the placeholder names; the callback returns "" and the
        // parsed text is thrown away.
        parser.parse(templateMessage, (str) -> {
            messageFields.add(str);
            return "";
        });

        // Reused for every row; each row overwrites every placeholder key before parsing, so no
        // values carry over from the previous row.
        Map<String, String> fieldToValueMap = new HashMap<>(16);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_warnmessage");
        List<DynamicObject> updateList = new ArrayList<>(updateWarnMessages.length);
        List<DynamicObject> addList = new ArrayList<>(dataIdSet.size());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
        // Level and enable flag come from the checked, enabled monitor of this solution; with no
        // such monitor the level is "" and enable is false.
        DynamicObject warnmonitor = BusinessDataServiceHelper.loadSingle("pmbs_warnmonitor", "enable,warnlevel", new QFilter[]{statusFilter, solutionFilter, enableFilter});
        String warnLevel = "";
        boolean enable = false;
        if (warnmonitor != null) {
            warnLevel = warnmonitor.getString("warnlevel");
            enable = warnmonitor.getBoolean("enable");
        }
        // One timestamp is shared by every message written in this call.
        Date sendDate = new Date();
        DynamicObject warnMessage;
        for (DynamicObject data : list) {
            // A row with an existing message reuses it; any other row gets a new message bound to
            // the solution, data source and data id.
            List<DynamicObject> warnDataList = dataIdToWarnMap.get(data.getString("id"));
            if (warnDataList != null && !warnDataList.isEmpty()) {
                warnMessage = warnDataList.get(0);
                updateList.add(warnMessage);
            } else {
                warnMessage = new DynamicObject(dt);
                warnMessage.set("warnsolution", schedule.getId());
                DynamicProperty project = dt.getProperty("project");
                if (project == null) {
                    DynamicProperty pro = dt.getProperty("pro");
                    if (pro != null && data.containsProperty("pro")) {
                        warnMessage.set("project", data.getDynamicObject("pro"));
                    }
                } else if (data.containsProperty("project")) {
                    warnMessage.set("project", data.getDynamicObject("project"));
                }

                warnMessage.set("datasource", dataSourceId);
                warnMessage.set("dataid", data.getString("id"));
                addList.add(warnMessage);
            }

            for (String field : messageFields) {
                // A placeholder path is split on dots, e.g. "project.name" gives
                // ["project","name"].
                String[] arr = StringUtils.split(field, ".");
                Object objValue = this.getValue(data, arr);
                String value = objValue == null ? "" : objValue.toString();
                fieldToValueMap.put(field, value);
            }
            // The second parse substitutes the values gathered for this row into the template.
            String parseMessage = parser.parse(templateMessage, (str) -> {
                return fieldToValueMap.get(str);
            });
            warnMessage.set("warnlevel", warnLevel);
            warnMessage.set("message", parseMessage);
            warnMessage.set("enable", enable);
            warnMessage.set("createtime", sendDate);
        }

        // New messages are inserted, reused ones updated, then the stale ones deleted by pk.
        SaveServiceHelper.save(addList.toArray(new DynamicObject[addList.size()]));
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        DeleteServiceHelper.delete(dt, deleteWarnIdSet.toArray());
    }

    /**
     * Walks a dotted path: each DynamicObject value descends with the remaining segments, and the
     * first non-DynamicObject value is returned as a string even if segments remain. An empty or
     * null path yields "".
     */
    protected String getValue(DynamicObject data, String[] arr) {
        if (null != arr && arr.length != 0) {
            Object obj = data.get(arr[0]);
            if (obj instanceof DynamicObject) {
                return this.getValue((DynamicObject) obj, Arrays.copyOfRange(arr, 1, arr.length));
            } else {
                String valueStr = StringUtil.toSafeString(obj);
                // A zero decimal with scale 10 prints as "0E-10" through BigDecimal.toString, so
                // it is shown as "0.00" instead.
                if (StringUtils.equals(valueStr, "0E-10")) {
                    valueStr = "0.00";
                }
                return valueStr;
            }
        } else {
            return "";
        }
    }

    /**
     * 预警方案的启用、禁用、删除对应的预警消息的状态更新
     */
    public static void operationWarnMonitorConfig(DynamicObject[] dataEntities, String operationKey) {
        // "enable" turns messages on and copies the config's level; "disable" and "delete" only
        // turn them off; any other key does nothing.
        switch (operationKey) {
            case "enable":
                for (DynamicObject obj : dataEntities) {
                    String warnLevel = obj.getString("warnlevel");
                    DynamicObject warnsolution = obj.getDynamicObject("warnsolution");
                    QFilter solutionFilter = new QFilter("warnsolution", "=", warnsolution.getPkValue());
                    DynamicObject[] updateWarnMessages = QueryDataServiceUtils.loadDyn("pmbs_warnmessage", "createtime,message,enable,project,dataid,warnlevel",
                            new QFilter[]{solutionFilter});
                    for (DynamicObject warnMessage : updateWarnMessages) {
                        warnMessage.set("enable", DefaultEnum.YES.getValue());
                        warnMessage.set("warnlevel", warnLevel);
                    }
                    // One update call per config, covering every message of its solution.
                    SaveServiceHelper.update(updateWarnMessages);
                }

                break;
            case "disable":
            case "delete":
                for (DynamicObject obj : dataEntities) {
                    DynamicObject warnsolution = obj.getDynamicObject("warnsolution");
                    if (warnsolution != null) {
                        QFilter solutionFilter = new QFilter("warnsolution", "=", warnsolution.getPkValue());
                        DynamicObject[] updateWarnMessages = QueryDataServiceUtils.loadDyn("pmbs_warnmessage", "createtime,message,enable,project,dataid,warnlevel",
                                new QFilter[]{solutionFilter});
                        for (DynamicObject warnMessage : updateWarnMessages) {
                            // Messages are kept but disabled, and their warning level is left
                            // unchanged.
                            warnMessage.set("enable", DefaultEnum.NO.getValue());
                        }
                        SaveServiceHelper.update(updateWarnMessages);
                    }

                }
                break;
            default:
                break;
        }

    }
}
