/*
 * Routes calls through lazily linked call sites: each siteString method takes an int and a long,
 * links its own call site on first use through the shared bootstrap handle, and invokes the linked
 * target to get a String. The nested CallSiteCell keeps one slot per site index in a shared atomic
 * array, and only the first result stored for an index is kept. A linking failure is cached in
 * that slot and rethrown on every later call. Linking goes through CallSiteCell.site, which checks
 * what the bootstrap returns, and failures from the target are rethrown unchanged through
 * CallSiteCell.pass.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CaptchaConstants {

    /**
     * The slot index is the method suffix plus one (101 gives 102), and a null slot means it is
     * not linked yet. Two threads may both link on first use, but keep stores only the first
     * result, so both then use the same cell. A LinkageError from linking is cached in place of
     * the site, so later calls rethrow it without linking again. Other Errors escape without being
     * cached, so the next call tries again.
     */
    private static String siteString101(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(102);
        if (cell == null) {
            try {
                // The arguments after the bootstrap handle reach it as lookup, name and type, and
                // site compares the target's type against the third of these.
                cell = CallSiteCell.keep(102, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(102, null, failure);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long)String, matching the
            // parameters and the cast here, or it throws WrongMethodTypeException. cell.get()
            // throws a cached LinkageError inside this try, so that error also leaves through pass
            // unchanged.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // The RuntimeException type argument lets the compiler accept rethrowing any Throwable
            // here, including a WrongMethodTypeException or a checked exception from the target.
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * This is the same pattern on slot 101. Each slot links and fails on its own, so a failure
     * here leaves the other methods unaffected.
     */
    private static String siteString100(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(101);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(101, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(101, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * These methods use slots 86 through 102, all below the array length of 103.
     */
    private static String siteString99(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(100);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(100, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(100, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 99. Each method passes its own name to the bootstrap, so each slot links a separate
     * site even though the bootstrap handle is shared.
     */
    private static String siteString98(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(99);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(99, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(99, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString97(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(98);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(98, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(98, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString96(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(97);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(97, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(97, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString95(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(96);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(96, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(96, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 95. A concurrent first call from another method touches a different array element, so
     * the two calls never contend in keep.
     */
    private static String siteString94(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(95);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(95, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(95, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString93(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(94);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(94, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(94, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString92(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(93);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(93, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(93, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString91(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(92);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(92, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(92, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString90(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(91);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(91, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(91, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString89(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(90);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(90, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(90, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString88(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(89);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(89, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(89, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString87(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(88);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(88, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(88, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString86(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(87);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(87, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(87, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 86 is the lowest these methods use. An index of 103 or more would make cells.get throw
     * IndexOutOfBoundsException.
     */
    private static String siteString85(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(86);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(86, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteCell.keep(86, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    // Caches, per call-site index, either the linked call site or the error raised while linking it.
    private static final class CallSiteCell {
        /**
         * A length of 103 covers indices 0 through 102. Entries start null and are set only once,
         * by keep.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(103);
        /**
         * Holds the linked CallSite on success and null when linking failed.
         */
        final Object value;
        /**
         * This is non-null only for a failed link. get rethrows this same instance every time, so
         * all callers see one stack trace.
         */
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so a losing thread's new cell is discarded
         * and the re-read returns the winner's cell. Callers must use the returned cell, not what
         * they passed in.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A cell holding an error never hands out its value, even if one was stored.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Invokes bootstrap with arguments, expected as lookup, name and method type. A result
         * that is not a CallSite, or whose target type differs from arguments[2], raises a
         * RuntimeException that the last catch wraps in BootstrapMethodError. That makes it a
         * LinkageError, so callers cache it. Errors thrown by the bootstrap itself pass through as
         * they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Resolves a constant value instead of a call site. The bootstrap must take at least two
         * parameters with a Lookup first, and arguments[2] is the Class the value should have.
         * Passing the result through identity(returnType).invoke applies invoke's conversions, so
         * a wrong reference type becomes a ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    // This is already an Error, so the first catch rethrows it as it is, without
                    // wrapping.
                    throw new BootstrapMethodError();
                }
                Class<?> returnType = (Class<?>) arguments[2];
                return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error, and a LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. These exception
         * types don't overlap, so at most one override applies.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error has no cause yet, so initCause cannot fail. It records the underlying
            // cause, or the exception itself when there is none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unchanged. T is inferred as RuntimeException at call sites and
         * the cast is erased, so no checked exception needs declaring and nothing gets wrapped.
         * The RuntimeException return type lets callers write throw pass(...), so the compiler
         * sees that branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
