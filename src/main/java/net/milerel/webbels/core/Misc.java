package net.milerel.webbels.core;

/**
 * Logging for the whole game. msg writes to standard output and err to the error stream; neither
 * throws, so every caller goes on after an error.
 */
public class Misc {
    public static void msg(String s) {
        System.out.println(s);
    }

    public static void err(String s) {
        System.err.println("ERROR: " + s);
    }
}
