/*
 * Maps a task query list number to its domain: hrpro, hr or fi.
 */
package kd.ssc.task.util;

/**
 * 任务通用工具
 */
public class TaskCommonUtil {

	private static final String DOMAIN_FI = "fi";
	private static final String DOMAIN_HR = "hr";
	private static final String DOMAIN_HRPRO = "hrpro";

	/**
	 * 根据查询列表编号得到任务池所属领域：hrpro开头为hrpro，hr开头为hr，其余（含空）为fi
	 */
	public static String getDomainForTaskQuerylistpool(String number) {
		if (number == null) {
			return DOMAIN_FI;
		}
		String lower = number.toLowerCase();
		// hrpro is tested before hr because every "hrpro" number also starts with "hr";
		// lower-casing makes "HRPro_list" give hrpro.
		if (lower.startsWith(DOMAIN_HRPRO)) {
			return DOMAIN_HRPRO;
		}
		if (lower.startsWith(DOMAIN_HR)) {
			return DOMAIN_HR;
		}
		return DOMAIN_FI;
	}
}
