/*
 * Maps any Throwable from a request to a ResponeThrowable carrying a code and a user message,
 * checking the most specific types first. HTTP failures keep their status code, so a 404 becomes
 * code 404; Gson parse errors become 1001, other IOExceptions 1002 and everything else 1000.
 */
package com.evrinix.recovery.http;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * 把请求中的异常转换成带错误码和提示语的 ResponeThrowable
 */
public class ExceptionHandle {
    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;

    public static ResponeThrowable handleException(Throwable e) {
        if (e instanceof HttpException) {
            return new ResponeThrowable(e, ((HttpException) e).code(), "网络错误");
        } else if (e instanceof JsonParseException || e instanceof MalformedJsonException) {
            return new ResponeThrowable(e, PARSE_ERROR, "解析错误");
        } else if (e instanceof IOException) {
            return new ResponeThrowable(e, NETWORK_ERROR, "连接失败，请检查网络");
        }
        return new ResponeThrowable(e, UNKNOWN, "未知错误");
    }

    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(Throwable throwable, int code, String message) {
            // The cause is kept so the original stack trace stays reachable through getCause.
            super(message, throwable);
            this.code = code;
            this.message = message;
        }
    }
}
