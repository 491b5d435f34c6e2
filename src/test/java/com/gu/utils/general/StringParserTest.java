/*
 * Checks StringParser, which splits text into words that keep their trailing delimiter. It is
 * tested both in one pass through a ParseProcessor callback and step by step with nextWord, marks
 * and index moves.
 */
package com.gu.utils.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class StringParserTest extends TestCase {

    public void testWordsEndWithTheirDelimiter() {
        final List words = new ArrayList();
        StringParser parser = new StringParser(new char[] { ',', ' ' }, new ParseProcessor() {
            public void processString(String data) {
                words.add(data);
            }
        });
        parser.parseString("ab,cd ef");
        // The last word has no delimiter after it, so it ends at the end of the text.
        assertEquals(Arrays.asList(new String[] { "ab,", "cd ", "ef" }), words);
        assertTrue(parser.isParseFinished());

        parser.resetParse();
        assertEquals("ab,", parser.nextWord());
        parser.markCurrentParseIndex();
        assertEquals("cd ", parser.nextWord());
        parser.resetToMarkedIndex();
        assertEquals("cd ", parser.nextWord());
        // a mark is used once
        parser.resetToMarkedIndex();
        // With the mark already spent, the reset leaves the index after "cd ", so the next word is
        // "ef".
        String last = parser.nextWord();
        assertEquals("ef", last);
        // Marking with the word just read sets the mark where that word starts: "ab,cd " is 6
        // characters, so "ef" starts at 6.
        parser.markCurrentParseIndex(last);
        parser.resetToMarkedIndex();
        assertEquals(6, parser.getCurrentParseIndex());

        try {
            // "ab,cd ef" is 8 characters long, so index 8 equals the text length and is rejected.
            parser.setParseIndex(8);
            fail();
        } catch (StringIndexOutOfBoundsException e) {
        }
    }
}
