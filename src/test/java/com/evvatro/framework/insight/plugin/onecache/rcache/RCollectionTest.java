/*
 * Runs the Redis-backed RList, RSet and RSortedSet against the cluster and checks each command's
 * result against Redis semantics: list ends and inclusive ranges, set de-duplication, and score
 * order. One test writes under another app through Host.asOtherApp, showing that keys are scoped
 * to an app's Source and that another app's data is read only when its Source is passed
 * explicitly.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvatro.framework.insight.plugin.onecache.Host;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RList;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RSet;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RSortedSet;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RCollectionTest {

    @Test
    public void rlistPushesPopsAndIndexes() {
        RList<String> list = Host.PLUGIN.getRList(Host.name("rlist"));
        // Popping an empty list gives null rather than an error.
        assertNull(list.lpop());
        list.rpush("b");
        list.rpush("c");
        // Trace: rpush b and c give [b, c], lpush a gives [a, b, c], and the next rpush b gives
        // [a, b, c, b].
        list.lpush("a");
        list.rpush("b");
        assertEquals(Long.valueOf(4), list.size());
        assertEquals(Arrays.asList("a", "b", "c", "b"), list.getAll());
        // Both ends are inclusive, as with LRANGE, so indexes 1 to 2 give [b, c].
        assertEquals(Arrays.asList("b", "c"), list.subList(1, 2));
        assertEquals("c", list.get(2));
        // An index past the end gives null.
        assertNull(list.get(9));
        list.set(2, "C");
        // Every occurrence is removed, and the count of 2 covers both "b" entries.
        assertEquals(Long.valueOf(2), list.remove("b"));
        assertEquals(Arrays.asList("a", "C"), list.getAll());
        assertEquals("a", list.lpop());
        assertEquals("C", list.rpop());
        assertEquals(Collections.emptyList(), list.getAll());
    }

    @Test
    public void rlistIsReadUnderAnotherAppsSource() {
        final String name = Host.name("sharedlist");
        // The RList is built inside asOtherApp, so its key takes the other app's code when it is
        // constructed.
        Host.asOtherApp(() -> new RList<String>(name).rpush("theirs"));
        RList<String> list = Host.PLUGIN.getRList(name);
        // The same name under this app is a different key, and that key is empty.
        assertEquals(Collections.emptyList(), list.getAll());
        assertEquals(Arrays.asList("theirs"), list.getAll(Host.otherSource()));
        // With inclusive ends, 0 to 0 gives exactly one element.
        assertEquals(Arrays.asList("theirs"), list.subList(Host.otherSource(), 0, 0));
    }

    @Test
    public void rsetAddsTestsAndRemoves() {
        RSet<String> set = Host.PLUGIN.getRSet(Host.name("rset"));
        set.add("a");
        // Adding "a" a second time does not grow the set; the size 4 counts a, b, c and d.
        set.add("a");
        set.add(new String[] {"b", "c", "d"});
        assertEquals(Long.valueOf(4), set.size());
        assertTrue(set.contains("b"));
        assertFalse(set.contains("e"));
        assertEquals(ImmutableSet.of("a", "b", "c", "d"), set.getAll());
        assertEquals(Long.valueOf(1), set.remove("a"));
        assertEquals(Long.valueOf(0), set.remove("a"));
        // "e" is absent, so only b and c are counted.
        assertEquals(Long.valueOf(2), set.remove(new String[] {"b", "c", "e"}));
        assertEquals(ImmutableSet.of("d"), set.getAll());
    }

    @Test
    public void rsortedSetRanksByScore() {
        RSortedSet<String> sorted = Host.PLUGIN.getRSortedSet(Host.name("rsset"));
        // Scores: a 10, b 20, c 30, d 40, e 50.
        sorted.add("a", 10);
        sorted.addAll(ImmutableMap.of("b", 20L, "c", 30L, "d", 40L, "e", 50L));
        assertEquals(Long.valueOf(5), sorted.size());
        // Both score bounds are inclusive: 20, 30 and 40 give 3.
        assertEquals(Long.valueOf(3), sorted.getCountByScore(20, 40));
        assertEquals(Long.valueOf(20), sorted.getScore("b"));
        assertNull(sorted.getScore("z"));
        // Ranks start at 0 in ascending score order, so c, the third member, has rank 2.
        assertEquals(Long.valueOf(2), sorted.getRank("c"));
        assertNull(sorted.getRank("z"));
        assertEquals(ImmutableSet.of("b", "c"), sorted.rangeByScore(15, 30));
        assertEquals(ImmutableSet.of("a", "b"), sorted.rangeByRank(0, 1));
        // 10 + 25 = 35 places "a" after b 20 and c 30, which gives rank 2.
        assertEquals(Long.valueOf(35), sorted.incrScore("a", 25));
        assertEquals(Long.valueOf(2), sorted.getRank("a"));
        // 35 − 30 = 5 is now the lowest score, so the rank is 0.
        assertEquals(Long.valueOf(5), sorted.decrScore("a", 30));
        assertEquals(Long.valueOf(0), sorted.getRank("a"));
        assertEquals(Long.valueOf(1), sorted.remove("a"));
        // Only "b" existed, so the count is 1.
        assertEquals(Long.valueOf(1), sorted.remove(new String[] {"b", "z"}));
        assertEquals(Long.valueOf(1), sorted.removeByScore(30, 30));
        // −1 counts from the top, so this removes e 50, the highest; only d is left.
        assertEquals(Long.valueOf(1), sorted.removeByRank(-1, -1));
        assertEquals(ImmutableSet.of("d"), sorted.rangeByRank(0, -1));
        sorted.add("e", 1);
        // "e" returns with score 1 ahead of d 40, and the returned sets iterate in score order,
        // which the copies into lists keep.
        assertEquals(Arrays.asList("e", "d"), new ArrayList<>(sorted.rangeByRank(0, -1)));
        assertEquals(Arrays.asList("e", "d"), new ArrayList<>(sorted.rangeByScore(0, 50)));
    }
}
