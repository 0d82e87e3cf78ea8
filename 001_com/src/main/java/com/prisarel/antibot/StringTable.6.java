/*
 * Resolves method handles and call sites on first use and caches them, so that the static
 * decryptString methods can invoke a target that takes an int and a long and returns a String.
 * bootstrapHandle finds a static method "c" whose shape is built by bootstrapType. Each
 * decryptString method passes that handle, a lookup on this class, a one-character name and the
 * type from decryptType to CallSiteLinker.site, then invokes the target of the call site it gets
 * back. Results and linkage failures are stored through CallSiteLinker.keep in numbered cells of
 * CallSiteLinker.cells, which every method shares: cell 1 holds the bootstrap handle, and each of
 * cells 0 and 2 to 30 holds one call site.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * The class gives ByteArrayTag as the type argument of AbstractCheck. None of the shown members
 * touch anything inherited, and all of them are private and static.
 */
public class StringTable extends AbstractCheck<ByteArrayTag> {

    /**
     * Casts any Throwable to the type parameter T and throws it, so a checked exception can leave
     * a method that does not declare it. Because T is erased, the cast is not checked at run time
     * and the same object is thrown. The RuntimeException return type only lets a caller write
     * "throw rethrow(e)"; the method never returns normally.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site is linked once through the bootstrap handle and cached in its own cell.
    private static String decryptString0(int index, long key) {
        CallSiteLinker linker;
        // Cell 0 belongs to this method alone. Cell 1 is taken by bootstrapHandle, so the later
        // methods are shifted by one: decryptStringN uses cell N+1, and decryptString29 therefore
        // uses cell 30.
        if ((linker = CallSiteLinker.cells.get(0)) == null) {
            try {
                // bootstrapHandle is evaluated first as an argument, so a first call can fill cell
                // 1 and then cell 0. Only LinkageError is caught here; any other exception thrown
                // while linking stores nothing in cell 0, and the next call runs the lookup again.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // The error is kept in place of a call site, so later calls find a non-null cell
                // and do not try to link again.
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact matches the call's own symbolic type, so the int and long arguments and
            // the String cast must stay exactly as written to equal decryptType(). Changing the
            // cast to Object or passing index as a long would make the types differ and raise
            // WrongMethodTypeException. getTarget is read on every call, so a target that the call
            // site changes later is picked up.
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            // invokeExact is declared to throw Throwable, so everything it raises is caught and
            // handed to CallSiteLinker.pass. The result of pass is thrown, which lets the compiler
            // see that this path never reaches the end of the method without a return.
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Looks up the static bootstrap method "c" of this class.
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(1)) == null) {
            try {
                // findStatic needs a static method named "c" in StringTable whose type equals
                // bootstrapType() exactly: (Lookup, String, MethodType) returning Object. A method
                // with a narrower return type, such as CallSite, would not match.
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringTable.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // NoSuchMethodException and IllegalAccessException are
                // ReflectiveOperationExceptions. They go through CallSiteLinker.failure before
                // being kept, while a LinkageError below is kept as it is. The two catch clauses
                // cannot overlap, because one type is an Exception and the other an Error.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        // The decryptString methods call this only while their own cell is still empty. Once cell
        // 1 is set, the lookup is skipped and the stored handle is returned.
        return ((MethodHandle) linker.get());
    }

    /**
     * A new type is built on each call. The three parameters are what a bootstrap method receives
     * when a call site is linked: the caller's lookup, a name and the requested call site type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters;
        parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return (MethodType.methodType(Object.class, parameters));
    }

    /**
     * Gives the type that every call site must have, (int, long) returning String. It has to agree
     * with the argument and cast types used at each invokeExact below.
     */
    private static MethodType decryptType() {
        final Class<?>[] parameters;
        parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return (MethodType.methodType(String.class, parameters));
    }

    /**
     * Follows the same steps as decryptString0, but with cell 2 and its own name literal.
     */
    private static String decryptString1(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(2)) == null) {
            try {
                // The lookup is created here, inside StringTable, so the bootstrap method sees
                // this class as the caller it links for.
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 3. Each method needs its own cell number: if two methods shared one, the second
     * would find the cell filled, skip linking and use the first method's call site.
     */
    private static String decryptString2(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(3)) == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 4, filled through the same path of bootstrapHandle, site and keep.
     */
    private static String decryptString3(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(4)) == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 5. On a later call the only work left before invoking is the cells.get check.
     */
    private static String decryptString4(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(5)) == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 6. If linking failed on the first call, the kept error is what linker.get()
     * returns from then on, because the cell is never cleared here.
     */
    private static String decryptString5(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(6)) == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The index and key are passed to the target unchanged; this class does not read or check them
     * itself.
     */
    private static String decryptString6(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(7)) == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Passes the same name literal as decryptString0 but uses cell 8, so the two methods get
     * separately linked call sites. The literals of decryptString7 to decryptString13 repeat those
     * of decryptString0 to decryptString6 in the same order.
     */
    private static String decryptString7(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(8)) == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 9, with the literal that decryptString1 also passes.
     */
    private static String decryptString8(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(9)) == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString9(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(10)) == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 11. Like every method here, it catches only LinkageError around the linking step.
     */
    private static String decryptString10(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(11)) == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString11(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(12)) == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 13, with the same literal as decryptString5.
     */
    private static String decryptString12(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(13)) == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 14, the last of the methods whose literal repeats an earlier one, here that of
     * decryptString6.
     */
    private static String decryptString13(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(14)) == null) {
            try {
                linker = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * From this method on, each literal is one that no earlier method passes. This one uses cell
     * 15.
     */
    private static String decryptString14(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(15)) == null) {
            try {
                linker = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 16. Whatever the target returns must be a String, or the cast in the call
     * expression fails at link time.
     */
    private static String decryptString15(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(16)) == null) {
            try {
                linker = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString16(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(17)) == null) {
            try {
                linker = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 18. bootstrapHandle is called here only if cell 18 is empty, so after the first
     * call no lookup or bootstrap method is involved.
     */
    private static String decryptString17(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(18)) == null) {
            try {
                linker = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString18(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(19)) == null) {
            try {
                linker = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 20.
     */
    private static String decryptString19(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(20)) == null) {
            try {
                linker = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString20(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(21)) == null) {
            try {
                linker = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 22. Any Throwable from the target, checked or not, leaves through
     * CallSiteLinker.pass.
     */
    private static String decryptString21(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(22)) == null) {
            try {
                linker = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString22(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(23)) == null) {
            try {
                linker = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 24.
     */
    private static String decryptString23(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(24)) == null) {
            try {
                linker = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(24, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString24(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(25)) == null) {
            try {
                linker = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(25, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 26, stored on first use through the same keep call as every other method.
     */
    private static String decryptString25(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(26)) == null) {
            try {
                linker = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(26, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString26(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(27)) == null) {
            try {
                linker = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(27, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 28.
     */
    private static String decryptString27(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(28)) == null) {
            try {
                linker = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(28, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString28(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(29)) == null) {
            try {
                linker = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(29, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses cell 30, the highest cell in use in this class; a method added after this one would
     * take cell 31.
     */
    private static String decryptString29(int index, long key) {
        CallSiteLinker linker;
        if ((linker = CallSiteLinker.cells.get(30)) == null) {
            try {
                linker = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(30, null, error);
            }
        }
        try {
            return ((String) ((CallSite) linker.get()).getTarget().invokeExact(index, key));
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

}
