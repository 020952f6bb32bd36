/*
 * Prints the first argument if there is one, then every input string with its index, and sets two
 * output strings. It then reads from a null array, and the catch block prints the resulting
 * exception's text and stack trace.
 */
package test;

import base.framework.System;

public class TestFunc {
    public static void main(String[] args) {
        try {
            if (args.length >= 1) {
                System.println("args[0]=" + args[0]);
            }
            String[] inputs = System.getInput(-1);
            for (int i = 0; i < inputs.length; i++) {
                System.println("[" + i + "]=" + inputs[i]);
            }
            System.setOutput(new String[]{"World", "こんばんは"});
            int[] array = null;
            System.println("null access" + array[0]);
        } catch (Exception e) {
            System.print(e.toString());
            e.printStackTrace();
        }
    }
}
