/*
 * Checks KeyValueLogParser with JUnit, comparing each parse result against a map built from
 * alternating key and value arguments, and matching the exact message of each
 * IllegalCharacterException. Tests pass the second constructor flag with comma-separated input and
 * the third with unquoted values.
 */
package com.taldaza.parser;

import com.taldaza.parser.exception.IllegalCharacterException;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class KeyValueLogParserTest {

    /**
     * Pairs each even index with the next one; an odd argument count makes the last key read past
     * the array end.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * assertThrows returns the thrown exception, so the message must match exactly, including the
     * character, its index and the mode name.
     */
    private static void assertFails(String expected, KeyValueLogParser parser) {
        assertEquals("Illegal Character Exception: " + expected,
                assertThrows(IllegalCharacterException.class, parser::parse).getMessage());
    }

    @Test
    public void parsesQuotedPairsSeparatedBySpaces() throws Exception {
        assertEquals(map("key1", "val1", "key2", "val2"), new KeyValueLogParser("key1=\"val1\" key2='val2'").parse());
        assertEquals(map("k", "a b"), new KeyValueLogParser("k = \"a b\"").parse());
    }

    @Test
    public void parsesQuotedPairsSeparatedByCommas() throws Exception {
        assertEquals(map("key1", "val1", "key2", "val2"), new KeyValueLogParser("key1=\"val1\", key2=\"val2\"", true).parse());
        // In comma mode the quote before b stays in the value, giving a"b; only the quote before
        // the comma closes it.
        assertEquals(map("k", "a\"b", "j", "c"), new KeyValueLogParser("k=\"a\"b\", j=\"c\"", true).parse());
    }

    @Test
    public void readsEscapesInQuotedValue() throws Exception {
        // The parser turns the escapes into tab, newline, quote, backslash and A (hex 41); the
        // single quote inside double quotes stays as it is.
        assertEquals(map("k", "\t\n\"\\A", "j", "it's"),
                new KeyValueLogParser("k=\"\\t\\n\\\"\\\\\\x41\" j=\"it's\"").parse());
    }

    @Test
    public void parseFromBeginAddsToCallersMap() throws Exception {
        String line = "2026-12-18T01:00:00 a=\"1\" b=\"2\" a=\"3\"";
        Map<String, String> pairs = map("kept", "x");
        // Offset 20 skips the 19-character timestamp and its space, so parsing starts at a; the
        // later a overwrites 1 with 3, and kept survives.
        new KeyValueLogParser(line).parse(20, pairs);
        assertEquals(map("kept", "x", "a", "3", "b", "2"), pairs);
    }

    @Test
    public void parsesUnquotedValueAtEndOfSource() throws Exception {
        assertEquals(map("key1", "val1", "key2", "val2"), new KeyValueLogParser("key1=val1 key2=val2", false, true).parse());
    }

    @Test
    public void commaEndsUnquotedValueInCommaMode() throws Exception {
        Map<String, String> expected = map("key1", "val1", "key2", "val2");
        assertEquals(expected, new KeyValueLogParser("key1=val1, key2=val2", true, true).parse());
        assertEquals(expected, new KeyValueLogParser("key1=val1,key2=val2", true, true).parse());
        assertEquals(expected, new KeyValueLogParser("key1=val1 , key2=val2", true, true).parse());
        // Without comma mode, the comma stays inside the unquoted value x,y.
        assertEquals(map("a", "x,y", "b", "z"), new KeyValueLogParser("a=x,y b=z", false, true).parse());
        assertFails("'b' at character [4] in WANT_COMMA mode.(only comma wanted.)",
                new KeyValueLogParser("a=1 b=2", true, true));
    }

    @Test
    public void badInputThrows() {
        // Empty input fails at once, at index 0, reporting the character as null.
        assertFails("'null' at character [0] in DEFAULT mode.(Unexpected end of source.)",
                new KeyValueLogParser(""));
        assertFails("'null' at character [6] in QUOTED mode.(Unexpected end of source.)",
                new KeyValueLogParser("k=\"abc"));
        assertFails("'\"' at character [0] in DEFAULT mode.(unexpected quote character in key name.)",
                new KeyValueLogParser("\"v\""));
        // Without the unquoted flag, a value must open with a quote.
        assertFails("'b' at character [5] in WANT_QUOTE mode.(unexpected quote character after equal.)",
                new KeyValueLogParser("user=bob"));
        assertFails("'q' at character [4] in ESCAPED mode.(unknown escape sequence.)",
                new KeyValueLogParser("k=\"\\q\""));
    }
}
