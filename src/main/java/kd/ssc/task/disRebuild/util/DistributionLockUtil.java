/*
 * Guards the distribution of a single task. getLock(taskId, poolType, taskState, disType) first
 * rejects a task whose pool or state shows it is already allocated or in process, then claims a
 * per-task mutex entry through MutexCacheHelper. Every rejection throws a KDException with the
 * SYNCHRONIZEDERROR code, which DisExceptionUtil.findDisScenario maps to scenario 4. getLock never
 * removes the entry, so a successful claim must later be released with releaseLock.
 */
package kd.ssc.task.disRebuild.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.helper.MutexCacheHelper;

public class DistributionLockUtil {

	public boolean getLock(long taskId, String poolType, String taskState, DisTypeEnum disType) {
		// Only automatic distribution and active fetching require the task to still sit in the
		// to-be-distributed or to-upload-image pool; the other types skip this check.
		if (disType == DisTypeEnum.AUTO_DIS || disType == DisTypeEnum.MANUAL_GET) {
			List<String> taskPoolTypeList = new ArrayList<>();
			taskPoolTypeList.add(TaskPoolTypeEnum.TO_BE_DIS.getValue());
			taskPoolTypeList.add(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue());
			if (!taskPoolTypeList.contains(poolType)) {
				throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(), this.getStateError(taskId)));
			}
		}
		// Both state checks run before the mutex claim, so a rejected task never leaves an entry
		// behind.
		if (this.taskInDeal(taskState, disType)) {
			throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(),
					this.getStateError(taskId)));
		}
		boolean locked = this.getLock(taskId);
		if (!locked) {
			throw new KDException(new ErrorCode(DisExceptionEnum.SYNCHRONIZEDERROR.getCode(),
					this.getSyncError(taskId)));
		}
		return true;
	}

	/**
	 * 检验任务是否处于处理中的状态
	 */
	private boolean taskInDeal(String taskState, DisTypeEnum disType) {
		// NOPASS_DIS is exempt, so those tasks are distributed whatever their current state.
		if (disType == DisTypeEnum.NOPASS_DIS) {
			return false;
		}
		// A task in any of these six states counts as in process and is rejected.
		Set<String> taskStateSet = new HashSet<>();
		taskStateSet.add(TaskStateEnum.TO_BE_AUDIT.getValue());
		taskStateSet.add(TaskStateEnum.PAUSE.getValue());
		taskStateSet.add(TaskStateEnum.RESCAN.getValue());
		taskStateSet.add(TaskStateEnum.REUPLOAD_IMAGE.getValue());
		taskStateSet.add(TaskStateEnum.CHECKING.getValue());
		taskStateSet.add(TaskStateEnum.PAUSE_CHECKING.getValue());
		if (taskStateSet.contains(taskState)) {
			return true;
		}
		return false;
	}


	/**
	 * 获取分配资格
	 */
	public boolean getLock( long taskId) {
		// Locking on the class object makes the contains-then-put pair atomic among threads using
		// this class; without it, two callers could both see no entry and both claim the task.
		synchronized (DistributionLockUtil.class) {
			if (MutexCacheHelper.containsMutexCache4Dist(taskId)) {
				return false;
			}
			MutexCacheHelper.putMutexCache4Dist(taskId);
			return true;
		}
	}

	/**
	 * 释放分配资格
	 */
	public void releaseLock( long taskId) {
		MutexCacheHelper.removeMutexCache4Dist(taskId);
	}

	/**
	 * A null or empty list is ignored; otherwise all ids are removed in one batch call.
	 */
	public void releaseLock(List<Long> taskIds) {
		if (!CollectionUtils.isEmpty(taskIds)) {
			MutexCacheHelper.batchRemoveMutexCache4Dist(taskIds.toArray(new Long[taskIds.size()]));
		}
	}

	private String getStateError(long taskId) {
		return String.format(ResManager.loadKDString("任务已经被分配，任务ID：%s。", "CoreDistributionSyncWrapper_0",
				"ssc-task-formplugin", new Object[0]), taskId);
	}

	private String getSyncError(long taskId) {
		return String.format(ResManager.loadKDString("任务正在被分配，任务ID：%s。", "CoreDistributionSyncWrapper_1",
				"ssc-task-formplugin", new Object[0]), taskId);
	}

	private String getBizError(long taskId) {
		return String.format(ResManager.loadKDString("任务分配异常，任务ID：%s。", "CoreDistributionSyncWrapper_2",
				"ssc-task-formplugin", new Object[0]), taskId);
	}
}
