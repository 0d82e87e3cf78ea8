/*
 * Resolves String values through call sites that are linked on first use and cached by index. Each
 * resolveString method reads its own cell of CallSiteCache.cells. If the cell is empty, the method
 * asks CallSiteCache.site to run the handle from bootstrapHandle() with a lookup, a name and the
 * type from callSiteType(), then stores either the call site or the LinkageError that linking
 * threw. The stored call site's target is then invoked exactly with the method's int and long
 * arguments. A cell is written at most once, so a failed link keeps failing with the same error
 * and a successful one is reused for every later call.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each resolveString method here owns exactly one cell index, from 74 for resolveString73 up to
 * 102 for resolveString101, so the index is always one more than the number in the method name and
 * no two methods share a cell.
 */
public class CaptchaConfig {

    /**
     * Returns the String produced by the cell-74 call site's target for the given symbol and hash;
     * the first call links the site and later calls reuse it.
     */
    private static String resolveString73(int symbol, long hash) {
        // A volatile read of the slot; null means no thread has stored a result for this index
        // yet.
        CallSiteCache cached = CallSiteCache.cells.get(74);
        // Two threads can both see null and both link, because the check and the store are not
        // under a lock; keep lets only one stored result survive, so the bootstrap handle may run
        // more than once but every caller ends up with the same cached entry.
        if (cached == null) {
            try {
                // The three varargs become params[0], params[1] and params[2] inside site: this
                // class's lookup, the name, and the type from callSiteType(), which site compares
                // against the linked target's type.
                cached = CallSiteCache.keep(74, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is cached; site turns every non-Error failure into
                // BootstrapMethodError, itself a LinkageError, so ordinary bootstrap failures land
                // here while other Errors propagate and leave the cell empty.
                cached = CallSiteCache.keep(74, null, error);
            }
        }

        // get() rethrows a cached LinkageError here, inside the try, so it reaches pass and leaves
        // unchanged like any exception from the target.
        try {
            // invokeExact matches the symbolic type (int,long)String formed by the argument types
            // and the String cast; if callSiteType() describes any other type, site accepts the
            // call site but this call throws WrongMethodTypeException on every use.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            // pass never returns; writing throw lets the compiler see that the method cannot fall
            // through, while checked and unchecked throwables both escape unwrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps as resolveString73, bound to cell 75; the index appears in the get and in both
     * keep calls, and all three must stay equal.
     */
    private static String resolveString74(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(75);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(75, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(75, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 76; if the index read differed from the index written, the read cell would stay empty
     * and the method would relink on each call.
     */
    private static String resolveString75(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(76);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(76, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(76, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 77; an OutOfMemoryError or other non-linkage Error raised while linking is not caught
     * here, so the cell stays empty and the next call tries again.
     */
    private static String resolveString76(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(77);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(77, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(77, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 78; once this cell holds an error, no later call retries linking, because the null
     * check is the only path into site.
     */
    private static String resolveString77(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(78);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(78, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(78, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 79; getTarget is read on every call rather than cached, so a call site whose target can
     * change is followed on each call.
     */
    private static String resolveString78(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(79);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(79, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(79, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 80; symbol and hash are passed straight through to the target, which alone decides the
     * result, so this method applies no check of its own to their values.
     */
    private static String resolveString79(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(80);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(80, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(80, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 81; correctness under concurrent first calls rests on keep's compareAndSet, not on this
     * null check.
     */
    private static String resolveString80(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(81);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(81, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(81, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 82; MethodHandles.lookup() is taken inside this method, so the bootstrap receives a
     * lookup with this class's own access.
     */
    private static String resolveString81(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(82);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(82, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(82, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 83, linked independently of every other resolveString method; calling one never links
     * another.
     */
    private static String resolveString82(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(83);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(83, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(83, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 84; bootstrapHandle() and callSiteType() are evaluated only while this cell is empty,
     * once per linking attempt.
     */
    private static String resolveString83(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(84);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(84, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(84, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString84(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(85);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(85, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(85, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString85(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(86);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(86, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(86, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString86(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(87);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(87, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(87, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString87(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(88);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(88, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(88, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 89; a thread that finds the cell filled never calls bootstrapHandle() or
     * callSiteType(), so after the first call the work is one array read, one get and the
     * invocation.
     */
    private static String resolveString88(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(89);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(89, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(89, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString89(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(90);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(90, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(90, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString90(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(91);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(91, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(91, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString91(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(92);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(92, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(92, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 93; like every resolveString method, it never clears its cell, so a linked call site
     * stays cached for as long as the static array lives.
     */
    private static String resolveString92(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(93);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(93, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(93, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 94; this method, resolveString96 and resolveString101 pass the same name argument, yet
     * each keeps its own cell, so each links and caches a separate call site.
     */
    private static String resolveString93(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(94);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(94, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(94, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 95 shares its name argument with resolveString97 at cell 98, and the two are still
     * linked and cached separately.
     */
    private static String resolveString94(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(95);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(95, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(95, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString95(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(96);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(96, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(96, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 97, a separate entry from cell 94 despite the shared name argument.
     */
    private static String resolveString96(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(97);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(97, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(97, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString97(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(98);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(98, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(98, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString98(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(99);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(99, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(99, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 100 passes the same name argument as resolveString73; sharing a name never shares a
     * cache entry.
     */
    private static String resolveString99(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(100);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(100, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(100, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveString100(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(101);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(101, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(101, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 102, the highest index used here; cells holds 103 slots, so 102 is the last valid index
     * and any higher one throws IndexOutOfBoundsException.
     */
    private static String resolveString101(int symbol, long hash) {
        CallSiteCache cached = CallSiteCache.cells.get(102);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(102, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(102, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(symbol, hash);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Holds a lazily linked call site for each index, or the linkage error it failed with.
     */
    private static final class CallSiteCache {
        /**
         * One slot per index from 0 to 102, all starting null; AtomicReferenceArray gives each
         * slot volatile reads and compareAndSet, so a stored entry is seen by other threads. Only
         * indices 74 to 102 are read by the resolveString methods above.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(103);

        /**
         * The linked CallSite on success, or null when error is set; it is typed Object, so
         * callers cast it.
         */
        final Object value;
        /**
         * Non-null exactly when linking failed; get() throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result for an index wins; later ones are discarded.
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            // Reads the slot again instead of returning the new object, so a thread that lost the
            // race gets the winner's entry: if thread A stores a call site and thread B then tries
            // to store an error, both threads get A's call site.
            return cells.get(index);
        }

        Object get() {
            // The same error instance is thrown on every call, so its stack trace points at the
            // first failed link, not at the current caller.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a Java bootstrap method that must return a CallSite whose target type
         * equals params[2].
         *
         * @throws Error If bootstrapping caused an Error, that error is raised
         * @throws BootstrapMethodError If bootstrapping caused any other Throwable,
         *     including a result that is not a CallSite or has the wrong type
         */
        static Object site(MethodHandle m, Object... params) {
            try {
                // invokeWithArguments spreads params as separate arguments, so the bootstrap
                // handle receives the lookup, the name and the type in that order.
                Object result = m.invokeWithArguments(params);

                // Thrown inside the try so the catch below wraps it in BootstrapMethodError; a
                // null result also fails here because instanceof is false for null.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // MethodType.equals compares the return and parameter types; a target of
                // (int,long)Object checked against an expected (int,long)String fails here and is
                // wrapped like the cast failure.
                if (!((CallSite) result).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                // Errors pass through unchanged, so a LinkageError thrown by the bootstrap itself
                // reaches the caller's LinkageError catch with its own type.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Invokes a Java bootstrap method that must take a Lookup first and returns its
         * result converted to the class given in params[2].
         *
         * @throws Error If bootstrapping caused an Error, that error is raised
         * @throws BootstrapMethodError If the bootstrap method has the wrong shape or
         *     bootstrapping caused any other Throwable
         */
        static Object constant(MethodHandle m, Object... params) {
            try {
                // The bootstrap handle's own type is inspected before it is run.
                MethodType type = m.type();

                // Requires at least two parameters with a Lookup first; any other shape fails
                // before the bootstrap runs, and the BootstrapMethodError thrown here carries no
                // cause or message and is rethrown as is by the Error catch.
                if (type.parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup.class) {
                    // identity(params[2]) has type (C)C and invoke adapts the bootstrap's result
                    // to it, so a reference result is cast to C and a boxed result is unboxed when
                    // C is primitive, then boxed again for the Object return; a mismatch throws
                    // ClassCastException, which the catch wraps.
                    Object result = MethodHandles.identity((Class) params[2]).invoke(m.invokeWithArguments(params));
                    return result;
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflection failure to a LinkageError. If its cause is a LinkageError,
         * that cause is returned; otherwise a matching LinkageError subtype is created
         * from the exception's message.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is handed back as is, so the original error type and stack
            // trace survive.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            } else {
                // The default used when the exception is none of the three kinds tested below.
                LinkageError err = new IncompatibleClassChangeError(roe.getMessage());

                // Later tests overwrite earlier ones, but an exception matches at most one of
                // these three unrelated subclasses of ReflectiveOperationException, so their order
                // has no effect.
                if (roe instanceof IllegalAccessException) {
                    err = new IllegalAccessError(roe.getMessage());
                }

                if (roe instanceof NoSuchMethodException) err = new NoSuchMethodError(roe.getMessage());
                if (roe instanceof NoSuchFieldException) err = new NoSuchFieldError(roe.getMessage());
                // The cause is the exception's own cause when present, else the exception itself;
                // a NoSuchFieldException with no cause yields a NoSuchFieldError whose cause is
                // that exception. initCause succeeds because the message constructors leave the
                // cause unset.
                err.initCause(roe.getCause() == null ? roe : roe.getCause());
                return err;
            }
        }

        // Rethrows any throwable without the compiler demanding it be declared.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so the throwable is thrown unchanged; because callers don't
            // name T, it is inferred as RuntimeException and no checked exception needs declaring.
            // The RuntimeException return type lets callers write throw pass(t), though the method
            // never returns.
            throw (T) throwable;
        }
    }
}
