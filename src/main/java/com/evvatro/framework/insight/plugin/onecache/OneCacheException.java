/*
 * Unchecked exception for cache failures, so load and get errors propagate without throws clauses.
 */
package com.evvatro.framework.insight.plugin.onecache;

public class OneCacheException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public OneCacheException(String message) {
    super(message);
  }

  public OneCacheException(String message, Throwable cause) {
    super(message, cause);
  }

}
