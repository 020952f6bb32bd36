/*
 * Holds a message, turning null into an empty string, and formats it after the class name from
 * System.getClassName; printing the stack trace is left to System.
 */
package java.lang;

import base.framework.System;

public class Throwable {
    private String message;

    public Throwable() {
        this.message = "";
    }

    public Throwable(String message) {
        this.message = message == null ? "" : new String(message);
    }

    public String toString() {
        return new String(System.getClassName(this) + ": " + this.message);
    }

    public void printStackTrace() {
        System.printStackTrace();
    }
}
