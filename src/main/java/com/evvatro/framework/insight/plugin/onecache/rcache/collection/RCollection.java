/*
 * Declares the size operation shared by every collection here.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.collection;

/**
 * 类RCollection.java的实现描述：redis集合
 */
public interface RCollection {

    public Long size();

}
