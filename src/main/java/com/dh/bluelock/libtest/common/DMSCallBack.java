package com.dh.bluelock.libtest.common;

import java.util.List;

public interface DMSCallBack {

    /**
     * 网络请求结果
     *
     * @param result : 网络请求结果
     */
    void netWorkResult(int result);

    /**
     * 获取钥匙列表返回结果<br>
     * 0：操作成功	<br>
     * -1：网络异常或数据解析异常	<br>
     * -2：未登录（没有用户token）	<br>
     * 其它：服务器返回的错误代码<br>
     *
     * @param result : 获取钥匙列表返回结果
     * @param res    : 返回的钥匙列表
     */
    void onDMSKeyListCallBack(int result, List res);

    /**
     * 开关锁返回结果
     *
     * @param result :   返回结果
     * @param openFlag : 开关锁标志
     * @param deviceId : 设备ID
     */
    void onOpenLockResult(final int result, final int openFlag, String deviceId);

    /**
     * 服务器返回用户token	<br>
     * 0：操作成功	<br>
     * -1：网络异常或数据解析异常	<br>
     * 其它：服务器返回的错误代码<br>
     *
     * @param status : 返回结果
     * @param res    : 用户token
     */
    void onTokenCallBack(int status, String res);

    /**
     * 设置锁时钟返回结果
     *
     * @param status : 返回结果
     */
    void onSetLockClockCallBack(int status);
}
