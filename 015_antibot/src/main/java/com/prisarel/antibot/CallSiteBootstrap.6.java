/*
 * Returns String values through call sites that are linked lazily and then cached. Each
 * resolveStringN method owns one slot in the shared CallSiteCell.cells table. On first use it
 * links that slot by invoking the handle from bootstrapHandle() with this class's lookup, a
 * one-character name and bootstrapType(). After that it calls the linked target with its int and
 * long arguments. A link failure that is a LinkageError is stored in the slot and rethrown on
 * every later call. Once a slot is filled it never changes, so callers can use these methods from
 * any thread in any order.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each resolveStringN reads and fills slot N+1 of CallSiteCell.cells, so every method needs its
 * own index. Two methods sharing an index would share whichever target was stored first, even if
 * their name arguments differ.
 */
public class CallSiteBootstrap {

    /**
     * Uses slot 6. The null check is only a fast path: a stored cell is never replaced, so after
     * the first link, whether it succeeded or failed, later calls skip bootstrapping entirely.
     */
    private static String resolveString5(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                // The lookup is created here, so the bootstrap sees CallSiteBootstrap as the
                // caller. site() rejects any result whose target type differs from
                // bootstrapType(), so what gets stored is always a CallSite of that type.
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError e) {
                // BootstrapMethodError, which site() uses to wrap failures, is a LinkageError, so
                // those failures are cached too. Any other Error escapes without storing a cell,
                // and the next call tries linking again.
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            // cell.get() rethrows a cached error. invokeExact requires the target type to be
            // exactly (int, long)String; if it differs, WrongMethodTypeException is thrown and
            // passed up unchanged.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            // pass rethrows t as it is, whether checked or not. The throw keyword here only lets
            // the compiler see that the method cannot fall through.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same steps as resolveString5, but on slot 7 with its own name argument.
     */
    private static String resolveString6(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same steps on slot 8.
     */
    private static String resolveString7(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same steps on slot 9.
     */
    private static String resolveString8(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 10, with the same name argument as resolveString5. Because the slots differ, the two
     * link separately and the bootstrap runs once for each.
     */
    private static String resolveString9(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 11; it shares its name argument with resolveString6 but links on its own.
     */
    private static String resolveString10(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 12; it shares its name argument with resolveString7 but links on its own.
     */
    private static String resolveString11(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 13; it shares its name argument with resolveString8 but links on its own.
     */
    private static String resolveString12(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 14, with a name argument not used by the methods above it.
     */
    private static String resolveString13(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 15, with another new name argument.
     */
    private static String resolveString14(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 16, with another new name argument.
     */
    private static String resolveString15(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 17; this begins another run through the same name arguments used from resolveString5
     * onward.
     */
    private static String resolveString16(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 18, paired by name argument with resolveString6 and resolveString10.
     */
    private static String resolveString17(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 19, paired by name argument with resolveString7 and resolveString11.
     */
    private static String resolveString18(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 20, paired by name argument with resolveString8 and resolveString12.
     */
    private static String resolveString19(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 21, sharing its name argument with resolveString13.
     */
    private static String resolveString20(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 22, sharing its name argument with resolveString14.
     */
    private static String resolveString21(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 23, sharing its name argument with resolveString15.
     */
    private static String resolveString22(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 24, the only slot in this class linked with this name argument.
     */
    private static String resolveString23(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 25, again with resolveString5's name argument.
     */
    private static String resolveString24(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 26, again with resolveString6's name argument.
     */
    private static String resolveString25(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 27, again with resolveString7's name argument.
     */
    private static String resolveString26(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 28, the highest index in the table. It uses resolveString8's name argument.
     */
    private static String resolveString27(int argIdx, long dictKey) {
        CallSiteCell cell = CallSiteCell.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(argIdx, dictKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    // Lazily linked call sites, one slot per index; a linkage failure is cached and rethrown on each use.
    private static final class CallSiteCell {

        /**
         * A length of 29 allows indices 0 to 28. Calling get or compareAndSet with index 29 or
         * higher throws IndexOutOfBoundsException, so adding a resolver past slot 28 means
         * enlarging this array.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(29);

        /**
         * Set by a successful link, in which case error is null. site() only returns non-null
         * CallSite objects, so null here means the link failed.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Settles races without locks. For example, threads A and B both see slot 6 empty and both
         * link. A's compareAndSet succeeds and B's fails, and both return A's cell, so every
         * caller ends up with the same CallSite.
         */
        static CallSiteCell keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteCell(value, error));
            return cells.get(idx);
        }

        Object get() {
            // The same stored error object is thrown each time, so every caller sees the stack
            // trace from the first failed link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Callers pass the arguments in the order (lookup, name, type), which makes
                // args[2] the expected method type checked below.
                Object result = bootstrap.invokeWithArguments(args);
                // A null or non-CallSite result fails here. The ClassCastException is not an
                // Error, so it is wrapped as BootstrapMethodError below.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // Compares the target's type with args[2] using equals, so any difference in
                // parameter or return types fails the link.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Resolves a value instead of a call site. The bootstrap result is passed through identity
         * for the class in args[2], and invoke applies the usual asType conversions. For example,
         * an Integer result with int.class comes back as an Integer, while a Long result would
         * raise ClassCastException, which is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters; otherwise it
                // is rejected before being invoked.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into the matching linkage error. For example, a
         * NoSuchMethodException with message m and no cause becomes NoSuchMethodError(m), with
         * that exception as its cause. If the cause is already a LinkageError, it is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            // IncompatibleClassChangeError is the fallback for exception kinds not matched by the
            // checks below.
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                e = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                e = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                e = new NoSuchFieldError(ex.getMessage());
            // initCause succeeds because each error above was built with only a message, which
            // leaves its cause unset.
            e.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return e;
        }

        // Rethrows any throwable without having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so nothing is checked at runtime and t leaves with its real
            // type. At a call like throw pass(t), T is inferred as RuntimeException, so callers
            // never declare checked exceptions.
            throw (T) t;
        }
    }
}
