/*
 * Tests the rules of WebbelsGame on small boards. The helper game builds a 4-by-4 game from a text
 * picture through setStart, with a fixed seed. The helper move plays a move the way GameScreen
 * does, paying one undo back after each legal move. The tests cover the first fill, removing and
 * scoring a group, falling balls and closing columns, State equality, refused moves, the undo
 * limit, the replay of an undone new column, the finished check and the iddfs search.
 */
package net.milerel.webbels.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

/** The rules of play, through WebbelsGame as GameScreen drives it. */
public class WebbelsGameTest {

    /**
     * Rows from the top, '-' empty. The 1s at (1,0) and (2,0) are a group; once they are gone the
     * 2s fall into a group at (1,0) and (2,0), whose removal empties a column.
     */
    static final String FALL_AND_CLOSE =
            "----" +
            "-3-2" +
            "1223" +
            "3113";

    static WebbelsGame game(String board) {
        // A fixed seed makes each run draw the same new columns.
        WebbelsGame g = new WebbelsGame(4, 4, 1, Webbels.undoMax, new Random(7));
        g.setStart(board);
        return g;
    }

    static byte[] column(WebbelsGame g, int x) {
        // Index 0 of a column is the bottom cell, which is how the arrays below read: the bottom
        // row of the picture is y = 0.
        return g.getCurrentState().getColumn(x);
    }

    /** A move as GameScreen makes it: the move, then the undo count paid back. */
    static boolean move(WebbelsGame g, int x, int y) {
        boolean legal = g.makeMove(x, y);
        if (legal) g.updateUndoAfterMove();
        return legal;
    }

    @Test
    public void fillMoveFillsEveryColumn() {
        WebbelsGame g = new WebbelsGame(6, 3, 1, Webbels.undoMax, new Random(1));
        g.makeFirstMove();
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 6; y++)
                assertNotEquals(WebbelsGame.EMPTY, g.getCell(x, y));
        assertEquals(0, g.getCurrentScore());
    }

    @Test
    public void groupIsRemovedScoredAndBallsFallAndColumnsCloseUp() {
        WebbelsGame g = game(FALL_AND_CLOSE);
        assertTrue(move(g, 1, 0));
        // A group of two scores 4, and the four 3s in the search test score 16, which fits n
        // squared for n balls.
        assertEquals(4, g.getCurrentScore());
        // The balls above the group fell down.
        assertArrayEquals(new byte[] {2, 3, 0, 0}, column(g, 1));
        assertArrayEquals(new byte[] {2, 0, 0, 0}, column(g, 2));
        // newColNum stays 0 while no column has been emptied, and it is 1 after the second move
        // below.
        assertEquals(0, g.getCurrentState().newColNum);

        assertTrue(move(g, 2, 0));
        // The 2s that fell form a new pair at (1,0) and (2,0), which adds another 4 for a total of
        // 8.
        assertEquals(8, g.getCurrentScore());
        // Column 2 was emptied: columns 0 and 1 moved right and column 0 was refilled.
        assertArrayEquals(new byte[] {3, 3, 2, 0}, column(g, 3));
        assertArrayEquals(new byte[] {3, 0, 0, 0}, column(g, 2));
        assertArrayEquals(new byte[] {3, 1, 0, 0}, column(g, 1));
        assertNotEquals(WebbelsGame.EMPTY, g.getCell(0, 0));
        assertEquals(1, g.getCurrentState().newColNum);
    }

    @Test
    public void equalStatesMatchAsObjects() {
        WebbelsGame g = game(FALL_AND_CLOSE);
        // The clone is a separate object, so a successful contains shows that State equality and
        // hashing go by content, not identity.
        State before = g.getCurrentState().clone();
        HashSet<Object> seen = new HashSet<Object>();
        seen.add(before);
        assertTrue(seen.contains(g.getCurrentState()));
        assertTrue(move(g, 1, 0));
        assertFalse(seen.contains(g.getCurrentState()));
    }

    @Test
    public void moveOnSingleBallOrEmptyCellIsRefused() {
        WebbelsGame g = game(FALL_AND_CLOSE);
        // The board is copied so that it can be compared with the board after the refused moves.
        byte[] before = g.getCurrentState().board.clone();
        assertFalse(move(g, 0, 0));
        assertFalse(move(g, 0, 3));
        assertArrayEquals(before, g.getCurrentState().board);
        // Refused moves add nothing to the history, which stays at the length setStart left it;
        // the score stays at 0.
        assertEquals(2, g.getHistLength());
        assertEquals(0, g.getCurrentScore());
    }

    @Test
    public void undoIsLimitedAndPaidBackByMoves() {
        WebbelsGame g = new WebbelsGame(10, 5, 3, Webbels.undoMax, new Random(3));
        g.makeFirstMove();
        g.checkedUndo();
        assertEquals("the filled first board is never undone", 2, g.getHistLength());

        Random moveRng = new Random(5);
        int[] scores = new int[4];
        // scores[i] holds the score after move i, so the undos can be checked against it; index 0
        // is unused.
        for (int i = 1; i <= 3; i++) {
            int c = g.getRandomMove(moveRng, true);
            assertTrue(move(g, Point.decodeX(c, 10), Point.decodeY(c, 10)));
            scores[i] = g.getCurrentScore();
        }
        g.checkedUndo();
        g.checkedUndo();
        // Two undos go back from move 3 to move 1, after which canUndo reports that no more are
        // allowed.
        assertEquals(scores[1], g.getCurrentScore());
        assertFalse(g.canUndo());
        g.checkedUndo();
        // The third undo changes nothing: the history stays at 3, which is the two entries after
        // the fill plus move 1.
        assertEquals(3, g.getHistLength());

        int c = g.getRandomMove(moveRng, true);
        assertTrue(move(g, Point.decodeX(c, 10), Point.decodeY(c, 10)));
        assertTrue("a move pays one undo back", g.canUndo());
    }

    @Test
    public void undoneNewColumnComesBackOnTheNextMove() {
        WebbelsGame g = game(FALL_AND_CLOSE);
        move(g, 1, 0);
        move(g, 2, 0);
        // The column drawn when column 2 emptied is saved, and replaying the same move after the
        // undo must bring back that column, not a new random one.
        byte[] newColumn = column(g, 0);
        g.checkedUndo();
        assertEquals(4, g.getCurrentScore());
        move(g, 2, 0);
        assertArrayEquals(newColumn, column(g, 0));
    }

    @Test
    public void isFinishedLooksAtBothNeighbours() {
        // A bottom row of 1212 with nothing above has no equal neighbours, so the game is
        // finished. A pair side by side or stacked keeps the game going, and so does a board that
        // has not been filled yet.
        assertTrue(game("------------1212").isFinished());
        assertFalse("horizontal pair", game("------------1123").isFinished());
        assertFalse("vertical pair", game("--------1---1212").isFinished());
        assertFalse("not filled yet", new WebbelsGame(4, 4, 1, Webbels.undoMax, new Random()).isFinished());
    }

    @Test
    public void searchFindsTheBestFinishingMove() {
        // Removing the 4s first joins all four 3s (4 + 16 points); removing the two right 3s
        // first gives only 4 + 4 + 4.
        WebbelsGame g = game(
                "-3--" +
                "-4--" +
                "3433" +
                "1212");
        // iddfs returns the best total score it found, 4 + 16 = 20 here.
        assertEquals(20, g.iddfs(false));
        // bestX and bestY give the first move of that line: (1,1) is the lower of the two 4s.
        assertEquals(1, g.bestX);
        assertEquals(1, g.bestY);
        assertEquals(3, g.searchHeight);
    }

    @Test
    public void searchCannotFinishWhenAMoveEmptiesAColumn() {
        // With 1123 the only move clears two columns of one ball each, which brings in new
        // columns, so the search reports DFS_CANT_FINISH. With 1212 there is no move at all, and
        // the result is DFS_UNKNOWN.
        assertEquals(WebbelsGame.DFS_CANT_FINISH, game("------------1123").iddfs(false));
        assertEquals(WebbelsGame.DFS_UNKNOWN, game("------------1212").iddfs(false));
    }
}
