package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CaptchaPacketBuilder {

    /** Call-site wrappers, each linked lazily through the bootstrap handle and cached in its own cell. */
    private static String decryptSite69(int intArgument, long longArgument) {
        // Each wrapper owns one fixed slot in CallSiteCell.cells. The index is one more than the
        // number in the method name. Slot 70 belongs to decryptSite69, and slot 102 is the last
        // one the array holds. Two wrappers must never share an index, or one would run the
        // other's call site.
        CallSiteCell cell = CallSiteCell.cells.get(70);
        // Linking happens only on the first call. If two threads both see null here, both run the
        // bootstrap, but keep returns only the cell stored first. The bootstrap must therefore
        // tolerate running more than once for the same slot.
        if (cell == null) {
            try {
                // MethodHandles.lookup() is caller-sensitive. The bootstrap receives a lookup with
                // this class's access rights, so the call must stay inside CaptchaPacketBuilder.
                // The arguments go in order: lookup, name, type. site() compares the linked target
                // against the third one.
                cell = CallSiteCell.keep(70, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored for good. Every later call through this slot throws
                // that same error instance, and linking is never retried. Other Errors and runtime
                // exceptions are not caught here. They leave the slot empty, so the next call
                // tries to link again.
                cell = CallSiteCell.keep(70, null, error);
            }
        }
        // get() throws the stored linkage error first. That error reaches the catch below and is
        // rethrown unchanged.
        try {
            // invokeExact requires the target type to be exactly (int, long)String. That type
            // comes from the String cast and the declared argument types. Changing either one, or
            // letting callSiteType() return anything else, makes every call fail with
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            // pass always throws, so the throw keyword only satisfies the compiler. Checked
            // exceptions from the target propagate without being declared here, and none are
            // wrapped.
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite70(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(71);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(71, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite71(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(72);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(72, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite72(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(73);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(73, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite73(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(74);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(74, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite74(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(75);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(75, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    /**
     * This uses the same name string as decryptSite69 but its own slot 76. Linking is tracked per
     * index, not per name, so the bootstrap runs separately for each.
     */
    private static String decryptSite75(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(76);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(76, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite76(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(77);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(77, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite77(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(78);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(78, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite78(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(79);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(79, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite79(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(80);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(80, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite80(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(81);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(81, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite81(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(82);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(82, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite82(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(83);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(83, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite83(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(84);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(84, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite84(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(85);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(85, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite85(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(86);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(86, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite86(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(87);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(87, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite87(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(88);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(88, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite88(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(89);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(89, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite89(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(90);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(90, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite90(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(91);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(91, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite91(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(92);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(92, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite92(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(93);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(93, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite93(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(94);
        if (cell == null) {
            try {
                // The name matches decryptSite70, decryptSite98 and decryptSite99, yet this is
                // still linked once for slot 94 alone.
                cell = CallSiteCell.keep(94, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite94(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(95);
        if (cell == null) {
            try {
                // The name matches decryptSite71 and decryptSite100, but this is linked separately
                // for slot 95.
                cell = CallSiteCell.keep(95, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite95(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(96);
        if (cell == null) {
            try {
                // The name matches decryptSite72 and decryptSite101, but this is linked separately
                // for slot 96.
                cell = CallSiteCell.keep(96, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite96(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(97);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(97, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite97(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(98);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(98, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(98, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite98(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(99);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(99, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(99, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite99(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(100);
        if (cell == null) {
            try {
                // This is the fourth wrapper using this name. Slot 100 is still cached
                // independently of slots 71, 94 and 99.
                cell = CallSiteCell.keep(100, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(100, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite100(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(101);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(101, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(101, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    private static String decryptSite101(int intArgument, long longArgument) {
        CallSiteCell cell = CallSiteCell.cells.get(102);
        if (cell == null) {
            try {
                // This is the highest slot in use, 102. A new wrapper needs the array capacity
                // raised first, or cells.get throws IndexOutOfBoundsException.
                cell = CallSiteCell.keep(102, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(102, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(intArgument, longArgument);
        } catch (Throwable matched) {
            throw CallSiteCell.pass(matched);
        }
    }

    /** Lazy call-site cell; stores a linked call site or the linkage error to throw. */
    private static final class CallSiteCell {
        /**
         * The capacity is 80 + 23 = 103, so valid slots are 0 through 102. Slots below 70 are
         * never touched in this class. Entries only move from null to a cell once and are never
         * cleared.
         */
        static final AtomicReferenceArray<CallSiteCell> cells =
                new AtomicReferenceArray<>(80 + 23);

        /**
         * This holds the linked CallSite as a plain Object. Callers cast it back when they call
         * get().
         */
        final Object value;
        final LinkageError error;

        /**
         * As keep is used here, exactly one of value and error is non-null. A success cell has a
         * call site and no error, and a failure cell has only the error.
         */
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only while the slot is still null. The re-read
         * returns whichever cell won, so racing callers all end up with one shared cell. A failure
         * cell, once in place, is never replaced by a later success.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the stored error on every call keeps a failed link failing the same way each
         * time. Callers do not each get a fresh error.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The arguments are passed through to the bootstrap as they are. The code assumes
         * arguments[2] is the expected MethodType, so the order lookup, name, type must hold.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                // This rejects a bootstrap that returns null or a non-CallSite object. The
                // ClassCastException is wrapped as a BootstrapMethodError below.
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // The target type must equal the type that was asked for. Otherwise the caller's
                // invokeExact would fail later on every call, instead of failing once here during
                // linking.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * The cast to T is unchecked and erased at runtime. The throwable is rethrown as it is,
         * with no wrapping and no checked-exception declaration at the call site.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
