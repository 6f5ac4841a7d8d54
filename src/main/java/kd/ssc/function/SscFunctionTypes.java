/*
 * Returns the platform's FunctionTypes from FunctionTypes.get() unchanged, adding no functions of
 * its own.
 */
package kd.ssc.function;

import kd.bos.entity.function.FunctionTypes;

/**
 * 共享任务公式（如任务优先级规则）可用的函数
 */
public class SscFunctionTypes {

    public static FunctionTypes get() {
        return FunctionTypes.get();
    }
}
