/*
 * Lists the four voucher buttons of the review page with their control keys, so a clicked key can
 * be matched by comparing it with getValue.
 */
package kd.ssc.task.common;

/**
 * 审核页凭证按钮
 */
public enum VoucherBtnEnum {

    /** 凭证预览 */
    PREVIEW_VOUCHER("previewvoucher"),
    /** 凭证检查 */
    CHECK_VOUCHER("checkvoucher"),
    /** 保存凭证 */
    SAVE_VOUCHER("savevoucher"),
    /** 删除凭证 */
    DELETE_VOUCHER("deletevoucher");

    private final String value;

    VoucherBtnEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
