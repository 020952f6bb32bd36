/*
 * Stores text as a char array and gives the usual string operations over it. Constructors copy a
 * slice of a char array, widen each byte to a char, or join several strings, so each string gets
 * its own array except through the copy constructor. Search, compare and prefix or suffix tests
 * are direct index loops over the arrays, and substring builds a new copy of a slice. No method
 * here writes into chars after construction.
 */
package java.lang;

import base.framework.Convert;
import base.framework.System;

public class String {
    /**
     * Backing array; its length is the string's length, and the copy constructor may share it with
     * another instance.
     */
    char[] chars;

    public String() {
        chars = new char[0];
    }

    /**
     * Joins the first len entries in two passes: sum their lengths, then copy each one at a
     * running offset x; for "ab" and "cde" that gives slen 5, with copies at offsets 0 and 2. Each
     * of those entries must be non-null.
     */
    protected String(String[] strings, int len) {
        int slen = 0;
        for (int i = 0; i < len; i++) {
            slen += strings[i].chars.length;
        }
        char[] cs = new char[slen];
        int x = 0;
        for (int i = 0; i < len; i++) {
            int l = strings[i].chars.length;
            System.arraycopy(strings[i].chars, 0, cs, x, l);
            x += l;
        }
        this.chars = cs;
    }

    public String(String str) {
        // The new string shares str's array instead of copying it.
        chars = str.chars;
    }

    public String(char[] chs) {
        this(chs, 0, chs.length);
    }

    public String(char[] chs, int offset, int count) {
        char[] cs = new char[count];
        System.arraycopy(chs, offset, cs, 0, count);
        chars = cs;
    }

    public String(byte[] bytes, int offset, int count) {
        chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Masking with 0xFF treats the byte as unsigned, so byte -1 becomes char 255 instead
            // of the sign-extended 0xFFFF.
            chars[i] = (char) (bytes[offset + i] & 0xFF);
        }
    }

    public String(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public int length() {
        return chars.length;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public String concat(String str) {
        // A null or empty argument returns this very object, with no new string.
        if (str != null && str.chars.length != 0) {
            return this + str;
        }
        return this;
    }

    public char[] toCharArray() {
        char[] cs = new char[this.length()];
        System.arraycopy(this.chars, 0, cs, 0, this.length());
        return cs;
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[this.length()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps only the low 8 bits, so char 255 becomes byte -1 and any char above
            // 255 loses its high bits.
            bytes[i] = (byte) this.chars[i];
        }
        return bytes;
    }

    public static String valueOf(boolean b) {
        return Convert.toString(b);
    }

    public static String valueOf(char c) {
        return Convert.toString(c);
    }

    public static String valueOf(int i) {
        return Convert.toString(i);
    }

    public static String valueOf(Object obj) {
        // The string "null" stands in for a null object; strings come back unchanged, and any
        // other object gives its own toString.
        if (obj == null) {
            return "null";
        } else if (obj instanceof String) {
            return (String) obj;
        }
        return obj.toString();
    }

    public String toString() {
        return this;
    }

    public int indexOf(int ch, int fromIndex) {
        // A start past the end gives -1 at once, and a negative start is raised to 0; ch is
        // compared after narrowing to char.
        if (fromIndex >= this.length()) {
            return -1;
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        for (int i = fromIndex; i < this.length(); i++) {
            if (this.chars[i] == (char) ch) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(int ch) {
        return indexOf(ch, 0);
    }

    public int lastIndexOf(int ch, int fromIndex) {
        // Scans down from fromIndex; a start at or past the end searches the whole string, and a
        // negative start finds nothing.
        if (fromIndex >= this.length()) {
            fromIndex = this.length() - 1;
        }
        for (int i = fromIndex; i >= 0; i--) {
            if (this.chars[i] == (char) ch) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(int ch) {
        // On an empty string the start is -1, so the loop never runs and the result is -1.
        return lastIndexOf(ch, this.length() - 1);
    }

    public boolean endsWith(String str) {
        if (this.length() < str.length()) {
            return false;
        }
        // x is where the suffix must begin: "hello".endsWith("lo") gives x = 3, comparing 'l','o'
        // at 3 and 4.
        int x = this.length() - str.length();
        for (int i = 0; i < str.length(); i++) {
            if (this.chars[x + i] != str.chars[i]) {
                return false;
            }
        }
        return true;

    }

    public boolean startsWith(String str, int toffset) {
        // The candidate must fit before the end; "abc".startsWith("bc", 2) fails here since 2 + 2
        // > 3.
        if (toffset + str.length() > this.length()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (this.chars[toffset + i] != str.chars[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean startsWith(String str) {
        return startsWith(str, 0);
    }

    public String substring(int beginIndex, int endIndex) {
        // Copies beginIndex up to but not including endIndex: "hello".substring(1, 3) copies 2
        // chars, giving "el".
        return new String(this.chars, beginIndex, endIndex - beginIndex);
    }

    public String substring(int beginIndex) {
        return substring(beginIndex, this.length());
    }

    public boolean equals(Object obj) {
        if (obj instanceof String) {
            String s1 = (String) obj;
            // Different lengths can never match, so the char loop only runs on equal lengths.
            if (chars.length != s1.chars.length) {
                return false;
            }
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] != s1.chars[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public int compareTo(String str) {
        // Scans the shared prefix; the first differing pair decides, e.g. "abc" against "abd"
        // gives 'c' - 'd' = -1.
        for (int i = 0; i < str.length() && i < this.length(); i++) {
            if (str.chars[i] != this.chars[i]) {
                return this.chars[i] - str.chars[i];
            }
        }
        // When one is a prefix of the other, the length difference decides: "ab" against "abc"
        // gives -1.
        return this.length() - str.length();
    }
}
