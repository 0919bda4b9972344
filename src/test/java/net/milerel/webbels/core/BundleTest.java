/*
 * Checks that the German resource bundle has every key of the default bundle, reading both from
 * the classpath and comparing their key sets.
 */
package net.milerel.webbels.core;

import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

public class BundleTest {
    static Properties load(String name) throws Exception {
        Properties p = new Properties();
        // The stream is read through a UTF-8 reader, because Properties.load on a raw stream takes
        // bytes as ISO-8859-1.
        try (Reader r = new InputStreamReader(BundleTest.class.getResourceAsStream("/i18n/" + name),
                StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    @Test
    public void germanHasEveryKey() throws Exception {
        TreeSet<String> missing = new TreeSet<String>(load("bundle.properties").stringPropertyNames());
        // A TreeSet keeps the leftover keys sorted for the failure message.
        missing.removeAll(load("bundle_de.properties").stringPropertyNames());
        assertTrue("missing in German: " + missing, missing.isEmpty());
    }
}
