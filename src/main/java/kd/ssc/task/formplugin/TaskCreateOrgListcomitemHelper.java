/*
 * Lists the organizations that entrust work to a shared-service center. Both public methods run
 * the same bos_org query, which reads id, number and name for the org ids returned by
 * OrgRelationQueryHelper.getFromOrgList. One turns the rows into ComboItems (name as caption, id
 * as value); the other returns just the ids, and both return an empty list when the collection is
 * null. The deprecated path also keeps only company, branch-company and group org patterns, and it
 * logs a failed lookup and continues with an empty id list.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.common.OrgpatternEnum;

/**
 * 委托组织列表数据获取
 * 根据共享中心ID查询委托组织
 */
public class TaskCreateOrgListcomitemHelper {
	/**
	 * Used only where a failed organization lookup is logged rather than propagated.
	 */
	private static Log log = LogFactory.getLog(TaskCreateOrgListcomitemHelper.class);

	public List<ComboItem> getOrgidListcomitemBySSCID(Long sscid) {

		List<ComboItem> listcomitem = new ArrayList<ComboItem>();
		DynamicObjectCollection col = getOrgBySscId(sscid);
		if (col != null) {
			for (DynamicObject taskRow : col) {
				String caption = taskRow.getString("name");
				String value = taskRow.getString("id");
				listcomitem.add(new ComboItem(new LocaleString(caption), value));
			}
		}
		return listcomitem;
	}

	/**
	 * 委托方组织数据获取
	 */
	public List<Long> getEntrustOrgBySSCID(Long sscid) {
		List<Long> orgIds = new ArrayList<>();
		DynamicObjectCollection dynObjs = this.getOrgBySscId(sscid);
		if (dynObjs != null) {
			for (DynamicObject dynObj : dynObjs) {
				orgIds.add(dynObj.getLong("id"));
			}
		}
		return orgIds;
	}

	/**
	 * 委托方组织数据获取-查询sql方式
	 */
	private DynamicObjectCollection getOrgBySscId(Long sscid) {
		// No exception handling here, so a failing relation lookup propagates to both public
		// methods.
		List<Long> deputeOrgIDList = OrgRelationQueryHelper.getFromOrgList(sscid);

		ORM orm = ORM.create();
		// The try-with-resources closes the DataSet once its rows have been copied into a
		// DynamicObjectCollection.
		try (DataSet ds = orm.queryDataSet(getClass().getName() + ".getOrgBySscId", "bos_org",
				"id,number,name", new QFilter("id", "in", deputeOrgIDList).toArray());) {
			return ORMUtil.toDynamicObjectCollection(ds, "bos_org");
		}
	}

	/**
	 * 委托方组织数据获取
	 */
	@Deprecated
	private DynamicObjectCollection getOrgCompanyBySscId(Long sscid) {
		// 共享中心委托组织列表查询
		List<Long> deputeOrgIDList = getSscDeputeOrgList(sscid);

		//过滤出公司、分公司、集团，查询委托方符合过滤条件组织
		return getBosOrgCompanyByID(deputeOrgIDList);

	}
	
	/**
	 * 共享中心委托组织列表查询
	 */
	private List<Long> getSscDeputeOrgList(Long sscid) {
		List<Long> deputeOrgIDList = new ArrayList<>();
		try {
			// On any exception the failure is logged and the empty list created above is returned.
			deputeOrgIDList = OrgRelationQueryHelper.getFromOrgList(sscid);
		} catch (Exception e) {
			log.error("获取共享中心委托组织失败", e);
		}
		return deputeOrgIDList;
	}

	/**
	 * 过滤出公司、分公司、集团，查询委托方符合过滤条件组织
	 */
	private DynamicObjectCollection getBosOrgCompanyByID(List<Long> deputeOrgIDList) {
		ORM orm = ORM.create();
		List<Integer> orgpattern = new ArrayList<Integer>();
		orgpattern.add(OrgpatternEnum.Company.getValue());
		orgpattern.add(OrgpatternEnum.BranchCompany.getValue());
		orgpattern.add(OrgpatternEnum.Group.getValue());
		String selectField = "id,number,name";
		List<QFilter>  filterList = new ArrayList<>();
		filterList.add(new QFilter("id", "in", deputeOrgIDList));
		filterList.add(new QFilter("orgpattern", "in", orgpattern));

		// Both filters apply: ids from the center's relations and one of the three org patterns.
		try (DataSet ds = orm.queryDataSet(getClass().getName() +".getBosOrgCompanyByNum", "bos_org", selectField,
				filterList.toArray(new QFilter[0]));) {
			return ORMUtil.toDynamicObjectCollection(ds, "bos_org");
		}
	}
}
