/*
 * Implements a same-color block removal puzzle on a square board whose columns fall toward y=0 and
 * shift toward higher x, with emptied columns refilled from queued or random columns. Every move
 * appends a cloned State to stateHist, and undo drops the last one, so play always starts with
 * newGame followed by makeFirstMove. getBlock's flood fill backs movePossible and makeMove, and
 * undo returns a state's refill columns to newColStack so a replay receives them again. iddfs
 * repeatedly runs the depth-limited dfs, which makes and undoes moves on the same history and
 * caches results per board in hashTable.
 */
package net.milerel.webbels.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;

/**
 * Core Webbels Game without GUI.
 * Uses a stack to undo moves.
 */
public class WebbelsGame {
    
    /**
     * When set, the fill move takes single-ball columns from a prepared stack, and rndColumn
     * always yields three balls.
     */
    public static boolean TEST_ENDGAME = false;
    
    // Empty cells are 0, the colors are numbered 1..numColors.
    public static final int EMPTY = 0;  
    /**
     * The search codes are negative, so any result of zero or more is a score.
     */
    public static final int DFS_CANT_FINISH = -1;
    public static final int DFS_UNKNOWN = -2;
    public static final int DFS_TIMEOUT = -3;
    /**
     * Sentinel passed as both coordinates of makeMove to request the initial fill of an empty
     * board.
     */
    private static final int FILL_MOVE = -2;
    /**
     * All scratch arrays below are sized for this maximum, so size must not exceed it.
     */
    private static final int MAX_SIZE = 10; // maximum board size
    
    /**
     * Worklist of encoded cells for getBlock's iterative search.
     */
    private int[] blockStack = new int[MAX_SIZE*MAX_SIZE];
    /**
     * Holds the encoded cells of the last block found; only the first entries, up to getBlock's
     * return value, are valid.
     */
    public int[] block = new int[MAX_SIZE*MAX_SIZE];
    /**
     * Cells are marked with the current blockGC stamp instead of true, so each getBlock call
     * avoids clearing the array.
     */
    private short[] blockVisited = new short[MAX_SIZE*MAX_SIZE];
    private short blockGC = 1;
    /**
     * Stays below the short limit of 32767, so a stamp never wraps to a stale value.
     */
    private final int blockGCMax = 30000;

    private int size; // Number of rows/columns
    private int numColors;
    private int minBalls;
    private int maxUndo;
    private Random rng;
    public int bestX, bestY; // filled in by iddfs
    public int searchHeight; // height of last search
    public int searchResult; // result of last search
    private int numNodes; // Number of nodes visited for last iddfs search
    private long maxTime; // time when search should stop

    /**
     * Entry 0 is the empty board and entry 1 the filled start, and the last entry is the current
     * position.
     */
    private ArrayDeque<State> stateHist;
    private Stack<byte[]> newColStack; // columns to reuse before generating random ones
    /**
     * Raised by checkedUndo and lowered by updateUndoAfterMove, limiting undos against maxUndo.
     */
    private int undos; // current count of undos
    
    /**
     * Running totals of draws and found moves, used by getRandomMove's statistics output.
     */
    int countTotal;
    int countNum;

    //--------------------------------------------------------

    public WebbelsGame(int size, int numColors, int minBalls, int maxUndo, Random rng) {
        assert (size <= MAX_SIZE);
        this.size = size;
        this.numColors = numColors;
        this.minBalls = minBalls;
        this.maxUndo = maxUndo;
        this.rng = rng;
        // Leaves only the empty board in the history; a fill move must follow before any normal
        // move.
        newGame();
    }

    public void newGame() {
        searchResult = DFS_UNKNOWN;
        stateHist = new ArrayDeque<State>();
        State state = new State();
        state.size = size;
        state.board = new byte[size*size];
        stateHist.addLast(state);
        newColStack = new Stack<byte[]>();
    }

    /**
     * The string lists rows from top (y=size-1) to bottom, each left to right, with '-' for empty
     * and a digit 1..numColors per ball; the cells of the filled start state are overwritten in
     * place.
     */
    public void setStart(String s) {
        newGame();
        makeFirstMove();
        State st = getCurrentState();
        if (s.length() != size*size) {
            Misc.err("illegal length: "+s);
        }
        int k = 0;
        for (int y=size-1; y>=0; y--) {
            for (int x=0; x<size; x++) {
                char c = s.charAt(k++);
                if (c=='-') {
                    st.set(x, y, EMPTY);
                } else {
                    int v = (c-'0');
                    if (v < 1 || v > numColors) {
                       Misc.err("illegal cell: "+c);
                    }
                    st.set(x,y, v);
                }
            }
        }
    }

    //--------------------------------------------------------

    public int     getSize()      { return size; }
    public int     getNumColors() { return numColors; }
    public int     getCell(int x, int y) { return getCurrentState().get(x, y); }
    public Random  getRNG()       { return rng; }
    public Random  setRNG(Random rng)   { this.rng = rng; return rng; }
    
    /**
     * Undo may only drop states after the filled start, which is why history must hold more than
     * two entries.
     */
    public void    undo() { 
        assert(stateHist.size() > 2);
        State st = getCurrentState();
        // This state's refill columns are pushed back so the next move that empties columns pops
        // them instead of drawing random ones, replaying the same game.
        for(int i=0; i<st.newColNum; ++i) {
            newColStack.push(st.getColumn(i));
        }
        stateHist.removeLast(); 
    }

    /**
     * Only the queued refill columns are discarded; stateHist is left as it is.
     */
    public void    clearHistory() { 
        newColStack = new Stack<byte[]>();
    }
    public State getCurrentState() { return stateHist.getLast(); }
    public int getHistLength() { return stateHist.size(); }
    public int getCurrentScore() { return getCurrentState().score; }

    public int getRemovedColumnCount() {
        // Starts at -size because the fill move counts all size columns as new, and these are not
        // removed columns.
        int count = -size;
        for(State s : stateHist) {
            count += s.newColNum;
        }
        return count;
    }
    public int getGroupSizeTotal() {
        int count = 0;
        for(State s : stateHist) {
            count += s.groupSize;
        }
        return count;
    }

    // Check if a move is possible.
    // The parameter unique is set for the DFS search,
    // in order to ignore symmetric moves.
    public boolean movePossible(final int x, final int y, final boolean unique) {
        State st = getCurrentState();
        final int col = st.get(x,y);
        if (col==EMPTY) return false;
        // In unique mode a block is tried only from its first cell in bottom-row-first,
        // left-to-right order, so each block yields one move.
        if (unique) {
            if (x-1 >= 0 && st.get(x-1,y) == col) return false;
            if (y-1 >= 0 && st.get(x,y-1) == col) return false;
            if ((x+1 < size && st.get(x+1,y) == col)
                    || (y+1 < size && st.get(x,y+1) == col)) {
                // A same-colored right or upper neighbour gives a block of at least two, and
                // getBlock confirms no cell of it lies before (x, y).
                return getBlock(x, y, true) > 0;
            }
            return false;
        } else {
            if (x+1 < size   && st.get(x+1,y) == col) return true;
            if (x-1 >= 0     && st.get(x-1,y) == col) return true;
            if (y+1 < size   && st.get(x,y+1) == col) return true;
            if (y-1 >= 0     && st.get(x,y-1) == col) return true;
        }
        return false;
    }


    // TODO: do a faster makeMove for DFS (don't record orig locs).
    // x0=-2 for firstMove

    public boolean makeMove(final int x0, final int y0, final int[][] origLocsX, final int[][] origLocsY, final boolean unique) {
        // Returns false without touching history if the move is not allowed; otherwise it removes
        // the block, applies gravity, compacts columns, refills empty ones and adds the score.
        // origLocs, if given, receive for every cell the coordinates it came from.
        assert(stateHist.size() > 0);
        // Either both coordinates are FILL_MOVE or both are real cells.
        assert(x0 == y0 || (x0 >= 0 && y0 >= 0));  // make sure FILL_MOVE is passed correctly
        int x,y;
        if (x0 == FILL_MOVE) {
            assert(x0 == y0);
            assert(stateHist.size() == 1);
            assert(this.isEmpty());
        } else {
            assert(stateHist.size() > 1);
            if (!movePossible(x0, y0, unique)) return false;
        }
        State st = getCurrentState();
        // A clone of the current state is appended and all changes go to it; undo removes it
        // again.
        st = st.clone();
        stateHist.addLast(st);
        // Start as identity, then each cell movement below carries its origin along.
        if (origLocsX != null) {
            for(x=0; x<size; ++x) {
                for(y=0; y<size; ++y) {
                    origLocsX[x][y] = x;
                    origLocsY[x][y] = y;                    
                }
            }
        }
        int moveScore = 0;
        if (x0 != FILL_MOVE) {
            // Score is the block size squared, e.g. a block of 5 balls scores 25.
            int pn = getBlock(x0, y0, false);
            assert(pn > 1);
            moveScore = pn*pn;
            st.groupSize = pn;
            for(int i=0; i<pn; ++i) {
                int px = Point.decodeX(block[i], size);
                int py = Point.decodeY(block[i], size);
                st.set(px, py, EMPTY);
            }

            // move all columns down
            for(x=0; x<size; ++x) {
                // Gravity: lowY is the first empty cell in the column, and each later ball drops
                // to it, keeping order.
                int lowY = 0;
                while(lowY < size && st.get(x, lowY) != EMPTY) {
                    ++lowY;
                }
                if(lowY < size) {
                    for(y=lowY+1; y<size; ++y) {
                        if (st.get(x, y) != EMPTY) {
                            st.set(x, lowY, st.get(x, y));
                            st.set(x, y, EMPTY);
                            if (origLocsX != null) {
                                origLocsX[x][lowY] = origLocsX[x][y];
                                origLocsY[x][lowY] = origLocsY[x][y];                    
                            }
                            ++lowY;
                        }
                    }
                }
            }

            // After gravity a column is empty exactly when its bottom cell is, so empty columns
            // are filled by the nearest non-empty column to their left, packing columns toward
            // x=size-1.
            for(x=size-1; x>0; --x) {
                if (st.get(x, 0) != EMPTY) continue;
                int fromX = x-1;
                while(fromX >= 0) {
                    if (st.get(fromX, 0) == EMPTY) {
                        --fromX;
                        continue;
                    }
                    for(y=0; y<size; ++y) {
                        st.set(x, y, st.get(fromX, y));
                        st.set(fromX, y, EMPTY);
                        if (origLocsX != null) {
                            origLocsX[x][y] = origLocsX[fromX][y];
                            origLocsY[x][y] = origLocsY[fromX][y];                    
                        }
                    }
                    break;
                }
                // No non-empty column remains to the left, so every column left of x is empty.
                if (fromX < 0) break; // no more non-empty columns found
            }
        }

        // The prepared colors run 1, 2, … and wrap after numColors; the last column repeats the
        // previous color, so at least one pair can be removed.
        if (TEST_ENDGAME && (x0 == FILL_MOVE) ) {
            // Test endgame: fill the stack with single-ball columns of
            // cycling colors; the last two columns get the same color.
            newColStack = new Stack<byte[]>();
            byte col = 1;
            byte prevCol = EMPTY;
            for(int i=0; i<size; ++i) {
                byte []column = new byte[size];
                if (i < size-1) {
                    column[0] = col;
                    prevCol = col;
                    ++col;
                    if (col > getNumColors()) {
                        col = 1;
                    }
                } else {
                    column[0] = prevCol;
                }
                newColStack.push(column);
            }
        }
        // check for empty columns
        st.newColNum = 0;
        // The empty columns are now the leftmost ones; each gets a queued column if one exists,
        // else a random one, full on the fill move.
        for(x=size-1; x>=0; --x) {
            if (st.get(x, 0) == EMPTY) {
                ++st.newColNum;
                if (newColStack.empty()) {
                    st.setColumn(x, rndColumn(x0 == FILL_MOVE));
                }
                else {
                    st.setColumn(x, newColStack.pop());
                }
                if (origLocsX != null) {
                    for(y=0; y<size; ++y) {
                        // A negative origin marks a new column: -1 for the first refilled
                        // (rightmost empty) column, -2 for the next, and so on.
                        origLocsX[x][y] = -st.newColNum; // new column
                        origLocsY[x][y] = y; 
                    }                    
                }
            }
        }
        st.score += moveScore;
        return true;
    }
 
    /**
     * Normal user move without origin tracking and with unique off.
     */
    public boolean makeMove(final int x, final int y) {
        return makeMove(x, y, null, null, false);
    }
    public boolean makeFirstMove(int[][] origLocsX, int[][] origLocsY) {
        return makeMove(FILL_MOVE, FILL_MOVE, origLocsX, origLocsY, false);
    }
    public boolean makeFirstMove() {
        return makeFirstMove(null, null);
    }

    /**
     * Draws random cells until one holds a legal move and returns its encoded index; after 10000
     * misses it checks whether the board has any move left.
     */
    public int getRandomMove(Random moveRng, boolean unique) {
        boolean STATS = false;
        int n = size*size;
        int count = 1;
        while(true) {
            int c = moveRng.nextInt(n);
            int x = Point.decodeX(c, size);
            int y = Point.decodeY(c, size);
            if (movePossible(x,y,unique)) {
                if (STATS) {
                    countTotal += count;
                    countNum += 1;
                    if (countNum % 100000 == 0) {
                        System.out.println("count: "+(double)countTotal/countNum);
                    }
                }
                return c;
            }
            if (++count == 10000 && isFinished()) { 
                Misc.err("game finished!");
            }
        }
    }

    /**
     * Example: with maxUndo 2, two undos in a row reach the limit; each later move via
     * updateUndoAfterMove lowers undos by one and regains one undo.
     */
    public boolean canUndo() { return stateHist.size() > 2 && undos < maxUndo; }
    public void checkedUndo() {
        if (canUndo()) {
            undo();
            ++undos;
        }
    }
    // This should be called after either a successful random move,
    // or a user move has happened.  With the next undo counting
    // starts again at 0.
    public void updateUndoAfterMove() {
        if (undos > 0) --undos;
    }
    

    //=================================================================


    
    final int HASHTAB_MAX = 100000;
    /**
     * Maps a board to the best score still gainable from it, or to a negative search code; rebuilt
     * for each height.
     */
    HashMap<BoardKey, Integer> hashTable;
    public int getBlockNum;
    public int popNum;

    // Simple iddfs
    public int iddfs(boolean useTimeLimit) {
        // Searching needs the filled start state to exist and at least one move left.
        if (isFinished() || stateHist.size() < 2) return DFS_UNKNOWN;
        numNodes = 0;
        // search for at most 100 ms
        int timeLimit = 100;
        if (!useTimeLimit) {
            // Effectively unlimited, about eleven days.
            timeLimit = 1000000000;
        }
        maxTime = System.currentTimeMillis() + timeLimit;
        int height = 1;
        while(true) {
            // A new table per height, because DFS_UNKNOWN entries from a lower height could be
            // resolved by a deeper search.
            hashTable = new HashMap<BoardKey, Integer>();
            bestY = bestX = -1;
            searchHeight = height;
            int v = dfs(height, 0);
            searchResult = v;
            System.out.print("height: "+height+" nodes: "+numNodes+" ht: "+hashTable.size()+" : "+v);
            if (v > 0) System.out.print(" m: "+bestX+" "+bestY);
            System.out.println();
            // A finished line was found within this height; its total score is returned and
            // bestX/bestY hold the first move.
            if (0 <= v) return v; // success
            if (v==DFS_CANT_FINISH) return v; // cannot finish
            if (v==DFS_TIMEOUT) return DFS_UNKNOWN; // timed out, could not find anything.
            ++height;
        }
    }

    // Depth-limited depth first search, used by iddfs.
    // return:  score (>=0):  solution found, return total score, maximum over all descendants score.
    //			-1:           can't finish
    //          -2:           search height exceeded
    //          -3:           timed out
    
    public int dfs(final int height, int depth) {
        // The clock is read only every 50 nodes to keep the cost of timing low.
        ++numNodes;
        if (numNodes % 50 == 0) {
            if (System.currentTimeMillis() > maxTime) {
                return DFS_TIMEOUT;
            }
        }
        if (isFinished()) {
            // Returns the total score of the whole game so far, not just the part gained during
            // the search.
            return getCurrentScore();
        }
        if (height <= 0) return DFS_UNKNOWN;

        BoardKey bk = new BoardKey();
        bk.fromState(getCurrentState());
        // Cached scores are stored relative to the state's score, so a board reached along another
        // path with a different score still reuses them.
        Integer v = hashTable.get(bk);
        if (v != null) {
            // Example: cached 36 and current score 24 gives 60.
            if (v < 0) return v;
            return getCurrentState().score + v;
        }
        int maxScore = DFS_CANT_FINISH;
        boolean foundUnknown = false;
        for(int y=0; y<size; ++y) {
            for(int x=0; x<size; ++x) {
                if (makeMove(x,y,null,null,true)) {
                    State state = getCurrentState();
                    // A move that emptied a column would bring random columns, so the whole node
                    // reports DFS_CANT_FINISH; undo puts those columns onto newColStack, where a
                    // later move will pop them.
                    if (state.newColNum > 0) {
                        undo();
                        return DFS_CANT_FINISH; // found unfinishable board
                    }
                    // Moves are made and undone in place, so the history is restored before any
                    // return below.
                    int newScore = dfs(height-1,depth+1);
                    if (maxScore < newScore) {
                        maxScore = newScore;
                        if (depth == 0) {
                            // found new best move
                            bestX = x;
                            bestY = y;
                        }
                    }
                    undo();
                    // A timeout or DFS_CANT_FINISH from any child ends this node at once, leaving
                    // its remaining moves untried and nothing cached.
                    if (newScore == DFS_TIMEOUT)  return newScore;  // timeout !
                    if (newScore == DFS_CANT_FINISH) return newScore; // no!
                    if (newScore == DFS_UNKNOWN) {
                        foundUnknown = true;
                    }
                }
            }
        }
        // If any line ran out of height, the node's best value is not final, so it is marked
        // unknown.
        if (foundUnknown) {
            if (hashTable.size() < HASHTAB_MAX) {
                hashTable.put(bk, DFS_UNKNOWN);
            }
            return DFS_UNKNOWN;
        }
        if (hashTable.size() < HASHTAB_MAX) {
            // Stores the gain still reachable from this board, e.g. current score 20 and best
            // final score 56 store 36.
            if (maxScore > 0) {
                int sdiff = maxScore - getCurrentState().score; 
                assert(sdiff > 0);
                hashTable.put(bk, sdiff);
            } else {
                hashTable.put(bk, maxScore);
            }            
        }

        return maxScore;
    }    

    //--------------------------------------------------------

    public boolean isFinished() {
        // The empty board before the fill move is not treated as finished.
        if (stateHist.size() <= 1) return false;
        State state = getCurrentState();
        for(int x=0; x<size; ++x) {
            for(int y=0; y<size; ++y) {
                int color = state.get(x,y);
                // Balls sit at the bottom of each column, so the first empty cell ends its column.
                if (color == EMPTY) break; // next column
                // check if neighbours have same color:
                if (x < size-1) {
                    if (color == state.get(x+1, y)) return false;
                }
                if (y < size-1) {
                    if (color == state.get(x, y+1)) return false;
                }
            }
        }
        return true;
    }



    public boolean isEmpty() {
        State state = getCurrentState();
        for(int y=0; y<size; ++y) {
            for(int x=0; x<size; ++x) {
                if (state.get(x, y) != EMPTY) {
                    return false;
                }
            }
        }
        return true;
    }    
    
    /**
     * Balls fill the bottom n cells with colors 1..numColors, and the rest stay empty.
     */
    byte[] rndColumn(boolean full) {
        assert (1 <= minBalls);
        byte[] col = new byte[size];
        // n ranges from minBalls to size, e.g. size 10 and minBalls 3 give nextInt(8)+3, so 3..10
        // balls.
        int n = rng.nextInt(size-minBalls+1) + minBalls;
        if (full) n = size;
        if (TEST_ENDGAME) n = 3; // TODO: remove
        int i;
        for(i=0; i<n; ++i) {
            col[i] = (byte)(rng.nextInt(numColors) + 1);
        }
        for(; i<size; ++i) { 
            col[i] = EMPTY;
        }
        return col;
    }

    // Get a block of the same color at position (x,y).
    // The block is stored in the public array "block".
    // the return value is the number of points in the block.
    // The parameter unique is set for the DFS search,
    // in order to ignore symmetric blocks.
    // Uses iterative DFS.
   
    public int getBlock(int x, int y, boolean unique) {
        State state = stateHist.getLast();
        int colxy = state.get(x,y);
        if (colxy == EMPTY) return 0;
        // A new stamp marks a fresh visited set; after blockGCMax the array is zeroed and stamps
        // restart at 1.
        ++blockGC;
        if (blockGC > blockGCMax) {
            Arrays.fill(blockVisited, (short)0);
            blockGC = 1;
        }
        int bp = 0;
        int sp = 0;
        int c = Point.encode(x,y,size);
        block[bp++] = c;
        blockStack[sp++] = c;
        blockVisited[c] = blockGC;
        while (sp>0) {
            c = blockStack[--sp];
            int xn = Point.decodeX(c, size);
            int yn = Point.decodeY(c, size);
            final int[] dx = {0, 1, 0,-1}; // up, right, down, left
            final int[] dy = {1, 0,-1, 0};
            for(int i=0; i<4; ++i) {
                final int x2 = xn + dx[i];
                final int y2 = yn + dy[i];
                if (x2<0 || x2>=size || y2<0 || y2>=size) continue;   
                // check if already visited:
                if (blockVisited[Point.encode(x2, y2, size)] == blockGC) continue;
                if (state.get(x2, y2) != colxy) continue;
                if (unique) {
                    // A matching cell before the start cell in bottom-row-first, left-to-right
                    // order means another cell represents this block, so it is skipped with 0.
                    if (y2 < y || (y2 == y && x2 < x)) return 0;
                }
                int d = Point.encode(x2, y2, size);
                block[bp++] = d;
                blockVisited[d] = blockGC;
                blockStack[sp++] = d;
            }
        }
        // Counts the start cell, so any non-empty cell gives at least 1 and a removable block at
        // least 2.
        return bp;
    }

    /**
     * Prints the settings and the current undo count for debugging.
     */
    public void test() {
        System.out.println("WebbelsGame.java test.");
        System.out.println("size: "+size);
        System.out.println("numColors: "+numColors);
        System.out.println("maxUndo: "+maxUndo);
        System.out.println("rng: "+rng);
        System.out.println("undos: "+undos);
    }

    public void printState() {
        State st = getCurrentState();
        System.out.println("printState - i="+stateHist.size()+" score: "+st.score);
        // Top row first, the same layout setStart reads.
        for(int y=size-1; y>=0; --y) {
            for(int x=0; x<size; ++x) {
                System.out.print(st.get(x,y)+" ");
            }
            System.out.println();
        }
        System.out.println();
    }

    // collects all previous columns into a big stack
    // for replay
    public ArrayList<byte[]> collectColumns() {
        ArrayList<byte[]> allCols = new ArrayList<byte[]>();
        for(State s : stateHist) {
            // Each state's columns are listed from the highest index down, the order in which
            // undo's pushes would be popped, and the fill move's columns come first.
            for(int i=s.newColNum-1; i>=0; --i) {
                allCols.add(s.getColumn(i));
            }
        }
        return allCols;
    }

}
