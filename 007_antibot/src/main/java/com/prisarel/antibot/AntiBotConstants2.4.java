/*
 * Gives twenty-eight static methods that each take an int and a long and return a String by
 * invoking a call site built on first use, along with the code that builds and caches those sites.
 * On its first call, a method gets a handle to a static bootstrap method of this class from
 * bootstrapHandle. It passes that handle through CallLinkage.site with its own lookup, a short
 * name literal and the (int, long) to String type. It stores the resulting CallSite, or the
 * LinkageError from building it, in a fixed slot of the shared CallLinkage.cells array. Later
 * calls read that slot and invoke the site's target directly. Slot 1 holds the bootstrap handle,
 * and slot 0 plus slots 2 to 28 hold the call sites.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Every member is static, so the only shared state is the CallLinkage.cells array and the bitMask
 * field.
 */
public class AntiBotConstants2 {

    /**
     * Java masks int shift distances to their low five bits, so 243 acts as 19 and -243 as 13.
     * That gives 524288 >>> 19 = 1, and 524288 << 13 = 2^32, which overflows to 0. So the field
     * starts as 1 | 0 = 1, and the mask with ~0 leaves it at 1.
     */
    private static int bitMask = (524288 >>> 243 | 524288 << -243) & ~0;

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException escape(Throwable err) throws T {
        // Because of erasure the cast to T is not checked at run time, so err is thrown as it is.
        // The caller's throws clause infers T as an unchecked type, so checked exceptions need no
        // declaration.
        throw (T) err;
    }

    /**
     * Builds a new MemberKey from the part and index on every call, with no caching.
     */
    private static MemberKey newMemberKey(CaptchaPart part, int index) {
        return new MemberKey(part, index);
    }

    private static String decodeSite0(int idNormalize, long keyLongPart) {
        // Reading the slot without a lock is enough, because a slot only changes once, from null
        // to a CallLinkage.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // bootstrapHandle() runs inside this try. If the handle's slot holds an error,
                // get() throws that LinkageError here, and the catch below stores it in slot 0 as
                // well. The same catch holds the BootstrapMethodError that site throws, since that
                // error is a LinkageError.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                // Caching the failure means that later calls rethrow the same error from get() and
                // never try to link again.
                linkage = CallLinkage.keep(0, null, err);
            }
        }
        // invokeExact needs the call's symbolic type to be exactly (int, long) to String. The
        // casts on the arguments and the result keep it that way, and without them the call fails
        // with WrongMethodTypeException. Anything the target throws goes through pass, so it comes
        // out unwrapped, and the throw form satisfies the compiler.
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Resolves the static method of this class with the name and type given below, and caches it
     * in slot 1. Every call site therefore shares one handle, and one cached failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // findStatic throws NoSuchMethodException or IllegalAccessException, which are
                // both ReflectiveOperationException, if the method is absent or not accessible.
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotConstants2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // failure turns the reflective exception into the matching LinkageError, so that
                // get() can throw it as an unchecked error.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(err));
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order must match the arguments that site passes: lookup, name, then type,
        // with the type at args[2].
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        // Every site's target is checked against this type in site. Each call returns a new but
        // equal MethodType, which is why site compares with equals.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeSite1(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(2, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    private static String decodeSite2(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(3, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    private static String decodeSite3(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(4, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Uses the same name literal as decodeSite0 but keeps its own slot 5, so it gets its own
     * CallSite and its own cached failure.
     */
    private static String decodeSite4(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(5, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 6, with the same literal as decodeSite1.
     */
    private static String decodeSite5(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(6, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 7, with the same literal as decodeSite2.
     */
    private static String decodeSite6(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(7, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 8, with the same literal as decodeSite3.
     */
    private static String decodeSite7(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(8, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    private static String decodeSite8(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(9, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    private static String decodeSite9(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(10, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    private static String decodeSite10(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(11, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    private static String decodeSite11(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(12, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 13, with the same literal as decodeSite0.
     */
    private static String decodeSite12(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(13, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 14, with the same literal as decodeSite1.
     */
    private static String decodeSite13(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(14, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 15, with the same literal as decodeSite2.
     */
    private static String decodeSite14(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(15, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 16, with the same literal as decodeSite3.
     */
    private static String decodeSite15(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(16, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 17, with the same literal as decodeSite0.
     */
    private static String decodeSite16(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(17, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 18, with the same literal as decodeSite1.
     */
    private static String decodeSite17(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(18, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 19, with the same literal as decodeSite2.
     */
    private static String decodeSite18(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(19, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 20, with the same literal as decodeSite3.
     */
    private static String decodeSite19(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(20, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 21, with the same literal as decodeSite8.
     */
    private static String decodeSite20(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(21, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 22, with the same literal as decodeSite0.
     */
    private static String decodeSite21(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(22, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 23, with the same literal as decodeSite1.
     */
    private static String decodeSite22(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(23, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 24, with the same literal as decodeSite2.
     */
    private static String decodeSite23(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(24, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 25, with the same literal as decodeSite3.
     */
    private static String decodeSite24(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(25, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 26, with the same literal as decodeSite8.
     */
    private static String decodeSite25(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(26, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 27, with the same literal as decodeSite9.
     */
    private static String decodeSite26(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(27, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    /**
     * Call site in slot 28, the last index of the cells array, with the same literal as
     * decodeSite10. A new site would need the array to grow.
     */
    private static String decodeSite27(int idNormalize, long keyLongPart) {
        CallLinkage linkage = CallLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(28, null, err);
            }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) idNormalize, (long) keyLongPart); } catch (Throwable t) { throw CallLinkage.pass(t); }
    }

    // Lazily linked call sites and handles; each cell holds either the linked value or the linkage error.
    private static final class CallLinkage {
        /**
         * Has 29 slots: slot 0 and slots 2 to 28 for the call sites, and slot 1 for the bootstrap
         * handle. Any index outside 0 to 28 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(29);
        /**
         * In every use shown, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a result once for each slot. If two threads link at the same moment, both may
         * build a value, but only the first compareAndSet wins. Both then return what is stored,
         * so every caller sees the same CallSite or error.
         */
        static CallLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A stored error is thrown again on every read, so a failed link keeps failing the
            // same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with args, which are lookup, name and type, and returns the result
         * only if it is a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            // Errors, including LinkageError subclasses, pass through unchanged. Everything else,
            // such as the ClassCastException or WrongMethodTypeException raised here, is wrapped
            // in a BootstrapMethodError, which callers catch as a LinkageError.
            try { Object res = bootstrap.invokeWithArguments(args); if (!(res instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) res).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return res; } catch (Error err) { throw err; } catch (Throwable err) { throw new BootstrapMethodError(err); }
        }

        /**
         * Accepts only bootstrap handles with at least two parameters that take a Lookup first. It
         * runs the bootstrap and passes its result through an identity handle for the class in
         * args[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try { if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) { return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } else { throw new BootstrapMethodError(); } } catch (Error err) { throw err; } catch (Throwable err) { throw new BootstrapMethodError(err); }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // If the cause is already a LinkageError it is returned as is. Otherwise the default
            // is IncompatibleClassChangeError, and the checks that follow replace it by type. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            LinkageError error; if (err.getCause() instanceof LinkageError) { return (LinkageError) err.getCause(); } else { error = new IncompatibleClassChangeError(err.getMessage()); } if (err instanceof IllegalAccessException) { error = new IllegalAccessError(err.getMessage()); } if (err instanceof NoSuchMethodException) { error = new NoSuchMethodError(err.getMessage()); } if (err instanceof NoSuchFieldException) { error = new NoSuchFieldError(err.getMessage()); } error.initCause(err.getCause() == null ? err : err.getCause()); return error;
        }

        // Rethrows any throwable, checked or not, without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            // The cast to T is erased, so err leaves unchanged. Its RuntimeException return type
            // lets callers write throw pass(t), which tells the compiler the branch ends.
            throw (T) err;
        }
    }
}
