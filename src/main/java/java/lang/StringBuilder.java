/*
 * Collects appended strings by reference in a growing array and joins them only when toString
 * runs, through String's protected joining constructor. Appending primitives or char arrays first
 * turns them into strings. setLength flattens what has been built so far into a single piece.
 */
package java.lang;

import base.framework.Convert;

public class StringBuilder {
    /**
     * Slots 0 to count-1 hold the pieces in append order; the array starts at 4 and doubles when
     * full.
     */
    String[] strings = new String[4];
    int count = 0;

    public StringBuilder() {
    }

    public StringBuilder(String str) {
        append(str);
    }

    public StringBuilder append(boolean b) {
        return append(Convert.toString(b));
    }

    public StringBuilder append(char c) {
        return append(Convert.toString(c));
    }

    public StringBuilder append(int i) {
        return append(Convert.toString(i));
    }

    public StringBuilder append(char[] str) {
        return append(new String(str));
    }

    public StringBuilder append(String str) {
        // A null string is skipped, not appended as "null".
        if (str == null) {
            return this;
        }
        // A full array is doubled, e.g. the fifth append grows it from 4 to 8 slots.
        if (strings.length == count) {
            String[] newstrings = new String[strings.length * 2];
            System.arraycopy(strings, 0, newstrings, 0, strings.length);
            strings = newstrings;
        }
        strings[count++] = str;
        return this;
    }

    public StringBuilder append(Object obj) {
        return append(obj.toString());
    }

    public void setLength(int newLength) {
        // Joins everything, clears the pieces and appends one truncated copy; a length at or above
        // the current one keeps the whole text, with no padding.
        String str = toString();
        count = 0;
        append(str.substring(0, newLength < str.length() ? newLength : str.length()));
    }

    public int length() {
        int len = 0;
        for (int i = 0; i < count; i++) {
            // Counting stops at the first null slot.
            if (strings[i] == null) {
                break;
            }
            len += strings[i].length();
        }
        return len;
    }

    public String toString() {
        return new String(strings, count);
    }
}
