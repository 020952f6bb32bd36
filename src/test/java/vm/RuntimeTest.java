package vm;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

public class RuntimeTest {
    @Test
    public void runsTestFunc() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream("Hello\nこんにちは\n".getBytes("UTF-8"));
        Vm program = new Vm(new File("target/classes"), in, new PrintStream(bytes, true, "UTF-8"));
        assertEquals(0, program.run("test.TestFunc", new String[] {"World"}));
        assertEquals("args[0]=World\n[0]=Hello\n[1]=こんにちは\njava.lang.NullPointerException: \n\tat test.TestFunc.main\n"
                + "output: World\noutput: こんばんは\n", bytes.toString("UTF-8"));
    }
}
