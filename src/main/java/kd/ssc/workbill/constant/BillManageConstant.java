/*
 * Holds shared work-bill constants: text-field property defaults and the work-bill entity number;
 * the class cannot be instantiated.
 */
package kd.ssc.workbill.constant;

/**
 * 共享工单常量
 */
public class BillManageConstant {

	/**
	 * 文本字段的属性：{属性标识, 默认值}
	 */
	public static final Object[][] FIELD_PROPERTIES = {
			{"maxLength", 2000},
			{"mustInput", Boolean.FALSE},
			{"defValue", ""}
	};

	/**
	 * 共享工单实体
	 */
	public static final String ENTITY_BILLMANAGE = "ssc_billmanger";

	private BillManageConstant() {
	}
}
