/*
 * Reads one custom parameter from the parameters a view was opened with; view must not be null.
 */
package kd.ssc.task.helper;

import kd.bos.form.IFormView;

/**
 * 页面参数工具
 */
public final class FormShowParameterHelper {

    private FormShowParameterHelper() {
    }

    /** 页面打开参数中的自定义参数 */
    public static Object getParameterByKey(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }
}
