/*
 * Exports the chosen work bills and the form-design metadata of the forms they use as one JSON
 * file under the JVM temp directory. Bills are read by id, and the distinct billform numbers are
 * collected along the way. Each number is then looked up once in T_META_FORMDESIGN on the metadata
 * route. The result has a "workbills" list and a "metadata" list.
 */
package kd.ssc.task.business.workbill.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.workbill.constant.BillManageConstant;

/**
 * 共享工单导出：把选中的工单及其单据元数据写入一个临时文件
 */
public class WorkBillExportHelper {

	private static final String EXPORT_DIR = "ssc-workbill";

	/**
	 * 导出工单
	 * @param ids 工单id
	 * @return 导出文件相对于服务地址的路径
	 */
	public static String exportWorkBill(List<Long> ids) {
		// Rows come back ordered by number, and that order carries into the workbills list.
		DynamicObjectCollection bills = QueryServiceHelper.query(BillManageConstant.ENTITY_BILLMANAGE,
				"id,number,name,billform", new QFilter[]{new QFilter("id", "in", ids)}, "number");
		List<Map<String, Object>> workBills = new ArrayList<>();
		Set<String> forms = new HashSet<>();
		for (DynamicObject bill : bills) {
			// The true flag asks fastjson for an insertion-ordered object, so keys keep the order
			// they are put in.
			JSONObject one = new JSONObject(true);
			one.put("id", bill.get("id"));
			one.put("number", bill.getString("number"));
			one.put("name", bill.getString("name"));
			one.put("billform", bill.getString("billform"));
			workBills.add(one);
			// A bill without a billform still appears in the output but adds no metadata lookup.
			if (bill.getString("billform") != null) {
				forms.add(bill.getString("billform"));
			}
		}
		List<Map<String, Object>> metas = new ArrayList<>();
		// The HashSet means each form is queried only once, but the metadata list follows set
		// iteration order rather than bill order.
		for (String form : forms) {
			try (DataSet ds = DB.queryDataSet("WorkBillExportHelper", DBRoute.meta,
					"select FID, FNUMBER, FNAME, FMODELTYPE, FDATA from T_META_FORMDESIGN where FNUMBER = ?",
					new Object[]{form})) {
				// Every design row with that number is exported, so one form can add several
				// entries.
				for (Row row : ds) {
					JSONObject meta = new JSONObject(true);
					meta.put("id", row.getString("fid"));
					meta.put("number", row.getString("fnumber"));
					meta.put("name", row.getString("fname"));
					meta.put("modeltype", row.getString("fmodeltype"));
					meta.put("data", row.getString("fdata"));
					metas.add(meta);
				}
			}
		}
		JSONObject content = new JSONObject(true);
		content.put("workbills", workBills);
		content.put("metadata", metas);
		// The name is unique only to the millisecond of the call.
		String name = EXPORT_DIR + "/workbill_" + System.currentTimeMillis() + ".json";
		// The returned name is relative to java.io.tmpdir, so a reader must resolve it against
		// that directory.
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), JSON.toJSONString(content).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Wraps the I/O failure as unchecked, so callers get no partial path.
			throw new IllegalStateException(e);
		}
		return name;
	}
}
