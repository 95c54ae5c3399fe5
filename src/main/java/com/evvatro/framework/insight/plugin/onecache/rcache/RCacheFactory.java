/*
 * Process-wide registry that hands out one cache object per kind and name. Each getter passes
 * getOrCreateObject a Command that constructs the object, keyed by a short kind prefix joined to
 * the name. The first call creates and stores the object, and later calls return the stored
 * instance. The overloads taking redisValueMaxSize use the same keys as the plain ones, so
 * whichever call first creates an object fixes its size. Later calls with a different size get the
 * existing object unchanged.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.evvatro.framework.insight.plugin.onecache.Command;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RList;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RSet;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RSortedSet;
import com.evvatro.framework.insight.plugin.onecache.rcache.distribute.RBit;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RBeanMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RLongMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RttlMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RBean;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RLong;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RString;

import java.util.concurrent.ConcurrentHashMap;

public class RCacheFactory {
    /**
     * Eagerly created singleton returned by get(); all callers share its map.
     */
    private static RCacheFactory rcacheFactory = new RCacheFactory();
    /**
     * Entries are added here and never removed by this class.
     */
    private final ConcurrentHashMap<String, Object> rcacheMap = new ConcurrentHashMap<>();

    private <R> R getOrCreateObject(String type, String name, Command<R> createObject) {
        // The key is the prefix plus the name, e.g. getRList("orders") looks up "listorders". The
        // element type T is not part of the key, so getRList with two different T and the same
        // name returns one shared instance.
        String key = type + name;
        // Fast path without locking once the object exists.
        if (rcacheMap.containsKey(key)) {
            return (R) rcacheMap.get(key);
        }
        // Locking the map means each key is created at most once. The second check catches a
        // thread that passed the first check while another thread was creating the same object.
        synchronized (rcacheMap) {
            if (rcacheMap.containsKey(key)) {
                return (R) rcacheMap.get(key);
            }
            // The constructor runs while the lock is held, so a slow constructor blocks the
            // first-time creation of every other kind and name.
            R object = createObject.doCommand();
            // A null from the command would make ConcurrentHashMap.put throw NullPointerException.
            rcacheMap.put(key, object);
            return object;
        }
    }

    /**
     * Creates with the one-argument constructor, so no explicit size limit is passed.
     */
    public RBit getRBit(String bitName) {
        return getOrCreateObject("bit", bitName, new Command<RBit>() {
            @Override
            public RBit doCommand() {
                return new RBit(bitName);
            }
        });
    }

    public RString getRString(String stringName) {
        return getOrCreateObject("string", stringName, new Command<RString>() {
            @Override
            public RString doCommand() {
                return new RString(stringName);
            }
        });
    }

    public RLong getRLong(String longName) {
        return getOrCreateObject("long", longName, new Command<RLong>() {
            @Override
            public RLong doCommand() {
                return new RLong(longName);
            }
        });
    }

    public <T> RBean<T> getRBean(String beanName) {
        return getOrCreateObject("bean", beanName, new Command<RBean<T>>() {
            @Override
            public RBean<T> doCommand() {
                return new RBean<>(beanName);
            }
        });
    }

    public <T> RList<T> getRList(String listName) {
        return getOrCreateObject("list", listName, new Command<RList<T>>() {
            @Override
            public RList<T> doCommand() {
                return new RList<>(listName);
            }
        });
    }

    public <T> RSet<T> getRSet(String setName) {
        return getOrCreateObject("set", setName, new Command<RSet<T>>() {
            @Override
            public RSet<T> doCommand() {
                return new RSet<>(setName);
            }
        });
    }

    /**
     * Sorted sets use the prefix "sset", which keeps them apart from plain sets under "set".
     */
    public <T> RSortedSet<T> getRSortedSet(String sortedSetName) {
        return getOrCreateObject("sset", sortedSetName, new Command<RSortedSet<T>>() {
            @Override
            public RSortedSet<T> doCommand() {
                return new RSortedSet<>(sortedSetName);
            }
        });
    }

    public RLongMap getRLongMap(String longMapName) {
        return getOrCreateObject("lmap", longMapName, new Command<RLongMap>() {
            @Override
            public RLongMap doCommand() {
                return new RLongMap(longMapName);
            }
        });
    }

    /**
     * The "bmap" and "lmap" prefixes keep a bean map and a long map with the same name apart.
     */
    public <T> RBeanMap<T> getRBeanMap(String beanMapName) {
        return getOrCreateObject("bmap", beanMapName, new Command<RBeanMap<T>>() {
            @Override
            public RBeanMap<T> doCommand() {
                return new RBeanMap<>(beanMapName);
            }
        });
    }

    public <T> RttlMap<T> getRttlMap(String ttlMapName) {
        return getOrCreateObject("tmap", ttlMapName, new Command<RttlMap<T>>() {
            @Override
            public RttlMap<T> doCommand() {
                return new RttlMap<>(ttlMapName);
            }
        });
    }

    /**
     * Uses the same key as getRBit(bitName), so redisValueMaxSize only takes effect if this call
     * is the one that creates the object.
     */
    public RBit getRBit(String bitName, Integer redisValueMaxSize) {
        return getOrCreateObject("bit", bitName, new Command<RBit>() {
            @Override
            public RBit doCommand() {
                return new RBit(bitName, redisValueMaxSize);
            }
        });
    }

    public RString getRString(String stringName, Integer redisValueMaxSize) {
        return getOrCreateObject("string", stringName, new Command<RString>() {
            @Override
            public RString doCommand() {
                return new RString(stringName, redisValueMaxSize);
            }
        });
    }

    public RLong getRLong(String longName, Integer redisValueMaxSize) {
        return getOrCreateObject("long", longName, new Command<RLong>() {
            @Override
            public RLong doCommand() {
                return new RLong(longName, redisValueMaxSize);
            }
        });
    }

    public <T> RBean<T> getRBean(String beanName, Integer redisValueMaxSize) {
        return getOrCreateObject("bean", beanName, new Command<RBean<T>>() {
            @Override
            public RBean<T> doCommand() {
                return new RBean<>(beanName, redisValueMaxSize);
            }
        });
    }

    public <T> RList<T> getRList(String listName, Integer redisValueMaxSize) {
        return getOrCreateObject("list", listName, new Command<RList<T>>() {
            @Override
            public RList<T> doCommand() {
                return new RList<>(listName, redisValueMaxSize);
            }
        });
    }

    public <T> RSet<T> getRSet(String setName, Integer redisValueMaxSize) {
        return getOrCreateObject("set", setName, new Command<RSet<T>>() {
            @Override
            public RSet<T> doCommand() {
                return new RSet<>(setName, redisValueMaxSize);
            }
        });
    }

    public <T> RSortedSet<T> getRSortedSet(String sortedSetName, Integer redisValueMaxSize) {
        return getOrCreateObject("sset", sortedSetName, new Command<RSortedSet<T>>() {
            @Override
            public RSortedSet<T> doCommand() {
                return new RSortedSet<>(sortedSetName, redisValueMaxSize);
            }
        });
    }

    public RLongMap getRLongMap(String longMapName, Integer redisValueMaxSize) {
        return getOrCreateObject("lmap", longMapName, new Command<RLongMap>() {
            @Override
            public RLongMap doCommand() {
                return new RLongMap(longMapName, redisValueMaxSize);
            }
        });
    }

    public <T> RBeanMap<T> getRBeanMap(String beanMapName, Integer redisValueMaxSize) {
        return getOrCreateObject("bmap", beanMapName, new Command<RBeanMap<T>>() {
            @Override
            public RBeanMap<T> doCommand() {
                return new RBeanMap<>(beanMapName, redisValueMaxSize);
            }
        });
    }

    /**
     * A TTL map with the name of an existing one returns that instance, whatever redisValueMaxSize
     * is passed.
     */
    public <T> RttlMap<T> getRttlMap(String ttlMapName, Integer redisValueMaxSize) {
        return getOrCreateObject("tmap", ttlMapName, new Command<RttlMap<T>>() {
            @Override
            public RttlMap<T> doCommand() {
                return new RttlMap<>(ttlMapName, redisValueMaxSize);
            }
        });
    }

    /**
     * Never null, since the instance is assigned during class initialisation.
     */
    public static RCacheFactory get() {
        return rcacheFactory;
    }

}
