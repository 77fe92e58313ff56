/*
 * Holds the value that download size lookups return when they fail.
 */
package com.zalrelio.revolutiou;

class DownLoadInfo {

    /**
     * 下载出错返回值
     */
    public static final long TOTAL_ERROR = -1;
}
