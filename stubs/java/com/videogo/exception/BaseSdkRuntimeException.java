// Stand-in for the vendor Open SDK's unchecked exception (com.videogo.exception.BaseSdkRuntimeException).
package com.videogo.exception;

public class BaseSdkRuntimeException extends RuntimeException {

    public BaseSdkRuntimeException(String message) {
        super(message);
    }
}
