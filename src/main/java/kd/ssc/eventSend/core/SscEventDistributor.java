/*
 * Sends task change events to message queues and asks a business service about group isolation.
 * Each send builds a map event, opens a simple publisher on the ssc region for its queue,
 * publishes once, and closes the publisher in finally. A publish failure is only logged, so
 * callers carry on as if the event was sent. checkGroupIsolation never returns null.
 */
package kd.ssc.eventSend.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;

/**
 * 共享任务事件分发：任务数据变更后向同步队列发送变更事件
 */
public class SscEventDistributor {

    private static final Log log = LogFactory.getLog(SscEventDistributor.class);

    private static final String SYNC_QUEUE = "kd.ssc.task.ssc_tasksyncdata_queue";

    private static final String PERSON_CHANGE_QUEUE = "kd.ssc.task.ssc_personchange_queue";

    /**
     * 发送任务处理人变更事件：共享中心、任务id和变更方式
     */
    public static void personChangeNotify(Long sscId, List<Long> taskIds, PersonChangeTypeEnum personChangeType) {
        Map<String, Object> event = new HashMap<>(4);
        event.put("sscId", sscId);
        // The ids are copied into a new list so later changes to the caller's list do not alter
        // the event. A null list fails here, before anything is published.
        event.put("taskIds", new ArrayList<>(taskIds));
        event.put("personChangeType", personChangeType.getValue());
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", PERSON_CHANGE_QUEUE);
        try {
            pub.publish(event);
        } catch (Exception e) {
            log.error("personChangeNotify error, event = " + event, e);
        } finally {
            pub.close();
        }
    }

    /**
     * 按管控场景做组隔离检查：共享中心 -> 用户是否以组授权获得管理员权限；由组授权服务回答，没有该服务时为空
     */
    public static Map<Long, Boolean> checkGroupIsolation(Long userId, List<Long> sscIds, ControlScenarioEnum controlScenario) {
        // The scenario is passed as its string code, for example "1" for TASK_ADMINISTRATE. The
        // map returned is the service's own, keyed by center id.
        Map<Long, Boolean> result = DispatchServiceHelper.invokeBizService("fi", "ssc", "SscGroupIsolationService",
                "checkGroupIsolation", userId, sscIds, controlScenario.getValue());
        return result == null ? new HashMap<>(0) : result;
    }

    public static void taskSyncData(String entityName, DataChangeTypeEnum changeType, Long sscId, Long taskId) {
        // The single id is wrapped in a one-element list and sent as one event through the list
        // form.
        taskSyncData(entityName, changeType, sscId, Collections.singletonList(taskId));
    }

    /**
     * 发送一条数据变更事件：实体、变更类型、共享中心和任务id
     */
    public static void taskSyncData(String entityName, DataChangeTypeEnum changeType, Long sscId, List<Long> taskIds) {
        // The event carries the entity name, the change type as text such as "update", the center
        // id and a copy of the ids. All ids given in one call travel in one event.
        Map<String, Object> event = new HashMap<>(8);
        event.put("entityName", entityName);
        event.put("changeType", changeType.getValue());
        event.put("sscId", sscId);
        event.put("taskIds", new ArrayList<>(taskIds));
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", SYNC_QUEUE);
        try {
            pub.publish(event);
        } catch (Exception e) {
            log.error("taskSyncData error, event = " + event, e);
        } finally {
            pub.close();
        }
    }
}
