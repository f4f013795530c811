/*
 * Unchecked exception whose message is built as code, colon, text, e.g. create(70001, "x") gives
 * "70001: x".
 */
package com.oblatix.sdk.videotalk.exception;

/**
 * 初始化失败，消息中带错误码
 */
public class InitRuntimeException extends RuntimeException {

    private InitRuntimeException(String msg) {
        super(msg);
    }

    public static InitRuntimeException create(int errorCode, String msg) {
        return new InitRuntimeException(errorCode + ": " + msg);
    }
}
