/*
 * DataLoader whose hooks also receive a per-thread Context naming the cache the load is for.
 * enContext or setContext stores the Context in a static ThreadLocal, and the final overrides of
 * the key-only hooks pass it to the context-aware versions. load clears it when it finishes,
 * whether it returns or throws. autoSaveAfterLoad defaults to true and is exposed only through
 * isAutoSaveAfterLoad.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.framework.insight.plugin.onecache.DataLoader;

/**
 * 针对不同的RCache可以通过DataLoader实现动态刷新/降级数据
 */
public abstract class RDataLoader<T> extends DataLoader<T> {
    private boolean autoSaveAfterLoad = true;

    /**
     * Static, so every loader instance on a thread shares one slot. A nested load on the same
     * thread also clears it for the outer load when the nested load finishes.
     */
    private final static ThreadLocal<Context> context = new ThreadLocal<>();

    public RDataLoader() {
        this(true);
    }

    public RDataLoader(boolean autoSaveAfterLoad) {
        this.autoSaveAfterLoad = autoSaveAfterLoad;
    }

    @Override
    public T load(String key) throws Exception {
        try {
            return super.load(key);
        } finally {
            // Removing the Context here stops a pooled thread from carrying one cache's Context
            // into a later load.
            context.remove();
        }
    }

    /**
     * 在load前做点工作
     *
     */
    public void beforeLoad(Context context, String key) {
    }

    /**
     * 实现具体获取数据的操作
     *
     * @param context
     * @param key
     */
    public abstract T doLoad(Context context, String key);

    /**
     * 实际获取数据后做点什么
     *
     * @param context
     * @param key
     */
    protected void afterLoad(Context context, String key, T value) {
    }

    public void setContext(Context context) {
        RDataLoader.context.set(context);
    }

    private Context getContext() {
        return RDataLoader.context.get();
    }

    public void enContext(RCache rcache) {
        Context context = getContext();
        // An existing Context on this thread is kept, so the first cache to call enContext wins
        // until load clears it.
        if (context == null) {
            context = new RDataLoader.Context();
            context.setCacheName(rcache.getName());
            context.setCacheObj(rcache);
            setContext(context);
        }
    }

    public boolean isAutoSaveAfterLoad() {
        return autoSaveAfterLoad;
    }

    @Override
    protected final void beforeLoad(String key) {
        beforeLoad(context.get(), key);
    }

    @Override
    protected final T doLoad(String key) throws Exception {
        // Without a prior setContext or enContext on this thread, the hook receives a null
        // Context.
        return doLoad(context.get(), key);
    }

    @Override
    protected final void afterLoad(String key, T value) {
        afterLoad(context.get(), key, value);
    }

    public static class Context {
        private String cacheName;
        private Object cacheObj;

        public String getCacheName() {
            return cacheName;
        }

        public void setCacheName(String cacheName) {
            this.cacheName = cacheName;
        }

        public Object getCacheObj() {
            return cacheObj;
        }

        public void setCacheObj(Object cacheObj) {
            this.cacheObj = cacheObj;
        }
    }
}
