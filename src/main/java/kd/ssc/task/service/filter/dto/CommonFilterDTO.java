/*
 * Bundles the filter column, page cache, form view and filter container handed to each
 * TaskCommonFilterService entry, plus a permission flag that starts true and can be set false.
 */
package kd.ssc.task.service.filter.dto;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 公共过滤字段处理所需的上下文：过滤字段、页面缓存、页面和过滤容器
 */
public class CommonFilterDTO {

    private final CommonFilterColumn commonFilterColumn;
    private final IPageCache pageCache;
    private final IFormView formView;
    private final FilterContainer fc;
    /** 当前用户对过滤字段是否有权限（无可选共享中心时为false） */
    private boolean right = true;

    /**
     * All four references are stored as given with no null check; getAppId reads through formView
     * on every call, so it needs a view whose show parameter is set.
     */
    public CommonFilterDTO(CommonFilterColumn commonFilterColumn, IPageCache pageCache, IFormView formView, FilterContainer fc) {
        this.commonFilterColumn = commonFilterColumn;
        this.pageCache = pageCache;
        this.formView = formView;
        this.fc = fc;
    }

    public CommonFilterColumn getCommonFilterColumn() {
        return commonFilterColumn;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getFormView() {
        return formView;
    }

    public FilterContainer getFc() {
        return fc;
    }

    /** 页面所属应用 */
    public String getAppId() {
        return formView.getFormShowParameter().getAppId();
    }

    public void setRight(boolean right) {
        this.right = right;
    }
}
