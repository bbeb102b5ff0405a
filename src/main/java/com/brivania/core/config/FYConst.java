package com.brivania.core.config;

/**
 * 存放常量
 */
public class FYConst {

    /**
     * 是否了使用调试接口
     */
    public static final String IS_DEBUG_DEVICE = "IS_DEBUG_DEVICE";


}
