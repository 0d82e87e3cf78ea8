package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StringTable extends AbstractCheck<AntiBotPlugin> {

    /**
     * Each resolveEntry method links its call site on first use and caches it in slot index + 1,
     * so this method uses slot 125. The name passed to the bootstrap differs per method. If
     * linking fails, the LinkageError is cached in place of the site. Every later call then
     * rethrows that same error and never retries.
     */
    private static String resolveEntry124(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(125);
        if (cell == null) {
            try {
                // The lookup carries StringTable's access, so the bootstrap resolves members as
                // this class would.
                cell = CallSiteCell.keep(125, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f6a", callSiteType()), null);
            } catch (LinkageError e) {
                // Only LinkageError is cached. Any other throwable from linking propagates and
                // leaves the slot empty for the next call to try again.
                cell = CallSiteCell.keep(125, null, e);
            }
        }
        try {
            // invokeExact needs the call type to match the target exactly: (int, long) returning
            // String, taken from the argument types and the String cast. Changing either one makes
            // this throw WrongMethodTypeException, even though linking succeeded.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // pass never returns normally. The throw only satisfies the compiler, so checked
            // exceptions from the target reach the caller unwrapped.
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry125(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(126);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(126, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f70", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(126, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry126(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(127);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(127, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f67", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(127, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry127(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(128);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(128, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f6d", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(128, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry128(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(129);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(129, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f73", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(129, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry129(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(130);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(130, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f76", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(130, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry130(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(131);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(131, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f79", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(131, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry131(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(132);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(132, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f7c", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(132, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry132(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(133);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(133, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f7f", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(133, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry133(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(134);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(134, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f82", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(134, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry134(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(135);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(135, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f85", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(135, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry135(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(136);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(136, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f88", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(136, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry136(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(137);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(137, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f8b", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(137, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry137(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(138);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(138, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f8e", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(138, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry138(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(139);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(139, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f91", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(139, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry139(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(140);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(140, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f94", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(140, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry140(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(141);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(141, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f97", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(141, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry141(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(142);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(142, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f9a", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(142, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry142(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(143);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(143, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f9d", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(143, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry143(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(144);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(144, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa0", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(144, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry144(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(145);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(145, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa3", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(145, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry145(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(146);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(146, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa6", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(146, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry146(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(147);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(147, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa9", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(147, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry147(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(148);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(148, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fac", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(148, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry148(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(149);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(149, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3faf", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(149, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry149(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(150);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(150, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(150, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry150(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(151);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(151, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(151, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String resolveEntry151(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(152);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(152, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(152, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Uses slot 153, the last index the cells array holds.
     */
    private static String resolveEntry152(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(153);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(153, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(153, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    // Caches each linked call site, or the linkage error it failed with, once per slot.
    private static final class CallSiteCell {
        /**
         * Holds slots 0 to 153. The highest slot used is 153, so a new slot above that needs a
         * larger array or get and compareAndSet throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(154);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is expected to be non-null, as keep is called either with
         * a site and null or with null and an error.
         */
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result wins when several threads link the same slot.
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // Two threads can both run the bootstrap for the same slot. Only the first result
            // stored survives, and the loser's call site or error is dropped.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            // Reading back rather than returning the new cell makes every thread use the winner's
            // result, which may be a cached error even if this thread linked successfully.
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, the same instance each time, so its stack trace
         * is from the first failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // This and the WrongMethodTypeException below are not Errors, so the Throwable
                    // handler wraps them in BootstrapMethodError. Callers therefore see a
                    // LinkageError, which they cache.
                    throw new ClassCastException();
                }
                // arguments[2] is the method type given as the third bootstrap argument, after the
                // lookup and the name. A site whose target has any other type is rejected here
                // rather than at the first invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and have at least two parameters. The
                // BootstrapMethodError thrown here is an Error, so it passes through unwrapped.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of type arguments[2] converts the bootstrap result to that
                // class with invoke's conversions. A result that cannot be converted throws
                // ClassCastException, which ends up wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. If the cause is already a
         * LinkageError it is returned as is, without a new wrapper.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any ReflectiveOperationException
            // not matched below. For example, ClassNotFoundException or InstantiationException
            // keep this type.
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself, so the reflective exception type is not lost when it had no cause.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
