/*
 * Sends one UPDATE data-change event for a saved distribution rule to the shared centre read from
 * the rule's ssccenter reference, carrying only that rule's id.
 */
package kd.ssc.task.common;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;

/**
 * 分配规则保存后的数据同步：向规则所在共享中心发送规则的数据变更事件
 */
public class DisRuleDataSyncHelper {

    public void keepDataSync(DynamicObject disRule) {
        long sscId = disRule.getLong("ssccenter.id");
        SscEventDistributor.taskSyncData("task_disrule", DataChangeTypeEnum.UPDATE, sscId,
                Collections.singletonList(disRule.getLong("id")));
    }
}
