package kd.ssc.task.formplugin.imports;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 共享任务可引入数据的列表插件基类
 */
public abstract class TaskAbstractListPlugin extends AbstractListPlugin {
}
