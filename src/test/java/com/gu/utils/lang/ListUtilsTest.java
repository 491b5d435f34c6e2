/*
 * Checks ListUtils on small string lists: duplicate removal that keeps first occurrences, joining
 * two or more collections, and element-by-element list comparison.
 */
package com.gu.utils.lang;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

public class ListUtilsTest extends TestCase {

    /**
     * Splits a word into one-letter strings, so list("abc") is [a, b, c].
     */
    private static List list(String letters) {
        return Arrays.asList(letters.split(""));
    }

    public void testUniqueItemsKeepFirstInOrder() {
        // For abacb the first a, b and c are kept in the order first seen; null gives an empty
        // list.
        assertEquals(list("abc"), ListUtils.uniqueItemsInCollection(list("abacb")));
        assertTrue(ListUtils.uniqueItemsInCollection(null).isEmpty());
    }

    public void testAppendCollections() {
        assertEquals(list("abcd"), ListUtils.appendCollection(list("ab"), list("cd")));
        assertEquals(list("abcde"), ListUtils.appendCollection(new Collection[] { list("a"), list("bcd"), list("e") }));
    }

    public void testDebugCompareLists() {
        assertTrue(ListUtils.debugCompareLists(list("abc"), list("abc")));
        assertFalse(ListUtils.debugCompareLists(list("abc"), list("ab")));
        assertFalse(ListUtils.debugCompareLists(list("abc"), list("abd")));
    }
}
