package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.commons.datetime.Time;

/**
 * 一级缓存，redis实现
 *
 */
public interface RCache {

    /**
     * 获取该缓存的名称
     * 
     * @return 获取到的名称
     */
    public String getName();

    /**
     * 判断在redis中是否存在此值,不加SOURCE去重
     * 
     * @return 是否存在
     */
    public boolean isExists();

    /**
     * 设定超时日期,不加SOURCE去重
     *
     * @param ttl
     *            超时间
     * @return 是否成功设置
     */
    public boolean expire(Time ttl);

    /**
     * 查询从缓存的当前时间，到剩余的过期时间
     * 
     * @return 剩余超时时间
     */
    public Time remainTimeToLive();

    /**
     * 删除此缓存
     * 
     * @return 是否删除成功
     */
    public boolean delete();

}
