package com.chinac.chinacsdk.bean;

/**
 * An error result handed to ResponseCallback: a negative code and the message that came with it.
 */
public class ResponseCode {
    public final int code;
    public final String message;

    public ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
