/*
 * Stand-in for the target VM, which cannot be had here: a small interpreter of the compiled classes
 * (the JDK's for those missing) that supplies the natives of base.framework.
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
    /** A VM object: its class, its fields by name and its classes but Object by internal name. */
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
            this.obj = obj;
        }
    }

    private final File dir;
    private final InputStream in;
    private final PrintStream out;
    private final Map<String, ClassNode> classes = new HashMap<>();
    private final Deque<String> frames = new ArrayDeque<>();
    private List<String> trace;
    private Object[] inputs;
    private Object[] outputs;

    public Vm(File dir, InputStream in, PrintStream out) {
        this.dir = dir;
        this.in = in;
        this.out = out;
    }

    public static void main(String[] args) {
        Vm vm = new Vm(new File(args[0]), System.in, new PrintStream(System.out, true, StandardCharsets.UTF_8));
        System.exit(vm.run(args[1], Arrays.copyOfRange(args, 2, args.length)));
    }

    /** Runs main(String[]) of the class and prints its outputs; gives the exit code. */
    public int run(String mainClass, String[] args) {
        try {
            invoke(mainClass.replace('.', '/'), "main", "([Ljava/lang/String;)V", (Object) strs(args));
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

    private Object[] strs(Object[] texts) {
        Object[] strs = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            strs[i] = str((String) texts[i]);
        }
        return strs;
    }

    public String text(Object str) {
        return new String((char[]) ((Obj) str).get("chars"));
    }

    public Obj construct(String cls, String desc, Object... args) {
        LinkedList<Object> all = new LinkedList<>(Arrays.asList(args));
        all.push(allocate(cls));
        invoke(cls, "<init>", desc, all.toArray());
        return (Obj) all.peek();
    }

    /** Calls the method of the class or its nearest superclass, the object first for an instance method. */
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

    /**
     * Classes are only parsed here and never initialized, so no static initializer runs in this
     * stub, unlike the JVM, which runs one on a class's first active use.
     */
    private ClassNode load(String name) {
        ClassNode c = classes.get(name);
        if (c == null) {
            File f = new File(dir, name + ".class");
            try (InputStream s = f.exists() ? new FileInputStream(f) : Object.class.getResourceAsStream("/" + name + ".class")) {
                new ClassReader(s).accept(c = new ClassNode(), 0);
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
            o.put(c.name, c);
            for (FieldNode f : c.fields) {
                // Fields are keyed by simple name, so a subclass field hiding a superclass field
                // of the same name shares one slot in this stub, unlike the JVM, which keeps both.
                o.put(f.name, f.desc.length() == 1 ? (Object) 0 : null);
            }
        }
        return o;
    }

    /**
     * Only the superclass chain is recorded, so a test against an interface gives false and every
     * array fails CHECKCAST in this stub, unlike the JVM.
     */
    private static boolean isInstance(Object v, String type) {
        return v instanceof Obj && ((Obj) v).containsKey(type);
    }

    private Object execute(ClassNode c, MethodNode m, Object[] args) {
        Object[] locals = Arrays.copyOf(args, m.maxLocals);
        LinkedList<Object> st = new LinkedList<>();
        InsnList code = m.instructions;
        int pc = 0;
        frames.push(c.name.replace('/', '.') + "." + m.name);
        while (true) {
            AbstractInsnNode in = code.get(pc++);
            int op = in.getOpcode();
            try {
                if (op >= IRETURN && op <= RETURN) {
                    frames.pop();
                    return op == RETURN ? null : st.pop();
                }
                pc = step(code, in, pc, st, locals);
            } catch (RuntimeException e) {
                Obj thrown = e instanceof Thrown ? ((Thrown) e).obj : construct(e.getClass().getName().replace('.', '/'), "()V");
                if (!(e instanceof Thrown)) {
                    trace = new ArrayList<>(frames);
                }
                pc = -1;
                for (TryCatchBlockNode tc : m.tryCatchBlocks) {
                    if (pc < 0 && code.indexOf(in) >= code.indexOf(tc.start) && code.indexOf(in) < code.indexOf(tc.end)
                            && (tc.type == null || isInstance(thrown, tc.type))) {
                        pc = code.indexOf(tc.handler);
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

    private int step(InsnList code, AbstractInsnNode in, int pc, LinkedList<Object> st, Object[] locals) {
        int op = in.getOpcode();
        Object v;
        if (op >= ACONST_NULL && op <= ICONST_5) {
            st.push(op == ACONST_NULL ? null : (Object) (op - ICONST_0));
        } else if (in instanceof IntInsnNode) {
            int n = ((IntInsnNode) in).operand;
            // NEWARRAY makes a char[] for T_CHAR and a byte[] for every other element type in this
            // stub, unlike the JVM, which makes an array of the requested type.
            st.push(op != NEWARRAY ? (Object) n : n == T_CHAR ? new char[(Integer) st.pop()] : new byte[(Integer) st.pop()]);
        } else if (op == LDC) {
            // Only String constants are handled in this stub, unlike the JVM, where LDC also loads
            // int, float and class constants.
            st.push(str((String) ((LdcInsnNode) in).cst));
        } else if (in instanceof VarInsnNode) {
            int var = ((VarInsnNode) in).var;
            if (op < ISTORE) {
                st.push(locals[var]);
            } else {
                locals[var] = st.pop();
            }
        } else if (op == GOTO) {
            return code.indexOf(((JumpInsnNode) in).label);
        } else if (in instanceof JumpInsnNode) {
            Object b = op < IF_ICMPEQ ? (Object) 0 : op < IFNULL ? st.pop() : null;
            Object a = st.pop();
            int d = a instanceof Integer ? Integer.compare((Integer) a, (Integer) b) : a == b ? 0 : 1;
            boolean[] taken = {d == 0, d != 0, d < 0, d >= 0, d > 0, d <= 0};
            return taken[(op >= IFNULL ? op - IFNULL : op - IFEQ) % 6] ? code.indexOf(((JumpInsnNode) in).label) : pc;
        } else if (in instanceof MethodInsnNode) {
            MethodInsnNode mi = (MethodInsnNode) in;
            Object[] args = new Object[Type.getArgumentTypes(mi.desc).length + (op == INVOKESTATIC ? 0 : 1)];
            for (int i = args.length - 1; i >= 0; i--) {
                args[i] = st.pop();
            }
            // Only INVOKEVIRTUAL looks up the receiver's class in this stub, unlike the JVM, which
            // also picks an INVOKEINTERFACE target from the receiver.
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
        } else if (in instanceof FieldInsnNode) {
            String name = ((FieldInsnNode) in).name;
            // GETSTATIC and PUTSTATIC also pop an object here, as the instance forms do, unlike
            // the JVM, where static field access takes no object from the stack.
            v = st.pop();
            if (op == GETFIELD) {
                st.push(((Obj) v).get(name));
            } else {
                ((Obj) st.pop()).put(name, v);
            }
        } else if (in instanceof TypeInsnNode) {
            String type = ((TypeInsnNode) in).desc;
            v = op == NEW ? allocate(type) : st.pop();
            if (op == CHECKCAST && v != null && !isInstance(v, type)) {
                throw new ClassCastException();
            }
            st.push(op == ANEWARRAY ? new Object[(Integer) v] : op == INSTANCEOF ? (Object) (isInstance(v, type) ? 1 : 0) : v);
        } else if (op == ARRAYLENGTH) {
            st.push(Array.getLength(st.pop()));
        } else if (op >= 0) {
            // ATHROW lands here in this stub, and InternalError is an Error that execute does not
            // catch, so a throw ends the host run, unlike the JVM, where it reaches a matching
            // catch.
            throw new InternalError("opcode " + op);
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
                    inputs = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toArray();
                }
                int n = (Integer) a[0];
                return strs(Arrays.copyOf(inputs, n < 0 ? inputs.length : Math.min(n, inputs.length)));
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
                char type = desc.charAt(1);
                return str(type == 'Z' ? String.valueOf(v != 0) : type == 'C' ? String.valueOf((char) v) : String.valueOf(v));
        }
    }
}
