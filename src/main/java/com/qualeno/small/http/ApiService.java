package com.qualeno.small.http;

import a.a.e_2;

import com.qualeno.small.entity.VersionEntity;
import com.qualeno.small.http.entity.HttpResponseEntity;

import d.c.f;
import d.c.t;

/**
 * 接口
 */

public interface ApiService {

    /**
     * 根据接口名称获取服务
     */
    @f(a = "/abMiniprogram/dataset/AppSerController/invokeservice.do")
    e_2<HttpResponseEntity<VersionEntity>> invokeService(@t(a = "POSTPARAM_JSON") String params);//应用版本

}
