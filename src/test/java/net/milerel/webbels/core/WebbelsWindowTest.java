/*
 * Drives the complete game in a real LWJGL window. start opens the window once for all tests, with
 * its own preferences folder, and waits until the first screen is set. The tests run in name
 * order, so each one builds on the state the earlier ones left. Every access to the game is posted
 * to the render thread through onRender. Input is made by sending touchDown and touchUp to a stage
 * at the screen point of an actor or board cell. The tests check the score line after moves and
 * undos, the game-over dialog and statistics, settings, the statistics reset dialog and the about
 * screen.
 */
package net.milerel.webbels.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.ScreenUtils;

import net.milerel.webbels.desktop.PlatformDesktop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the player does in the running game in a window, as DesktopLauncher starts it. The
 * desktop natives of libGDX 1.7.2 exist for x86 only, so elsewhere these tests are skipped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebbelsWindowTest {
    /**
     * The path is relative and is read as a Local file type, so the preferences of the test live
     * in a folder of their own.
     */
    static final String PREFS = "target/window-test-prefs/";
    static Webbels app;
    static LwjglApplication window;

    @BeforeClass
    public static void start() throws Exception {
        // Assume turns an unsupported architecture into skipped tests, not failures.
        Assume.assumeTrue("desktop natives exist for x86 only",
                Arrays.asList("amd64", "x86_64", "x86", "i386").contains(System.getProperty("os.arch")));
        // Removing the stored Webbels file from an earlier run makes the game start from its
        // defaults; delete returns false when there is no such file.
        new File(PREFS, "Webbels").delete();
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.width = 480;
        config.height = 720;
        // With forceExit false, window.exit does not end the JVM, so JUnit can finish and report.
        config.forceExit = false;
        config.preferencesDirectory = PREFS;
        config.preferencesFileType = FileType.Local;
        app = new Webbels(new PlatformDesktop());
        // The LwjglApplication runs the game on its own thread. This thread only waits, polling
        // every 50 ms for up to 30 s, until currentScreen is set.
        window = new LwjglApplication(app, config);
        long end = System.currentTimeMillis() + 30000;
        while (app.currentScreen == null && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    @AfterClass
    public static void stop() {
        if (window != null) window.exit();
    }

    @After
    public void leaveEndMode() {
        // TEST_ENDGAME is a static flag that newGame sets, so it is cleared after each test to
        // keep it out of later games.
        WebbelsGame.TEST_ENDGAME = false;
    }

    //---------------------------------------------------------------------------------------------
    // HARNESS: everything that touches the game runs on the render thread.

    static <T> T onRender(Callable<T> c) throws Exception {
        // result[0] carries the return value and result[1] any throwable, because the lambda
        // cannot assign locals. The latch makes these writes visible here after await.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                result[0] = c.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        // The render thread gets 20 s to run the task, so a stall fails the test instead of
        // hanging it.
        assertTrue("the render thread did not answer", done.await(20, TimeUnit.SECONDS));
        // Errors, including failed assertions inside the callable, are rethrown as they are, so
        // the failure shows in the calling test.
        if (result[1] instanceof Error) throw (Error) result[1];
        if (result[1] != null) throw (Exception) result[1];
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static void onRender(Runnable r) throws Exception {
        // The Runnable is wrapped as a Callable that returns null, so it goes through the same
        // latch and error path.
        onRender(() -> { r.run(); return null; });
    }

    /** Polls until the condition holds, each poll after a frame has been drawn. */
    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        // The 30 s deadline is checked only after a failed poll, and the loop waits 20 ms between
        // polls.
        long end = System.currentTimeMillis() + 30000;
        while (!onRender(c)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static String scoreLine() {
        // The score line is the first label whose text starts with the translated word for Score.
        return label(app.gameScreen.getStage().getRoot(), app.i18n("Score")).getText().toString();
    }

    /** The score and the moves of the score line, once no move is animating any more. */
    static int[] scoreAndMoves() throws Exception {
        // Continuous rendering stays on while a move animates, so waiting for it to be off waits
        // for the board to settle.
        waitFor("the end of the animation", () -> !Gdx.graphics.isContinuousRendering());
        // The first line reads "Score N  Moves M", so splitting on runs of spaces puts the score
        // at index 1 and the moves at index 3. For example, "Score 4  Moves 1" gives {4, 1}.
        String[] words = onRender(() -> scoreLine()).split("\n")[0].split(" +");
        return new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[3])};
    }

    static <T extends Actor> List<T> find(Group g, Class<T> type, List<T> found) {
        // This is a depth-first walk of the actor tree. A matching Group is added and also
        // searched, so nested matches are found as well.
        for (Actor a : g.getChildren()) {
            if (type.isInstance(a)) found.add(type.cast(a));
            if (a instanceof Group) find((Group) a, type, found);
        }
        return found;
    }

    static Label label(Group g, String start) {
        for (Label l : find(g, Label.class, new ArrayList<Label>()))
            if (l.getText().toString().startsWith(start)) return l;
        return null;
    }

    static TextButton button(Group g, String text) {
        for (TextButton b : find(g, TextButton.class, new ArrayList<TextButton>()))
            if (b.getText().toString().equals(text)) return b;
        return null;
    }

    /** The image button that shows images/icons/NAME_black_48dp.png. */
    static ImageButton icon(Group g, String name) {
        for (ImageButton b : find(g, ImageButton.class, new ArrayList<ImageButton>())) {
            // Each image button is taken to show a TextureRegionDrawable backed by a file texture,
            // and it is matched by that file's name. Any other kind of button makes the casts
            // throw.
            TextureRegionDrawable d = (TextureRegionDrawable) b.getImage().getDrawable();
            FileTextureData data = (FileTextureData) d.getRegion().getTexture().getTextureData();
            if (data.getFileHandle().name().equals(name + "_black_48dp.png")) return b;
        }
        return null;
    }

    static Group screen() {
        return app.currentScreen.getStage().getRoot();
    }

    static <T extends Actor> T dialog(Class<T> type) throws Exception {
        // The search runs on the render thread and looks only at the current screen; the first
        // match is returned, or null.
        List<T> shown = onRender(() -> find(screen(), type, new ArrayList<T>()));
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** A mouse press and release at a point of the stage, as the window hands them on. */
    static void touch(Stage stage, Vector2 p) {
        // The stage point is turned into window coordinates and passed to the stage, so the press
        // goes through hit testing and listeners as a real click does, with pointer 0 and the left
        // button.
        Vector2 s = stage.stageToScreenCoordinates(new Vector2(p));
        stage.touchDown((int) s.x, (int) s.y, 0, Buttons.LEFT);
        stage.touchUp((int) s.x, (int) s.y, 0, Buttons.LEFT);
    }

    static void click(Actor a) throws Exception {
        assertNotNull(a);
        // The actor is asserted first because the lookups return null when nothing matches. The
        // click lands at the centre of the actor.
        onRender(() -> touch(a.getStage(), a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2))));
    }

    /** Cell (x, y) of a board of the given size: the board is V_WIDTH wide from ftoy(0.27) up. */
    static Vector2 cell(int size, float x, float y) {
        // d is the width of one cell, so for size 6 cell (5,0) lies at x = 5.5 d and y =
        // ftoy(0.27) + 0.5 d. Fractional or negative x and y reach points away from a cell's
        // centre.
        float d = Webbels.ftox(1) / size;
        return new Vector2((x + 0.5f) * d, Webbels.ftoy(0.27) + (y + 0.5f) * d);
    }

    static void touchCell(int size, int x, int y) throws Exception {
        onRender(() -> touch(app.gameScreen.getStage(), cell(size, x, y)));
    }

    /** Draws a frame and tells whether the pixel at a stage point is not black. */
    static boolean painted(Vector2 p) throws Exception {
        return onRender(() -> {
            // A frame is rendered first so that the framebuffer holds the current board. The stage
            // point is then projected through the viewport to window pixels, and one pixel is read
            // back.
            app.render();
            Vector3 w = app.viewport.project(new Vector3(p.x, p.y, 0));
            Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(Math.round(w.x), Math.round(w.y), 1, 1);
            int rgba = pixmap.getPixel(0, 0);
            pixmap.dispose();
            // The mask drops the alpha byte of the RGBA8888 value, so only red, green and blue
            // decide whether the pixel is black.
            return (rgba & 0xffffff00) != 0;
        });
    }

    /**
     * A new game of size 6. In end mode its board is one ball a column, the two right ones of one
     * colour, and the search finds no move that finishes it. A game-over dialog that an earlier
     * test left open is closed first, as the player closes it.
     */
    static void newGame(boolean endMode) throws Exception {
        InfoDialog over = dialog(InfoDialog.class);
        if (over != null) click(icon(over, "ic_check"));
        onRender(() -> {
            // The end-mode flag is set before newGameSize deals the board. The stored size is set
            // together with the game's size, so the two agree.
            WebbelsGame.TEST_ENDGAME = endMode;
            app.storage.setSize(6);
            app.gameScreen.newGameSize(6);
            app.mySetScreen(app.gameScreen);
        });
        // A fresh game shows a score of 0 after 0 moves.
        assertArrayEquals(new int[] {0, 0}, scoreAndMoves());
    }

    /** One step of the demo: a random move, or the check of the game-over dialog. */
    static void demoStep() throws Exception {
        // act is called directly on the render thread, so each call is one step.
        onRender(() -> app.gameScreen.act());
    }

    //---------------------------------------------------------------------------------------------
    // TESTS

    @Test
    public void test1Start() throws Exception {
        // The window opens on the game screen, and the line of a new game has two spaces before
        // Moves.
        assertSame(app.gameScreen, app.currentScreen);
        scoreAndMoves();
        assertEquals(app.i18n("Score") + " 0  " + app.i18n("Moves") + " 0", onRender(() -> scoreLine()).split("\n")[0]);
    }

    @Test
    public void test2Move() throws Exception {
        newGame(true);
        // On the end-mode board, cell (0,0) holds a lone ball, so touching it changes nothing.
        // Cell (5,0) is one of the right pair, whose removal scores 4 in one move.
        touchCell(6, 0, 0);
        assertArrayEquals("a lone ball", new int[] {0, 0}, scoreAndMoves());
        touchCell(6, 5, 0);
        assertArrayEquals("the pair", new int[] {4, 1}, scoreAndMoves());
    }

    @Test
    public void test3Undo() throws Exception {
        newGame(false);
        int[] score = new int[4];
        for (int i = 1; i <= 3; i++) {
            demoStep();
            int[] sm = scoreAndMoves();
            // Each demo step is one move, so the move counter matches i, and score[i] records the
            // score after it.
            assertEquals(i, sm[1]);
            score[i] = sm[0];
        }
        ImageButton undo = icon(app.gameScreen.getStage().getRoot(), "ic_undo");
        click(undo);
        // Each undo goes back one move in both score and move count. The third click in a row is
        // refused, and the line stays at move 1.
        assertArrayEquals(new int[] {score[2], 2}, scoreAndMoves());
        click(undo);
        assertArrayEquals(new int[] {score[1], 1}, scoreAndMoves());
        click(undo);
        assertArrayEquals("no more than undoMax in a row", new int[] {score[1], 1}, scoreAndMoves());
        demoStep();
        // A new move raises the count to 2 and earns back one undo, which the next click uses.
        assertEquals(2, scoreAndMoves()[1]);
        click(undo);
        assertArrayEquals("a move pays one back", new int[] {score[1], 1}, scoreAndMoves());
    }

    @Test
    public void test4GameOver() throws Exception {
        Storage storage = app.storage;
        // Animation is switched off here and switched back on in finally, so later tests see it on
        // as before.
        onRender(() -> storage.setAnimation(false));
        try {
            newGame(true);
            // The statistics for size 6 are read before the game ends, so they can be compared
            // afterwards.
            int games = storage.getGamesPlayed(6), best = storage.getHighScore(6), total = storage.getTotalScore(6);
            // Demo steps run until the game-over dialog appears, with at most 1000 steps.
            for (int i = 0; i < 1000 && dialog(InfoDialog.class) == null; i++) demoStep();
            InfoDialog over = dialog(InfoDialog.class);
            assertNotNull("the game-over dialog", over);
            int score = scoreAndMoves()[0];
            // The dialog is found by its label, which starts with the formatted game-over text for
            // this score.
            Label text = label(over, app.i18n("@@@_FORMAT_GAME_OVER", "" + score));
            assertNotNull("the score in the dialog", text);
            // The new-high-score text appears only when the score beats the old best.
            assertEquals(score > best, text.getText().toString().contains(app.i18n("@@@_NEW_HIGHSCORE")));

            // Ending the game adds one game played, keeps the larger of the old best and this
            // score, and adds the score to the total.
            assertEquals(games + 1, storage.getGamesPlayed(6));
            assertEquals(Math.max(best, score), storage.getHighScore(6));
            assertEquals(total + score, storage.getTotalScore(6));
            assertEquals("" + (games + 1), app.statsScreen.totalGamesPlayed[0].getText().toString());
            assertEquals("" + Math.max(best, score), app.statsScreen.bestScore[0].getText().toString());
            // The average is the total over the games, with one decimal in the default locale; for
            // example, a total of 150 over 3 games plus a score of 30 gives 180 / 4 = 45.0.
            assertEquals(String.format(Locale.getDefault(), "%.1f", (total + score) / (games + 1.0)),
                    app.statsScreen.averageScore[0].getText().toString());

            // Confirming the dialog starts a new game and removes the dialog.
            click(icon(over, "ic_check"));
            assertArrayEquals("a new game", new int[] {0, 0}, scoreAndMoves());
            assertEquals(null, dialog(InfoDialog.class));
        } finally {
            onRender(() -> storage.setAnimation(true));
        }
    }

    @Test
    public void test5Settings() throws Exception {
        newGame(true);
        Group game = app.gameScreen.getStage().getRoot();
        click(icon(game, "ic_settings"));
        assertSame(app.settingsScreen, app.currentScreen);
        Group settings = screen();
        ImageButton back = icon(settings, "ic_arrow_back");

        TextButton animation = button(settings, app.i18n("Animation"));
        // Each click toggles the stored animation setting, so two clicks restore it.
        click(animation);
        assertFalse(app.storage.getAnimation());
        click(animation);
        assertTrue(app.storage.getAnimation());

        // Cell (0, 0) holds a ball; near its corner lies a point inside its square, outside its circle.
        TextButton squares = button(settings, app.i18n("Squares"));
        click(squares);
        assertTrue(app.storage.getSquares());
        // The test goes back to the game screen before reading pixels, so the frame that painted
        // renders shows the board.
        click(back);
        assertTrue("square", painted(cell(6, -0.35f, -0.35f)));
        click(icon(game, "ic_settings"));
        click(squares);
        assertFalse(app.storage.getSquares());
        click(back);
        assertFalse("circle", painted(cell(6, -0.35f, -0.35f)));
        assertTrue("circle", painted(cell(6, 0, 0)));

        click(icon(game, "ic_settings"));
        // Size buttons are labelled with the number alone.
        click(button(settings, "8"));
        assertEquals(8, app.storage.getSize());
        click(back);
        assertSame(app.gameScreen, app.currentScreen);
        // On the end-mode board of 8, cell 5 holds a lone ball and cells 6 and 7 the pair; on a
        // board of 6 the first touch would hit the pair.
        touchCell(8, 5, 0);
        assertArrayEquals(new int[] {0, 0}, scoreAndMoves());
        touchCell(8, 6, 0);
        assertArrayEquals(new int[] {4, 1}, scoreAndMoves());

        click(icon(game, "ic_settings"));
        click(button(settings, app.i18n("Demo")));
        assertSame(app.gameScreen, app.currentScreen);
        // Demo mode adds a second line below the score. Waiting for Moves 1 as well makes sure the
        // demo has played a move.
        String stopDemo = "\n" + app.i18n("@@@_TOUCH_TO_STOP_DEMO");
        waitFor("the demo's move", () -> scoreLine().contains(stopDemo) && scoreLine().contains(app.i18n("Moves") + " 1"));
        // A touch on the board stops the demo, and the score line is then back at 0 and 0.
        touchCell(8, 0, 0);
        waitFor("the demo to stop", () -> !scoreLine().contains(stopDemo));
        assertArrayEquals(new int[] {0, 0}, scoreAndMoves());
    }

    @Test
    public void test6StatisticsReset() throws Exception {
        newGame(false);
        Storage storage = app.storage;
        // Statistics are written straight into storage, and updateStats(null) makes the statistics
        // screen show them.
        onRender(() -> {
            storage.setGamesPlayed(6, 3);
            storage.setHighScore(6, 90);
            storage.setTotalScore(6, 150);
            app.statsScreen.updateStats(null);
        });
        click(icon(app.gameScreen.getStage().getRoot(), "ic_assessment"));
        assertSame(app.statsScreen, app.currentScreen);
        TextButton reset = button(screen(), app.i18n("Reset"));

        // Counting managed textures before the dialog opens and after it closes catches any
        // texture the dialog leaves behind.
        int textures = onRender(() -> Texture.getNumManagedTextures());
        click(reset);
        // Closing with the cross cancels: nothing is reset, and the screen still shows 90.
        click(icon(dialog(TwoInfoDialog.class), "ic_close"));
        assertEquals(null, dialog(TwoInfoDialog.class));
        assertEquals("the dialog's textures are released", textures, (int) onRender(() -> Texture.getNumManagedTextures()));
        assertEquals(3, storage.getGamesPlayed(6));
        assertEquals("90", app.statsScreen.bestScore[0].getText().toString());

        click(reset);
        // Confirming with the check zeroes the statistics of size 6. The screen then shows 0, and
        // 0.0 as the average in the default locale's format.
        click(icon(dialog(TwoInfoDialog.class), "ic_check"));
        assertEquals(null, dialog(TwoInfoDialog.class));
        assertEquals(0, storage.getGamesPlayed(6));
        assertEquals(0, storage.getHighScore(6));
        assertEquals(0, storage.getTotalScore(6));
        assertEquals("0", app.statsScreen.totalGamesPlayed[0].getText().toString());
        assertEquals("0", app.statsScreen.bestScore[0].getText().toString());
        assertEquals(String.format(Locale.getDefault(), "%.1f", 0.0), app.statsScreen.averageScore[0].getText().toString());
    }

    @Test
    public void test7About() throws Exception {
        newGame(false);
        click(icon(app.gameScreen.getStage().getRoot(), "ic_info"));
        assertSame(app.aboutScreen, app.currentScreen);
        // The about label is found by the start of its translated text and checked for its ending.
        assertTrue(label(screen(), app.i18n("@@@_ABOUT_WEBBELS")).getText().toString().endsWith(" 2.5.30"));
        click(icon(screen(), "ic_arrow_back"));
        assertSame(app.gameScreen, app.currentScreen);
    }
}
