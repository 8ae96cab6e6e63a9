package com.peltario.sdk.audioplayersdk;

/**
 * 资源的声明文件
 * 
 */
public final class R {
    /**
     * 文本字符串
     */
    public static final class string {
        /**
         * 应用名称
         */
        public static final int app_name = 0x7f0b001d;
    }
}
