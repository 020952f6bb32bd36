/*
 * Stand-in for the target VM, which cannot be had here: a small interpreter that runs this
 * project's compiled classes (JDK class files for the classes it lacks) with only the instructions
 * they use, and supplies the natives of base.framework and java.lang.System.arraycopy.
 */
package vm;

import java.io.*;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.*;
import static org.objectweb.asm.Opcodes.*;

public class Vm {
    /** An object inside the VM: its class, and its fields by name. */
    public static class Obj extends HashMap<String, Object> {
        final ClassNode cls;

        Obj(ClassNode cls) {
            this.cls = cls;
        }
    }

    /** An exception thrown inside the VM, on its way to a catch. */
    static class Thrown extends RuntimeException {
        final Obj obj;

        Thrown(Obj obj) {
            super(null, null, false, false);
            this.obj = obj;
        }
    }

    private final File dir;
    private final BufferedReader in;
    private final PrintStream out;
    private final Map<String, ClassNode> classes = new HashMap<>();
    private final Deque<String> frames = new ArrayDeque<>();
    private List<String> trace = new ArrayList<>();
    private Object[] inputs;
    private Object[] outputs;

    public Vm(File dir, InputStream in, PrintStream out) {
        this.dir = dir;
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.out = out;
    }

    /** Takes the classes folder, the main class and the program's arguments. */
    public static void main(String[] args) throws IOException {
        Vm vm = new Vm(new File(args[0]), System.in, new PrintStream(System.out, true, "UTF-8"));
        int code = vm.run(args[1], Arrays.copyOfRange(args, 2, args.length));
        if (code != 0) {
            System.exit(code);
        }
    }

    /** Calls main(String[]) of the class, then prints the outputs it set; gives the exit code. */
    public int run(String mainClass, String[] args) {
        Object[] strs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            strs[i] = str(args[i]);
        }
        try {
            invoke(mainClass.replace('.', '/'), "main", "([Ljava/lang/String;)V", new Object[] {strs});
        } catch (Thrown t) {
            out.println(text(invoke("java/lang/Throwable", "toString", "()Ljava/lang/String;", t.obj)));
            return 1;
        }
        for (int i = 0; outputs != null && i < outputs.length; i++) {
            out.println("output: " + text(outputs[i]));
        }
        return 0;
    }

    public Obj str(String s) {
        Obj o = allocate("java/lang/String");
        o.put("chars", s.toCharArray());
        return o;
    }

    public String text(Object str) {
        return new String((char[]) ((Obj) str).get("chars"));
    }

    /** Builds an object of the class through the constructor of the descriptor. */
    public Obj construct(String cls, String desc, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = allocate(cls);
        System.arraycopy(args, 0, all, 1, args.length);
        invoke(cls, "<init>", desc, all);
        return (Obj) all[0];
    }

    /** Calls a method of the class, or of its nearest superclass that has it; an instance method takes its object first. */
    public Object invoke(String owner, String name, String desc, Object... args) {
        if (owner.startsWith("base/framework/") || owner.equals("java/lang/System")) {
            return natives(name, desc, args);
        }
        for (ClassNode c = load(owner); ; c = load(c.superName)) {
            for (MethodNode m : c.methods) {
                if (m.name.equals(name) && m.desc.equals(desc)) {
                    return execute(c, m, args);
                }
            }
        }
    }

    private ClassNode load(String name) {
        ClassNode c = classes.get(name);
        if (c == null) {
            File f = new File(dir, name + ".class");
            try (InputStream s = f.exists() ? new FileInputStream(f) : Object.class.getResourceAsStream("/" + name + ".class")) {
                c = new ClassNode();
                new ClassReader(s).accept(c, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            classes.put(name, c);
        }
        return c;
    }

    private Obj allocate(String name) {
        Obj o = new Obj(load(name));
        for (ClassNode c = o.cls; c.superName != null; c = load(c.superName)) {
            for (FieldNode f : c.fields) {
                o.put(f.name, f.desc.length() == 1 ? (Object) 0 : null);
            }
        }
        return o;
    }

    private boolean isInstance(Object v, String type) {
        if (!(v instanceof Obj)) {
            return type.startsWith("[");
        }
        for (ClassNode c = ((Obj) v).cls; ; c = load(c.superName)) {
            if (c.name.equals(type)) {
                return true;
            } else if (c.superName == null) {
                return false;
            }
        }
    }

    private Object execute(ClassNode c, MethodNode m, Object[] args) {
        Object[] locals = Arrays.copyOf(args, Math.max(m.maxLocals, args.length));
        LinkedList<Object> st = new LinkedList<>();
        int pc = 0;
        frames.push(c.name.replace('/', '.') + "." + m.name);
        while (true) {
            AbstractInsnNode in = m.instructions.get(pc++);
            int op = in.getOpcode();
            try {
                if (op == IRETURN || op == ARETURN || op == RETURN) {
                    frames.pop();
                    return op == RETURN ? null : st.pop();
                }
                pc = step(m, in, pc, st, locals);
            } catch (RuntimeException e) {
                Obj thrown;
                if (e instanceof Thrown) {
                    thrown = ((Thrown) e).obj;
                } else {
                    thrown = construct(e.getClass().getName().replace('.', '/'), "()V");
                    trace = new ArrayList<>(frames);
                }
                pc = -1;
                int at = m.instructions.indexOf(in);
                for (TryCatchBlockNode tc : m.tryCatchBlocks) {
                    if (pc < 0 && at >= m.instructions.indexOf(tc.start) && at < m.instructions.indexOf(tc.end)
                            && (tc.type == null || isInstance(thrown, tc.type))) {
                        pc = m.instructions.indexOf(tc.handler);
                    }
                }
                if (pc < 0) {
                    frames.pop();
                    throw new Thrown(thrown);
                }
                st.clear();
                st.push(thrown);
            }
        }
    }

    /** Runs one instruction other than a return; gives the index of the next one. */
    private int step(MethodNode m, AbstractInsnNode in, int pc, LinkedList<Object> st, Object[] locals) {
        int op = in.getOpcode();
        Object v = null;
        if (op >= ACONST_NULL && op <= ICONST_5) {
            st.push(op == ACONST_NULL ? null : (Object) (op - ICONST_0));
        } else if (op == BIPUSH || op == SIPUSH) {
            st.push(((IntInsnNode) in).operand);
        } else if (op == LDC) {
            v = ((LdcInsnNode) in).cst;
            st.push(v instanceof String ? str((String) v) : v);
        } else if (in instanceof VarInsnNode) {
            int var = ((VarInsnNode) in).var;
            if (op < ISTORE) {
                st.push(locals[var]);
            } else {
                locals[var] = st.pop();
            }
        } else if (op == GOTO) {
            return m.instructions.indexOf(((JumpInsnNode) in).label);
        } else if (in instanceof JumpInsnNode) {
            Object b = op < IF_ICMPEQ ? (Object) 0 : op < IFNULL ? st.pop() : null;
            Object a = st.pop();
            int d = a instanceof Integer ? Integer.compare((Integer) a, (Integer) b) : a == b ? 0 : 1;
            boolean[] taken = {d == 0, d != 0, d < 0, d >= 0, d > 0, d <= 0};
            return taken[(op >= IFNULL ? op - IFNULL : op - IFEQ) % 6] ? m.instructions.indexOf(((JumpInsnNode) in).label) : pc;
        } else if (in instanceof MethodInsnNode) {
            MethodInsnNode mi = (MethodInsnNode) in;
            Object[] args = new Object[Type.getArgumentTypes(mi.desc).length + (op == INVOKESTATIC ? 0 : 1)];
            for (int i = args.length - 1; i >= 0; i--) {
                args[i] = st.pop();
            }
            v = invoke(op == INVOKEVIRTUAL ? ((Obj) args[0]).cls.name : mi.owner, mi.name, mi.desc, args);
            if (!mi.desc.endsWith("V")) {
                st.push(v);
            }
        } else if (op >= IALOAD && op <= SALOAD) {
            int i = (Integer) st.pop();
            st.push(op == AALOAD ? Array.get(st.pop(), i) : Array.getInt(st.pop(), i));
        } else if (op >= IASTORE && op <= SASTORE) {
            v = st.pop();
            int i = (Integer) st.pop();
            v = op == CASTORE ? (Object) (char) (int) (Integer) v : op == BASTORE ? (Object) (byte) (int) (Integer) v : v;
            Array.set(st.pop(), i, v);
        } else if (op >= IADD && op <= IAND) {
            int b = (Integer) st.pop();
            int a = (Integer) st.pop();
            st.push(op == IADD ? a + b : op == ISUB ? a - b : op == IMUL ? a * b : a & b);
        } else if (op == I2B || op == I2C) {
            int i = (Integer) st.pop();
            st.push(op == I2B ? (byte) i : (int) (char) i);
        } else if (op == IINC) {
            IincInsnNode inc = (IincInsnNode) in;
            locals[inc.var] = (Integer) locals[inc.var] + inc.incr;
        } else if (op == POP) {
            st.pop();
        } else if (op == DUP || op == DUP_X1) {
            st.add(op == DUP ? 0 : 2, st.peek());
        } else if (op == GETFIELD) {
            st.push(((Obj) st.pop()).get(((FieldInsnNode) in).name));
        } else if (op == PUTFIELD) {
            v = st.pop();
            ((Obj) st.pop()).put(((FieldInsnNode) in).name, v);
        } else if (op == NEW) {
            st.push(allocate(((TypeInsnNode) in).desc));
        } else if (op == NEWARRAY) {
            int t = ((IntInsnNode) in).operand;
            int n = (Integer) st.pop();
            st.push(t == T_CHAR ? new char[n] : t == T_INT ? new int[n] : new byte[n]);
        } else if (op == ANEWARRAY) {
            st.push(new Object[(Integer) st.pop()]);
        } else if (op == ARRAYLENGTH) {
            st.push(Array.getLength(st.pop()));
        } else if (op == ATHROW) {
            v = Objects.requireNonNull(st.pop());
            trace = new ArrayList<>(frames);
            throw new Thrown((Obj) v);
        } else if (op == CHECKCAST || op == INSTANCEOF) {
            v = st.pop();
            boolean is = v != null && isInstance(v, ((TypeInsnNode) in).desc);
            if (op == CHECKCAST && v != null && !is) {
                throw new ClassCastException();
            }
            st.push(op == CHECKCAST ? v : is ? 1 : 0);
        } else if (op >= 0) {
            throw new InternalError("unsupported opcode " + op + " in " + frames.peek());
        }
        return pc;
    }

    private Object natives(String name, String desc, Object[] a) {
        switch (name) {
            case "print":
            case "println":
                out.print(text(a[0]) + (name.equals("println") ? "\n" : ""));
                return null;
            case "getInput":
                if (inputs == null) {
                    inputs = in.lines().toArray();
                }
                int n = (Integer) a[0];
                Object[] strs = new Object[n < 0 ? inputs.length : Math.min(n, inputs.length)];
                for (int i = 0; i < strs.length; i++) {
                    strs[i] = str((String) inputs[i]);
                }
                return strs;
            case "setOutput":
                outputs = (Object[]) a[0];
                return null;
            case "getClassName":
                return str(((Obj) a[0]).cls.name.replace('/', '.'));
            case "printStackTrace":
                for (String f : trace) {
                    out.print("\n\tat " + f);
                }
                out.println();
                return null;
            case "arraycopy":
                System.arraycopy(a[0], (Integer) a[1], a[2], (Integer) a[3], (Integer) a[4]);
                return null;
            default:
                int v = (Integer) a[0];
                return str(desc.startsWith("(Z") ? String.valueOf(v != 0) : desc.startsWith("(C") ? String.valueOf((char) v) : String.valueOf(v));
        }
    }
}
