package net.milerel.webbels.core;

/**
 * Encodes a cell as one int in the layout of State.board, x*size+y. With size 8, cell (2,3) is 19.
 */
public class Point {
    public static int encode(int x, int y, int size) {
        return x * size + y;
    }

    public static int decodeX(int c, int size) {
        return c / size;
    }

    public static int decodeY(int c, int size) {
        return c % size;
    }
}
