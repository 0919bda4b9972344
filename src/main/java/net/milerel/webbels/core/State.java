/*
 * Holds one snapshot of a game: board size, score, newColNum, groupSize and a flat board of cell
 * bytes indexed x*size+y, so each column is contiguous. clone gives an independent copy, and
 * copyTo overwrites an existing state, reusing its array when the lengths match. equals compares
 * every field and cell, while hashCode uses only the board, which stays consistent with equals,
 * and passes each hash to Misc.msg.
 */
package net.milerel.webbels.core;

import java.util.Arrays;

public class State {
    public int size, score;
    public byte[] board;
    public short newColNum;
    public int groupSize;

    public State() {
    }

    public State clone() {
        State s= new State();
        s.size= this.size;
        s.score= this.score;
        s.newColNum= this.newColNum;
        s.groupSize= this.groupSize;
        s.board= this.board.clone();
        return s;
    }

    public int hashCode() {
        int h= Arrays.hashCode(board);
        Misc.msg("h="+h);
        return h;
    }

    public void copyTo(State s) {
        s.size= this.size;
        s.score= this.score;
        s.newColNum= this.newColNum;
        s.groupSize= this.groupSize;
        // Reusing the target array avoids an allocation and keeps existing references to s.board
        // valid.
        if(s.board!=null && s.board.length==this.board.length)
            System.arraycopy(this.board, 0, s.board, 0, this.board.length);
        else
            s.board= this.board.clone();
    }

    public byte get(int x, int y) {
        // E.g. with size 8, cell (2,3) is index 2*8+3 = 19.
        return board[x * size + y];
    }

    public void set(int x, int y, int v) {
        board[x * size + y]= (byte)v;
    }

    byte[] getColumn(int x) {
        byte[] col= new byte[size];
        for (int i= 0; i < size; i++)
            col[i]= get(x, i);
        return col;
    }

    void setColumn(int x, byte[] col) {
        assert col.length==size;
        for (int i= 0; i < size; i++)
            set(x, i, col[i]);
    }

    public boolean equals(Object o) {
        if( !(o instanceof State)) return false;
        State s= (State) o;
        if( this.size !=s.size) return false;
        if( this.score!=s.score) return false;
        if( this.newColNum!=s.newColNum) return false;
        if( this.groupSize!=s.groupSize) return false;
        if( this.board.length!=s.board.length) return false;

        for (int i= 0, n= size*size; i < n; i++)
            if( board[i]!=s.board[i])
                return false;
        return true;
    }
}
