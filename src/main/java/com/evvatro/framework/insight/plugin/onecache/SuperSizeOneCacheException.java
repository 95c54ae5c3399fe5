/*
 * Subclass of OneCacheException, so a catch for the parent also catches it; it adds nothing of its
 * own.
 */
package com.evvatro.framework.insight.plugin.onecache;

public class SuperSizeOneCacheException extends OneCacheException {
    private static final long serialVersionUID = 1L;

    public SuperSizeOneCacheException(String message) {
        super(message);
    }

    public SuperSizeOneCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
