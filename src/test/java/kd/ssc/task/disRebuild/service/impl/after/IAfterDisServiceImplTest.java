package kd.ssc.task.disRebuild.service.impl.after;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.disRebuild.engine.DistributionTest;
import stub.Host;

public class IAfterDisServiceImplTest {
    static DynamicObject[] tasks() {
        Host.start("{\"plugin\":\"kd.ssc.task.disRebuild.engine.Distribution\",\"rows\":{" + DistributionTest.ROWS
                + "\"task_task\":[" + DistributionTest.task(71, 20, "1", "1", 101) + "," + DistributionTest.task(72, 20, "3", "8", 102) + "]}}");
        return new DynamicObject[] {BusinessDataServiceHelper.loadSingle(71L, "task_task"), BusinessDataServiceHelper.loadSingle(72L, "task_task")};
    }

    @Test
    public void ds10_eventsPerCentreAndMessagesForAutoAndManual() {
        DynamicObject[] tasks = tasks();
        MQFactory.PUBLISHED.clear();
        MessageCenterServiceHelper.SENT.clear();
        new IAfterDisServiceImpl().afterDisBatch(DisTypeEnum.AUTO_DIS, Arrays.asList(tasks));
        String mq = MQFactory.PUBLISHED.toString();
        assertTrue(mq, mq.contains("taskIds=[71]") && mq.contains("personChangeType=1") && !mq.contains("72"));
        assertEquals("[message to [101]: 您有新的共享任务：B71 / ]", MessageCenterServiceHelper.SENT.toString());
        new IAfterDisServiceImpl().afterDisBatch(DisTypeEnum.MANUAL_GET, Arrays.asList(tasks));
        assertTrue(MQFactory.PUBLISHED.toString().contains("personChangeType=3") && MessageCenterServiceHelper.SENT.size() == 1);
    }
}
