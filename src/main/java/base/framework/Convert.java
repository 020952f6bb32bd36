package base.framework;

/**
 * The target VM's conversions of primitive values to strings; the VM supplies each method.
 */
public class Convert {
    public static native String toString(boolean b);

    public static native String toString(char c);

    public static native String toString(int i);
}
