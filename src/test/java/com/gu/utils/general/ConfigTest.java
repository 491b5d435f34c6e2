/*
 * Checks Config, which loads key=value text from a file path or from a stream, using the shared
 * TEXT fixture. The tests read the same text both ways and compare the results. They convert
 * single values and comma-separated lists through the typed getters, and expect an
 * InvalidConfigException naming the path when the file is missing. They also fill a Bean through
 * its setters while a capturing logger collects warnings for keys with no usable setter.
 * testSetPropertiesForObject swaps the logger held by Logger through the static Logger.setLogger
 * call.
 */
package com.gu.utils.general;

import com.gu.utils.genericlogger.Logger;
import com.gu.utils.genericlogger.SystemOutLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class ConfigTest extends TestCase {

    /**
     * Each key feeds one conversion: name keeps its inner space, count fits an int, and big
     * (12345678901) is above the int maximum of 2147483647, so it needs a long. letter has two
     * characters, so the single-char getter must choose one of them. tags and ports are
     * comma-separated lists.
     */
    private static final String TEXT = "name=server one\ncount=12\nbig=12345678901\nenabled=TRUE\n"
        + "letter=xy\ntags=a,b,c\nports=80,443\n";

    /** A bean that setPropertiesForObject fills. */
    public static class Bean {
        String name;
        int count;
        boolean enabled;
        String[] tags;
        /**
         * The test looks for setters named set plus the capitalised key, and reads the stored
         * fields back directly.
         */
        public void setName(String name) { this.name = name; }
        public void setCount(int count) { this.count = count; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public void setTags(String[] tags) { this.tags = tags; }
        /**
         * This setter fails the test if it is ever invoked, so the ports value must be reported
         * with a warning rather than passed here.
         */
        public void setPorts(java.util.Date unsupported) { fail("not a supported setter type"); }
    }

    public void testReadsFileAndStream() throws Exception {
        File file = File.createTempFile("config", ".properties");
        file.deleteOnExit();
        // The writer is closed before Config opens the file, so the text is flushed to disk first.
        FileWriter writer = new FileWriter(file);
        writer.write(TEXT);
        writer.close();

        Config fromFile = new Config(file.getAbsolutePath());
        Config fromStream = new Config(new ByteArrayInputStream(TEXT.getBytes()));
        assertEquals("server one", fromFile.getProperty("name"));
        // Comparing whole property sets shows that both constructors parse the text identically,
        // not just on one key.
        assertEquals(fromFile.getProperties(), fromStream.getProperties());
    }

    public void testTypedGetters() throws Exception {
        Config config = new Config(new ByteArrayInputStream(TEXT.getBytes()));
        assertEquals(new Integer(12), config.getPropertyAsInteger("count"));
        assertEquals(12, config.getPropertyAsIntegerPrimitive("count"));
        assertEquals(new Long(12345678901L), config.getPropertyAsLong("big"));
        // The stored value is upper-case TRUE, so this checks that the parse ignores case.
        assertTrue(config.getPropertyAsBooleanPrimitive("enabled"));
        // A missing key gives false from the primitive boolean getter but null from the boxed
        // Integer getter.
        assertFalse(config.getPropertyAsBooleanPrimitive("absent"));
        assertNull(config.getPropertyAsInteger("absent"));
        // letter is "xy": the char getter yields its first character, while the char-array getter
        // returns both characters.
        assertEquals('x', config.getPropertyAsChar("letter"));
        assertTrue(Arrays.equals("xy".toCharArray(), config.getPropertyAsCharArray("letter")));
        assertTrue(Arrays.equals(new String[] { "a", "b", "c" }, config.getPropertyAsStringArray("tags")));
        // "80,443" splits on the comma into two numbers, with the same result as int, Integer and
        // long arrays.
        assertTrue(Arrays.equals(new int[] { 80, 443 }, config.getPropertyAsIntArray("ports")));
        assertTrue(Arrays.equals(new Integer[] { new Integer(80), new Integer(443) }, config.getPropertyAsIntegerArray("ports")));
        assertTrue(Arrays.equals(new long[] { 80, 443 }, config.getPropertyAsLongArray("ports")));
        // The leading space is dropped and the first letter capitalised, so " port" becomes
        // "setPort".
        assertEquals("setPort", Config.makeSetPropertyName(" port"));
    }

    public void testMissingFile() {
        try {
            new Config("/no/such/config.properties");
            fail();
        } catch (InvalidConfigException e) {
            // Using > 0 rather than >= 0 requires the path to appear after some leading message
            // text.
            assertTrue(e.getMessage().indexOf("/no/such/config.properties") > 0);
        }
    }

    public void testSetPropertiesForObject() throws Exception {
        final List warnings = new ArrayList();
        // The anonymous logger records warnings in the list instead of printing them.
        Logger.setLogger(new SystemOutLoggerImpl() {
            public void warning(String message) {
                warnings.add(message);
            }
        });
        // Bean has no setter for unknown=1, which produces the setUnknown warning checked below.
        Config config = new Config(new ByteArrayInputStream((TEXT + "unknown=1\n").getBytes()));
        Bean bean = new Bean();
        config.setPropertiesForObject(bean);

        assertEquals("server one", bean.name);
        assertEquals(12, bean.count);
        assertTrue(bean.enabled);
        assertTrue(Arrays.equals(new String[] { "a", "b", "c" }, bean.tags));
        // The exact text joins the message and the setter name with a colon and no space.
        assertTrue(warnings.toString(), warnings.contains("Could not automatically set property:setUnknown"));
        // The ports warning carries more text, so only its prefix is matched; the |= keeps the
        // flag true once any warning matches.
        boolean portsWarned = false;
        for (int i = 0; i < warnings.size(); i++) {
            portsWarned |= ((String) warnings.get(i)).startsWith("Could not automatically set property ports");
        }
        assertTrue(warnings.toString(), portsWarned);
    }
}
