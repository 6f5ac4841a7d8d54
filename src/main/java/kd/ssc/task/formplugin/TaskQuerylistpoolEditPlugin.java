/*
 * Backs the task pool edit form. On a new record the domain defaults to "fi". In edit status the
 * number, bill and both query-list fields are locked. Picking a query list resolves its main query
 * entity from list metadata and writes it to the matching main-query field. The domain is derived
 * from the querylist number when that field is picked and again at save if it is still empty. The
 * main-query writes happen between beginInit and endInit, and updateView is then called on the
 * same field so the form shows the new value.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.sdk.ssc.util.ObjectUtils;
import kd.ssc.task.util.TaskCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务池表单插件
 */
public class TaskQuerylistpoolEditPlugin extends AbstractBasePlugIn {

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		super.afterCreateNewData(eventObject);
		// 新增时领域为空则默认填充为fi
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// Only an empty domain is filled, so a domain already present on the new record is kept.
		if (ObjectUtils.isEmpty(dataEntity.getString("domain"))) {
			this.getModel().setValue("domain", "fi");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 编辑状态时锁定编号、单据及查询列表字段
		OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
		// Locking applies only in EDIT status; in add or view status these four fields keep their
		// default enablement.
		if (opStatus.equals(OperationStatus.EDIT)) {
			this.getView().setEnable(Boolean.FALSE, "number");
			this.getView().setEnable(Boolean.FALSE, "bill_new");
			this.getView().setEnable(Boolean.FALSE, "querylist");
			this.getView().setEnable(Boolean.FALSE, "querylisth");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);

		String name = args.getProperty().getName();
		// 查询列表
		if ("querylist".equals(name)) {
			// Only the first change-set entry is read. A null new value means the field was
			// cleared, and mainquery and domain then keep their previous values.
			DynamicObject dy = (DynamicObject) args.getChangeSet()[0].getNewValue();
			
			// 清空时返回
			if(null == dy) {
				return;
			}
			String number = dy.getString("number");
			// This can be null when any metadata lookup fails, and that null is then written into
			// mainquery.
			String mainEntityFormId = getMainEntityFormId(number);
			this.getModel().beginInit();
			// 主查询表单
			this.getModel().setValue("mainquery", mainEntityFormId);
			
			// 根据查询列表编号得到所属领域
			String domain = TaskCommonUtil.getDomainForTaskQuerylistpool(number);
			this.getModel().setValue("domain", domain);
			this.getModel().endInit();
			this.getView().updateView("mainquery");
		}

		// The querylisth branch sets only mainqueryh; unlike querylist it never derives or changes
		// the domain.
		if ("querylisth".equals(name)) {
			DynamicObject dy = (DynamicObject) args.getChangeSet()[0].getNewValue();
			
			// 清空时返回
			if(null == dy) {
				return;
			}
			String number = dy.getString("number");
			String mainEntityFormId = getMainEntityFormId(number);
			this.getModel().beginInit();
			// 主查询表单
			this.getModel().setValue("mainqueryh", mainEntityFormId);
			this.getModel().endInit();

			this.getView().updateView("mainqueryh");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// 操作标识
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// 保存
		if ("save".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// 如果领域字段为空，则根据查询列表补充
			if(ObjectUtils.isEmpty(dataEntity.getString("domain"))) {
				// The fallback reads only querylist.number; querylisth plays no part in choosing
				// the domain.
				String formNumber = this.getModel().getDataEntity().getString("querylist.number");
				String domain = TaskCommonUtil.getDomainForTaskQuerylistpool(formNumber);
				this.getModel().setValue("domain", domain);
			}
		}
	}

	/**
	 * Resolves a list's query entity in three lookups: the cached list metadata gives the BillList
	 * control JSON, whose entity id is the query entity number; that number gives a form id; that
	 * id gives entity metadata. Any missing step returns null.
	 */
	public QueryEntity getQueryEntity(String entityName) {

		// ListMetadata获取根实体标识
		String queryEntityName = null;
		Map<String, Object> meta = FormMetadataCache.getListMeta(entityName);
		if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
			String strBillList = (String) meta.get(BillList.class.getSimpleName());
			BillList list = (BillList) ControlTypes.fromJsonString(strBillList);
			queryEntityName = list.getEntityId();
		}
		if (StringUtils.isEmpty(queryEntityName)) {
			return null;
		}

		// 查询表单元数据
		String queryFormId = MetadataDao.getIdByNumber(queryEntityName, MetaCategory.Form);
		if (StringUtils.isEmpty(queryFormId)) {
			return null;
		}
		EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
		if (entityMeta == null) {
			return null;
		}

		// The root entity must be a QueryEntity, or this cast throws ClassCastException.
		return (QueryEntity) entityMeta.getRootEntity();
	}

	/**
	 * Returns the name of the query's main entity, or null when getQueryEntity finds nothing.
	 */
	public String getMainEntityFormId(String entityName) {
		QueryEntity queryEntity = getQueryEntity(entityName);
		if (queryEntity == null) {
			return null;
		}
		return queryEntity.getEntityName();
	}
}
