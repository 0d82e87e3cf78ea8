/*
 * Links and invokes a set of lazily bootstrapped call sites, each taking an int and a long and
 * returning a String. Every stringSite method reads its own slot in the shared Linkage.cells
 * array. On first use it runs the bootstrap handle with a fresh lookup, a string constant and the
 * site type, then stores either the resulting CallSite or the LinkageError that was raised. Later
 * calls reuse the stored outcome, so a failed bootstrap rethrows the same error rather than
 * retrying. The stored CallSite's current target is invoked with invokeExact, and anything it
 * throws is rethrown through Linkage.pass without wrapping.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AntiBotState {

    /**
     * Uses cell 80, one past the method's numeric suffix. Every stringSite method here follows
     * that offset, so stringSite101 uses cell 102, the last index of the 103-slot array. A null
     * cell means no outcome is stored yet, so the bootstrap runs. Concurrent first callers may
     * each run it, but keep hands all of them whichever outcome was stored first.
     */
    private static String stringSite79(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(80);
        if (linked == null) {
            try {
                // Linkage.site accepts only a CallSite whose target type equals siteType().
                // invokeExact below succeeds only if that type is exactly (int, long) String;
                // otherwise the call fails with WrongMethodTypeException.
                linked = Linkage.keep(80, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is cached here. site wraps non-Error failures in
                // BootstrapMethodError, which is a LinkageError. Other Errors escape without being
                // stored, so the cell stays null and the next call bootstraps again.
                linked = Linkage.keep(80, null, error);
            }
        }
        try {
            // get() throws the cached LinkageError when linking failed, so a failed site fails on
            // every call. getTarget() is read on each call, so a retargeted mutable or volatile
            // call site takes effect on the next invocation.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            // pass rethrows the throwable itself, whether checked or unchecked.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 81. Passes the same constant as stringSite86, stringSite91 and stringSite97, but each
     * of these keeps its own cell, so the bootstrap runs separately for each method.
     */
    private static String stringSite80(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(81);
        if (linked == null) {
            try {
                linked = Linkage.keep(81, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 82. Shares its constant with stringSite87, stringSite92 and stringSite98, each linked
     * independently.
     */
    private static String stringSite81(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(82);
        if (linked == null) {
            try {
                linked = Linkage.keep(82, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 83. Shares its constant with stringSite88, stringSite93 and stringSite99.
     */
    private static String stringSite82(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(83);
        if (linked == null) {
            try {
                linked = Linkage.keep(83, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 84. Shares its constant with stringSite89, stringSite94 and stringSite100.
     */
    private static String stringSite83(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(84);
        if (linked == null) {
            try {
                linked = Linkage.keep(84, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 85. Shares its constant with stringSite90, stringSite95 and stringSite101.
     */
    private static String stringSite84(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(85);
        if (linked == null) {
            try {
                linked = Linkage.keep(85, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 86. Shares its constant only with stringSite96.
     */
    private static String stringSite85(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(86);
        if (linked == null) {
            try {
                linked = Linkage.keep(86, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 87. An error cached here does not affect stringSite80, even though the constant
     * matches, because the two use different cells.
     */
    private static String stringSite86(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(87);
        if (linked == null) {
            try {
                linked = Linkage.keep(87, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 88. Same constant as stringSite81, linked separately.
     */
    private static String stringSite87(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(88);
        if (linked == null) {
            try {
                linked = Linkage.keep(88, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 89. Same constant as stringSite82, linked separately.
     */
    private static String stringSite88(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(89);
        if (linked == null) {
            try {
                linked = Linkage.keep(89, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 90. Same constant as stringSite83, linked separately.
     */
    private static String stringSite89(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(90);
        if (linked == null) {
            try {
                linked = Linkage.keep(90, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 91. Same constant as stringSite84, linked separately.
     */
    private static String stringSite90(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(91);
        if (linked == null) {
            try {
                linked = Linkage.keep(91, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 92. Third method passing the constant first used by stringSite80.
     */
    private static String stringSite91(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(92);
        if (linked == null) {
            try {
                linked = Linkage.keep(92, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite92(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(93);
        if (linked == null) {
            try {
                linked = Linkage.keep(93, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite93(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(94);
        if (linked == null) {
            try {
                linked = Linkage.keep(94, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite94(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(95);
        if (linked == null) {
            try {
                linked = Linkage.keep(95, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite95(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(96);
        if (linked == null) {
            try {
                linked = Linkage.keep(96, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 97. Same constant as stringSite85.
     */
    private static String stringSite96(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(97);
        if (linked == null) {
            try {
                linked = Linkage.keep(97, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite97(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(98);
        if (linked == null) {
            try {
                linked = Linkage.keep(98, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(98, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite98(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(99);
        if (linked == null) {
            try {
                linked = Linkage.keep(99, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(99, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite99(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(100);
        if (linked == null) {
            try {
                linked = Linkage.keep(100, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(100, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 101. Fourth method passing the constant first used by stringSite83.
     */
    private static String stringSite100(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(101);
        if (linked == null) {
            try {
                linked = Linkage.keep(101, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(101, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 102, the highest index the array allows.
     */
    private static String stringSite101(int intArg, long longArg) {
        Linkage linked = Linkage.cells.get(102);
        if (linked == null) {
            try {
                linked = Linkage.keep(102, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(102, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intArg, longArg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites: each cell holds either the bootstrapped value
     * or the linkage error that the bootstrap raised.
     */
    private static final class Linkage {
        /**
         * Slots run from 0 to 102, and the stringSite methods use 80 through 102. An index outside
         * that range throws IndexOutOfBoundsException from get or compareAndSet. keep only fills a
         * null slot, so once filled a slot keeps its first outcome.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(103);
        /**
         * The linked CallSite, or null when linking failed.
         */
        final Object value;
        /**
         * Non-null exactly when linking failed, because every keep call shown passes either a site
         * result or a caught error. get() checks it first.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result for a cell wins; later ones are discarded.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the slot is still null. A losing thread's new
            // Linkage is dropped, and the thread reads back the winner's. Every caller of one slot
            // therefore sees the same outcome, even if one thread stored an error and another a
            // call site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Throws the stored error object itself, so its stack trace points at the first failed
            // link, not at the current call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * In every call shown, arguments holds the lookup, the name constant and the site type, in
         * that order, so arguments[2] is the expected target type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array over the handle's parameters. A handle
                // with a different arity or incompatible parameter types fails here, and that
                // failure is wrapped below.
                Object made = bootstrap.invokeWithArguments(arguments);
                // A null result also fails this instanceof test.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The comparison uses equals on the method types, so a type that differs only by a
                // boxed or widened parameter is still rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unwrapped, so a LinkageError from the bootstrap itself
                // becomes the cached error.
                throw error;
            } catch (Throwable thrown) {
                // The ClassCastException and WrongMethodTypeException thrown above are not Errors,
                // so they arrive here and end up inside a BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks the bootstrap's shape, calls it, and passes the result through an identity handle
         * for the class in arguments[2]. invoke adapts the Object result to that class, so for a
         * reference class a result of another type raises ClassCastException, which is then
         * wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // This check runs before the bootstrap is invoked. A handle with fewer than two
                // parameters, or without Lookup first, is never called and fails with a bare
                // BootstrapMethodError, which the Error clause rethrows.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and any other type becomes IncompatibleClassChangeError, each keeping
         * the original message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from the fallback type. The three checks below are sibling exception types,
            // so at most one of them overwrites it.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original's cause when present, otherwise the exception
            // itself. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so no check happens at run time and the original throwable
            // leaves unchanged. The RuntimeException return type lets callers write throw
            // pass(...), so the compiler treats the path as ended.
            throw (T) thrown;
        }
    }
}
