/*
 * Checks that notifyWf publishes nothing to the message queue for any distribution type when given
 * a loaded task.
 */
package kd.ssc.task.disRebuild.service.impl.after;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;

public class INotifyWfServiceImplTest {
    @Test
    public void ds11_notifiesNothing() {
        kd.bos.dataentity.entity.DynamicObject task = IAfterDisServiceImplTest.tasks()[0];
        // Clears anything published while the fixture was loaded, so the emptiness check covers
        // only the notifyWf calls.
        MQFactory.PUBLISHED.clear();
        for (DisTypeEnum type : DisTypeEnum.values()) {
            new INotifyWfServiceImpl().notifyWf(type, task, true);
        }
        assertTrue(MQFactory.PUBLISHED.isEmpty());
    }
}
