package base.framework;

/**
 * The target VM's own system calls; the VM supplies each method.
 */
public class System {
    public static native void print(String str);

    public static native void println(String str);

    public static native String[] getInput(int count);

    public static native void setOutput(String[] outputs);

    public static native String getClassName(Object obj);

    public static native void printStackTrace();

    public static native void arraycopy(Object src, int srcPos, Object dest, int destPos, int length);
}
