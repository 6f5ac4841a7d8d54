/*
 * Pairs the hidden and shown list-column display modes with the integer visible values set on a
 * list column.
 */
package kd.ssc.task.common;

/**
 * 列表字段显示方式（列表列的 visible 值）
 */
public enum ListColumnDisplay {

    /** 隐藏 */
    hide(0),
    /** 显示 */
    show(11);

    private final int value;

    ListColumnDisplay(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
