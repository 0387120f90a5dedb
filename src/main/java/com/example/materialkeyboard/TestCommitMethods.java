/*
 * Prints the results of three static calls, each given "a", and prints the stack trace of any
 * Throwable instead of letting it leave main.
 */
package com.example.materialkeyboard;

public class TestCommitMethods {
    public static void main(String[] args) {
        try {
            System.out.println("1. ScratchpadActive: " + ScratchpadHelper.isScratchpadActive());
            String s = "a";
            System.out.println("2. MapChar: " + AntiPeepScrambler.mapChar(s));
            System.out.println("3. UnicodeFont: " + UnicodeFontConverter.convertActive(s));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
