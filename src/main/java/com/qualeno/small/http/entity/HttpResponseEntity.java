/*
 * Holds a response's numeric code, message and typed payload, which are read only through getters.
 */
package com.qualeno.small.http.entity;

/**
 * 接口返回的统一格式
 */
public class HttpResponseEntity<T> {

    private int code;
    private String msg;
    private T datas;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getDatas() {
        return datas;
    }
}
