package com.yixia.vopen.api;

public class BaseApi {

    /** 分页参数，page 从 1 开始，接在已有参数之后 */
    public static String getPager(int page, int count) {
        return "&page=" + page + "&count=" + count;
    }
}
