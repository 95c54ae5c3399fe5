/*
 * Abstract unit of work whose doCommand produces a T result.
 */
package com.evvatro.framework.insight.plugin.onecache;

public abstract class Command<T> {

  public abstract T doCommand();

}
