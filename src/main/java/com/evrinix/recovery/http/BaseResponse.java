/*
 * Gson fills both fields from the reply; a reply without errcode leaves it at 0 and so counts as
 * success.
 */
package com.evrinix.recovery.http;

/**
 * 接口返回的公共部分，errcode 为 0 表示成功
 */
public class BaseResponse {
    public int errcode;
    public String errmsg;

    public boolean isSuccess() {
        return errcode == 0;
    }
}
