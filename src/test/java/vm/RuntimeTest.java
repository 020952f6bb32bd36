/*
 * Checks a Vm that runs the compiled classes under target/classes. One test runs a whole program
 * with fixed input and compares its exit code and everything it prints. The rest build objects or
 * call java.lang String, StringBuilder and Throwable methods by class, name and descriptor, then
 * compare the results.
 */
package vm;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class RuntimeTest {
    private final Vm vm = new Vm(new File("target/classes"), System.in, System.out);

    /** Calls "Class.name(desc)" of java.lang with Java strings and chars; a string comes back as a Java one. */
    private Object call(String method, Object... args) {
        for (int i = 0; i < args.length; i++) {
            // The varargs array is rewritten in place: each Java String becomes a VM string
            // through vm.str and each Character its int code, while char[], int and null pass
            // unchanged.
            args[i] = args[i] instanceof String ? vm.str((String) args[i]) : args[i] instanceof Character ? (int) (Character) args[i] : args[i];
        }
        // For "String.indexOf(II)I", dot is 6 and paren 14, giving owner "java/lang/String", name
        // "indexOf" and descriptor "(II)I".
        int dot = method.indexOf('.');
        int paren = method.indexOf('(');
        Object r = vm.invoke("java/lang/" + method.substring(0, dot), method.substring(dot + 1, paren), method.substring(paren), args);
        // Only an Obj holding "chars" is taken as a string and turned back into Java text; other
        // results, such as ints standing for booleans, return as they are.
        return r instanceof Vm.Obj && ((Vm.Obj) r).containsKey("chars") ? vm.text(r) : r;
    }

    @Test
    public void runsTestFunc() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream("Hello\nこんにちは\n".getBytes("UTF-8"));
        // Auto-flush and UTF-8 on both streams let the Japanese input and output round-trip
        // through the byte buffer.
        Vm program = new Vm(new File("target/classes"), in, new PrintStream(bytes, true, "UTF-8"));
        assertEquals(0, program.run("test.TestFunc", new String[] {"World"}));
        assertEquals("args[0]=World\n[0]=Hello\n[1]=こんにちは\njava.lang.NullPointerException: \n\tat test.TestFunc.main\n"
                + "output: World\noutput: こんばんは\n", bytes.toString("UTF-8"));
    }

    @Test
    public void makesStringsAndTurnsThemBack() {
        // Byte -1 is expected to become the char 255, read as unsigned.
        assertEquals("\u00ff", vm.text(vm.construct("java/lang/String", "([B)V", new byte[] {-1})));
        // Only the low byte of each char is expected: 0x3042 gives 0x42.
        assertArrayEquals(new byte[] {0x42}, (byte[]) call("String.getBytes()[B", "\u3042"));
        // The cast passes one null argument instead of a null varargs array.
        assertEquals("null", call("String.valueOf(Ljava/lang/Object;)Ljava/lang/String;", (Object) null));
    }

    @Test
    public void searches() {
        // A negative start acts as 0, so the first '.' at index 1 is found.
        assertEquals(1, call("String.indexOf(II)I", "a.b.c.d", '.', -5));
        assertEquals(3, call("String.lastIndexOf(II)I", "a.b.c.d", '.', 4));
        assertEquals(-1, call("String.lastIndexOf(II)I", "a.b.c.d", '.', -1));
        assertEquals(5, call("String.lastIndexOf(I)I", "a.b.c.d", '.'));
        // "a.b" does not start with "a.b.c", so the boolean comes back as the int 0.
        assertEquals(0, call("String.startsWith(Ljava/lang/String;I)Z", "a.b", "a.b.c", 0));
    }

    @Test
    public void compares() {
        String compareTo = "String.compareTo(Ljava/lang/String;)I";
        // 'b' minus 'a' gives 1; "a" against "ab" gives the length difference, 1 minus 2.
        assertEquals(1, call(compareTo, "b", "a"));
        assertEquals(-1, call(compareTo, "a", "ab"));
    }

    @Test
    public void buildsStrings() {
        Vm.Obj sb = vm.construct("java/lang/StringBuilder", "()V");
        call("StringBuilder.append(Z)Ljava/lang/StringBuilder;", sb, 0);
        call("StringBuilder.append([C)Ljava/lang/StringBuilder;", sb, "ab".toCharArray());
        call("StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;", sb, null);
        call("StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;", sb, "cd");
        // "false" plus "ab" is 7 chars, so setLength(7) cuts off what the null and "cd" appends
        // added.
        call("StringBuilder.setLength(I)V", sb, 7);
        assertEquals("falseab", call("StringBuilder.toString()Ljava/lang/String;", sb));
    }

    @Test
    public void throwableToString() {
        // construct converts no arguments, so the message must already be a VM string.
        Vm.Obj boom = vm.construct("java/lang/Throwable", "(Ljava/lang/String;)V", vm.str("boom"));
        assertEquals("java.lang.Throwable: boom", call("Throwable.toString()Ljava/lang/String;", boom));
    }
}
