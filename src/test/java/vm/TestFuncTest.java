package vm;

import static org.junit.Assert.assertEquals;

import java.io.*;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class TestFuncTest {
    @Test
    public void printsArgumentInputsExceptionAndOutputs() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream("Hello\nこんにちは\n".getBytes(StandardCharsets.UTF_8));
        Vm vm = new Vm(new File("target/classes"), in, new PrintStream(bytes, true, "UTF-8"));
        assertEquals(0, vm.run("test.TestFunc", new String[] {"World"}));
        assertEquals("args[0]=World\n[0]=Hello\n[1]=こんにちは\njava.lang.NullPointerException: \n\tat test.TestFunc.main\n"
                + "output: World\noutput: こんばんは\n", bytes.toString("UTF-8"));
    }
}
