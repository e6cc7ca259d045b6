package com.qualeno.small.http;

import io.reactivex.Observable;

import com.qualeno.small.entity.VersionEntity;
import com.qualeno.small.http.entity.HttpResponseEntity;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 接口
 */

public interface ApiService {

    /**
     * 根据接口名称获取服务
     */
    @GET(value = "/abMiniprogram/dataset/AppSerController/invokeservice.do")
    Observable<HttpResponseEntity<VersionEntity>> invokeService(@Query(value = "POSTPARAM_JSON") String params);//应用版本

}
