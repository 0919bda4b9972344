/*
 * Tests Storage against real libGDX preferences under a headless application. One application
 * serves all tests, and each test starts with the StorageTest preferences emptied, so Storage sees
 * a first use. The tests check the defaults that Storage returns and writes, the fallback for a
 * stored size that is not in Webbels.sizes, and that resetStats clears the statistics of every
 * size while keeping the chosen size.
 */
package net.milerel.webbels.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Storage on the preferences of a headless application, in a folder of the test's own. */
public class StorageTest {
    static HeadlessApplication headless;
    Preferences prefs;

    @BeforeClass
    public static void startHeadless() {
        // Loading natives is turned off, so the headless backend starts without native libraries;
        // these tests use only preferences.
        GdxNativesLoader.disableNativesLoading = true;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = ".webbels-storage-test";
        // An empty ApplicationAdapter is enough, because building the application sets Gdx.app,
        // which clearPreferences uses to open the preferences.
        headless = new HeadlessApplication(new ApplicationAdapter() {}, config);
    }

    @AfterClass
    public static void stopHeadless() {
        // Shuts down the headless application once all tests in the class have run.
        headless.exit();
    }

    @Before
    public void clearPreferences() {
        prefs = Gdx.app.getPreferences("StorageTest");
        // Clearing and flushing before each test drops whatever an earlier test wrote, so each
        // test starts from an empty store.
        prefs.clear();
        prefs.flush();
    }

    @Test
    public void defaultsAreWrittenOnFirstUse() {
        Storage storage = new Storage("StorageTest");
        assertEquals(Webbels.sizes[0], storage.getSize());
        assertTrue(storage.getAnimation());
        assertFalse(storage.getSquares());
        assertFalse(storage.getFinish());
        assertEquals(400, storage.getScreenWidth());
        assertEquals(640, storage.getScreenHeight());
        assertEquals(0, storage.getHighScore(10));
        // The defaults are not only returned but stored, so their keys exist afterwards, including
        // the per-size key gamesPlayed10.
        assertTrue(prefs.contains("size"));
        assertTrue(prefs.contains("gamesPlayed10"));
    }

    @Test
    public void storedSizeNotInSizesFallsBackToTheFirst() {
        prefs.putInteger("size", 11);
        prefs.flush();
        Storage storage = new Storage("StorageTest");
        assertEquals(Webbels.sizes[0], storage.getSize());
        // Storage also writes the corrected value back over the stored 11.
        assertEquals(Webbels.sizes[0], prefs.getInteger("size"));
    }

    @Test
    public void resetStatsZeroesEverySize() {
        Storage storage = new Storage("StorageTest");
        for (int s : Webbels.sizes) {
            storage.setHighScore(s, 50);
            storage.setGamesPlayed(s, 2);
            storage.setTotalScore(s, 70);
        }
        storage.setSize(8);
        storage.resetStats();
        for (int s : Webbels.sizes) {
            assertEquals(0, storage.getHighScore(s));
            assertEquals(0, storage.getGamesPlayed(s));
            assertEquals(0, storage.getTotalScore(s));
        }
        assertEquals(8, storage.getSize());
    }
}
