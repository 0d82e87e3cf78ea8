/*
 * Resolves a set of private string-returning helpers through lazily linked call sites, each
 * memoised in its own slot of a shared static atomic array. On a helper's first call it passes
 * MethodHandles.lookup(), a short name string and the value of callSiteType() to the handle from
 * bootstrapHandle(). It checks that the result is a CallSite of the requested type, then stores
 * either that call site or the LinkageError raised while linking. Later calls read the slot and
 * invoke the call site's current target exactly with the caller's int and long. The first entry
 * stored in a slot is kept for good, so a recorded failure is rethrown rather than retried.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Has no instance state; the helpers share only the static slot array of the nested cache, so all
 * coordination between threads goes through that array.
 */
public class AntiBotSettings {

    // Holds each lazily linked call site, or the error its linking raised, in a fixed slot.
    private static final class CallSiteCache {
        /**
         * Fixed at 104 slots, so any slot index must lie in 0..103 or get and compareAndSet throw
         * IndexOutOfBoundsException. A null slot means not yet linked; once filled, a slot never
         * changes because keep only replaces null.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(104);
        /**
         * The linked CallSite, kept as Object; null when the entry records a failure instead.
         */
        final Object value;
        /**
         * Non-null only for a failed link, in which case get throws it and value is never
         * returned.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes with a single compare-and-set from null and then rereads the slot, so when two
         * threads link the same slot at once both use whichever entry landed first. For example,
         * if thread A stores a call site and thread B then tries to store an error, B's store
         * fails and B gets A's call site back.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a cached failure: the same LinkageError instance is thrown on every call, so a
         * slot that failed once never attempts linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with the arguments in the order the helpers pass them (lookup,
         * name, type), and accepts the result only as a CallSite whose target type equals the
         * third argument.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The ClassCastException and WrongMethodTypeException raised in this block are not
                // Errors, so the catch below wraps them in BootstrapMethodError; callers therefore
                // see every rejected result as a LinkageError they can cache.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // MethodType equality compares the return and every parameter type, so a target of
                // (int,long)Object is rejected against a request of (int,long)String.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters and MethodHandles.Lookup first;
         * otherwise it throws a bare BootstrapMethodError, which the Error catch passes through
         * unchanged.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Routes the bootstrap's result through an identity handle of the class in
                // arguments[2], so the value is cast, or unboxed for a primitive class, to that
                // type before returning boxed as Object; a mismatch throws ClassCastException,
                // which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError already carried as the
         * cause is returned as is; otherwise the error type follows the exception type, falling
         * back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The three checks test unrelated exception classes, so at most one replaces the
            // fallback; a NoSuchFieldException, for example, yields a NoSuchFieldError with the
            // same message.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause becomes the exception's own cause when present, else the exception itself,
            // so the original stack trace stays reachable from the error.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unwrapped, because the cast to T is erased at run time and
         * checked exceptions escape undeclared. It never returns normally; the RuntimeException
         * return type only lets callers write throw pass(x) so the compiler sees the catch block
         * end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Uses slot 72, one above the number in its name, a pattern every helper below follows. A miss
     * links and stores a call site, and a LinkageError is stored in its place so the failure is
     * replayed on later calls.
     */
    @SuppressWarnings("unused")
    private static String linkedString71(int index, long key) {
        // Reading the slot once into a local means the null check and the later use see the same
        // entry, even if another thread stores in between.
        CallSiteCache linked = CallSiteCache.cells.get(72);
        if (linked == null) {
            try {
                // site runs its type checks before keep, so a call site of the wrong type is never
                // stored; the rejection arrives as a BootstrapMethodError and is recorded by the
                // catch below.
                linked = CallSiteCache.keep(72, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(72, null, error);
            }
        }
        try {
            // invokeExact takes its type from the int and long arguments and the String cast, so
            // the target must be exactly (int,long)String or WrongMethodTypeException is thrown.
            // Any exception from the target leaves through pass unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same lazy link-then-cache scheme on slot 73; keep's return value replaces whatever this
     * thread built if another thread stored first.
     */
    @SuppressWarnings("unused")
    private static String linkedString72(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(73, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 74; getTarget is read on every call, so a call site whose target is later changed is
     * followed without relinking.
     */
    @SuppressWarnings("unused")
    private static String linkedString73(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(74, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 75; the (CallSite) cast cannot fail for a stored value, since site returns only
     * CallSite instances and an error entry throws before the cast.
     */
    @SuppressWarnings("unused")
    private static String linkedString74(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(75, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 76; once a LinkageError is cached here, every later call throws that same instance
     * without contacting the bootstrap.
     */
    @SuppressWarnings("unused")
    private static String linkedString75(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(76, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 77; an Error that is not a LinkageError skips the catch, leaves the slot null and lets
     * the next call try linking again.
     */
    @SuppressWarnings("unused")
    private static String linkedString76(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(77, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 78; same lazy linking, with the target's own exceptions rethrown through pass rather
     * than wrapped.
     */
    @SuppressWarnings("unused")
    private static String linkedString77(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(78, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 79; the name argument differs from the neighbouring helpers, while the lookup and type
     * are built the same way each time.
     */
    @SuppressWarnings("unused")
    private static String linkedString78(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(79);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(79, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 80; linking happens on the first call only, and afterwards each call costs one array
     * read plus the exact invocation.
     */
    @SuppressWarnings("unused")
    private static String linkedString79(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(80);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(80, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 81; a bootstrap result of the wrong type is cached as a BootstrapMethodError and
     * rethrown on every call.
     */
    @SuppressWarnings("unused")
    private static String linkedString80(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(81);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(81, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 82; the int and long arguments pass straight to the target and its String result is
     * returned as is.
     */
    @SuppressWarnings("unused")
    private static String linkedString81(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(82);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(82, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 83; concurrent first calls may each run the bootstrap, but only one resulting entry is
     * kept.
     */
    @SuppressWarnings("unused")
    private static String linkedString82(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(83);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(83, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 84; the same link-once, invoke-exactly pattern, with failures recorded for replay.
     */
    @SuppressWarnings("unused")
    private static String linkedString83(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(84);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(84, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 85; null from the slot is the only trigger for linking, so a stored entry is never
     * rebuilt.
     */
    @SuppressWarnings("unused")
    private static String linkedString84(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(85);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(85, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 86; checked exceptions from the target escape through pass although the method declares
     * none.
     */
    @SuppressWarnings("unused")
    private static String linkedString85(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(86);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(86, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 87; the failure entry holds null as its value, so get must throw before any cast is
     * attempted.
     */
    @SuppressWarnings("unused")
    private static String linkedString86(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(87);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(87, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 88; the linked call site's type is fixed by callSiteType() and checked once in site.
     */
    @SuppressWarnings("unused")
    private static String linkedString87(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(88);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(88, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 89; same scheme, its entry independent of every other slot.
     */
    @SuppressWarnings("unused")
    private static String linkedString88(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(89);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(89, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 90; a cached error here affects only this helper, since each helper owns one slot.
     */
    @SuppressWarnings("unused")
    private static String linkedString89(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(90);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(90, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 91; same lazy linking and exact invocation as above.
     */
    @SuppressWarnings("unused")
    private static String linkedString90(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(91);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(91, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 92; the first stored entry wins and stays for the life of the class.
     */
    @SuppressWarnings("unused")
    private static String linkedString91(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(92);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(92, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 93; same pattern, with LinkageErrors cached and other errors left uncached.
     */
    @SuppressWarnings("unused")
    private static String linkedString92(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(93);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(93, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 94; same lazy linking through site and keep.
     */
    @SuppressWarnings("unused")
    private static String linkedString93(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(94);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(94, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 95; passes the same name as the slot-72 helper, but the separate slot means it links
     * and caches its own call site.
     */
    @SuppressWarnings("unused")
    private static String linkedString94(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(95);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(95, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 96; shares its name with the slot-73 helper, yet links independently.
     */
    @SuppressWarnings("unused")
    private static String linkedString95(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(96);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(96, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 97; same name as the slot-74 helper, with a separate cached call site.
     */
    @SuppressWarnings("unused")
    private static String linkedString96(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(97);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(97, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 98; same name as the slot-75 helper; the two call sites are linked and cached
     * separately.
     */
    @SuppressWarnings("unused")
    private static String linkedString97(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(98);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(98, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(98, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 99; same name as the slot-76 helper, with its own slot and failure state.
     */
    @SuppressWarnings("unused")
    private static String linkedString98(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(99);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(99, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(99, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 100; same name as the slot-77 helper, cached independently of it.
     */
    @SuppressWarnings("unused")
    private static String linkedString99(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(100);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(100, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(100, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 101; same name as the slot-78 helper, linked once into its own slot.
     */
    @SuppressWarnings("unused")
    private static String linkedString100(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(101);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(101, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(101, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 102; a name not used by any earlier helper, linked through the same checks.
     */
    @SuppressWarnings("unused")
    private static String linkedString101(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(102);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(102, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(102, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 103 is the last index the 104-slot array allows, so another helper in this series would
     * need a larger array.
     */
    @SuppressWarnings("unused")
    private static String linkedString102(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(103);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(103, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(103, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

}
