/*
 * Lazily links a fixed set of static call sites through a bootstrap method handle, then calls
 * through the linked target. Every site takes an int and a long and returns a String. Each
 * callSiteN method reads its own slot in the shared 29-slot array held by CallSiteLinkage. On a
 * miss it fetches the bootstrap handle (itself cached in slot 1), invokes it with a lookup, a name
 * and the (int,long)String type, and stores either the resulting CallSite or the LinkageError
 * raised. Later calls reuse whatever the slot holds, so a failed link keeps failing with the same
 * error, and throwables from the target reach the caller unchanged and undeclared.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Slot layout: callSite0 uses slot 0 and the bootstrap handle uses slot 1. Each callSiteN for N
 * from 1 to 27 uses slot N+1, so all 29 slots of the array are taken.
 */
public class CallSiteBootstrap {

    // Throws any throwable without declaring it.
    private static <V extends Throwable> RuntimeException rethrow(Throwable throwable) throws V {
        throw (V) throwable;
    }

    /**
     * Returns the String the linked target computes from i and v. The slot is read without
     * locking. If two threads both see null, each runs the bootstrap, but keep stores only the
     * first result and both continue with that stored entry.
     */
    private static String callSite0(int i, long v) {
        CallSiteLinkage linkage;
        // A non-null slot, whether it holds a CallSite or a cached error, skips linking entirely.
        if ((linkage = CallSiteLinkage.cells.get(0)) == null) {
            try {
                // Arguments are evaluated left to right, so a failing bootstrapHandle() throws its
                // LinkageError before site is called, and the catch below then caches that same
                // error in slot 0 as well. The lookup is created here, so its lookup class is
                // CallSiteBootstrap.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is cached here. site turns every throwable that is not an
                // Error into a BootstrapMethodError, which is a LinkageError. Other Errors escape
                // uncached and leave the slot null, so the next call tries to link again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // get() rethrows a cached error inside this try. invokeExact needs the exact
            // (int,long)String type, which the cast and argument types here supply and which site
            // already checked against the target's type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            // pass throws thrown itself, checked or not, so a target's exception or a cached
            // LinkageError reaches the caller unwrapped. The throw keyword only satisfies the
            // compiler, since pass never returns normally.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the static method named c in this class with type (Lookup,String,MethodType)Object
     * and caches it in slot 1, shared by every call site. Reflective failures become LinkageErrors
     * via failure and are cached, so every later call throws the same error from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(1)) == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
                // carrying its message, with the exception as its cause.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        // Throws the cached error if the lookup failed; the calling callSiteN method's
        // LinkageError catch then caches that error in its own slot.
        return (MethodHandle) linkage.get();
    }

    /**
     * Describes the bootstrap's signature; site calls the handle with invokeWithArguments, which
     * adapts the three arguments to this type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * A new MethodType is built on each call; site compares it with equals, which compares return
     * and parameter types, so a fresh instance still matches.
     */
    private static MethodType siteType() {
        Class<?>[] ptypes = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same steps as callSite0 but on slot 2; slots 0 and 1 are already taken, so each later
     * callSiteN uses slot N+1.
     */
    private static String callSite1(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(2)) == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 3; its cached CallSite or error is independent of every other call-site slot.
     */
    private static String callSite2(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(3)) == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4. A link failure here leaves other slots untouched, but a cached failure of the
     * bootstrap handle reaches every slot that is still unlinked.
     */
    private static String callSite3(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(4)) == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 5, linked with its own name argument through the shared bootstrap handle.
     */
    private static String callSite4(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(5)) == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 6; once a CallSite is stored, calls cost only a slot read, getTarget and invokeExact.
     */
    private static String callSite5(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(6)) == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 7; its name argument matches that of callSite23, which links separately in slot 24.
     */
    private static String callSite6(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(7)) == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 8; its name argument occurs in no other method of this class.
     */
    private static String callSite7(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(8)) == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 9; passes the same name as callSite0 but still bootstraps and caches its own CallSite,
     * since slots are keyed by index, not by name.
     */
    private static String callSite8(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(9)) == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 10; shares its name argument with callSite1 yet is linked separately.
     */
    private static String callSite9(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(10)) == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 11; shares its name with callSite2.
     */
    private static String callSite10(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(11)) == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 12; on its first link the bootstrap handle is read from slot 1, which costs only a read
     * once that slot is filled.
     */
    private static String callSite11(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(12)) == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 13. getTarget is read on every call, so if the bootstrap returns a mutable CallSite, a
     * changed target affects later calls.
     */
    private static String callSite12(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(13)) == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 14; same name argument as callSite0 and callSite8.
     */
    private static String callSite13(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(14)) == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 15; shares its name with callSite1 and callSite9.
     */
    private static String callSite14(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(15)) == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 16; shares its name with callSite2 and callSite10.
     */
    private static String callSite15(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(16)) == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 17; shares its name with callSite3 and callSite11.
     */
    private static String callSite16(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(17)) == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 18; another separately linked site with the name used by callSite0.
     */
    private static String callSite17(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(18)) == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 19; linked independently of the other sites that share its name.
     */
    private static String callSite18(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(19)) == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 20; its name matches callSite15's, but the two never share a cached entry.
     */
    private static String callSite19(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(20)) == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 21; shares its name with callSite16.
     */
    private static String callSite20(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(21)) == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 22; shares its name with callSite4 and callSite12.
     */
    private static String callSite21(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(22)) == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(22, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 23; shares its name with callSite5.
     */
    private static String callSite22(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(23)) == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 24; shares its name with callSite6.
     */
    private static String callSite23(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(24)) == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(24, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 25; one more independent site using the name first used by callSite0.
     */
    private static String callSite24(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(25)) == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(25, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 26; shares its name with callSite25's predecessors callSite1, callSite9, callSite14 and
     * callSite18.
     */
    private static String callSite25(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(26)) == null) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(26, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 27; shares its name with callSite19.
     */
    private static String callSite26(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(27)) == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(27, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 28 is the last index of the 29-slot array. Adding a call site needs a larger array,
     * since get and compareAndSet throw IndexOutOfBoundsException beyond it.
     */
    private static String callSite27(int i, long v) {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(28)) == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(28, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, v);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches one linked value per slot; a linkage failure is cached too and rethrown on every use.
    private static final class CallSiteLinkage {

        /**
         * The linked object: a CallSite in slots 0 and 2 to 28, or the bootstrap MethodHandle in
         * slot 1; it is null when error is set.
         */
        final Object value;
        /**
         * Set when linking failed; get() throws it instead of returning value.
         */
        final LinkageError error;
        /**
         * One slot per linked item, where null means not yet linked; keep only ever sets a slot
         * that is still null.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(29);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a new entry only if the slot is still null, then returns whatever the slot
         * holds. Every thread therefore ends up using the first stored entry, and a losing
         * thread's own result, value or error, is dropped.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same error object on every call, so its stack trace shows the first failure,
         * not the current caller.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with args, expected as lookup, name and MethodType in that order. It
         * accepts only a CallSite whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Both checks throw RuntimeExceptions, which the Throwable catch below wraps, so
                // either failure ends up as a BootstrapMethodError.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                // Errors, including LinkageErrors thrown by the bootstrap itself, pass through
                // unwrapped.
                throw error;
            } catch (Throwable thrown) {
                // Any other throwable, checked or unchecked, is wrapped so that callers only need
                // to catch LinkageError to cache a failure.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> returnType = (Class<?>) args[2];
                    return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
         * as it is; otherwise the exception type picks the error, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            } else {
                LinkageError ex = new IncompatibleClassChangeError(err.getMessage());
                // The three exception types are disjoint, so at most one of these replacements
                // applies.
                if (err instanceof IllegalAccessException) {
                    ex = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    ex = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    ex = new NoSuchFieldError(err.getMessage());
                }

                // Chains the original cause if there is one, else the exception itself. The new
                // error was built without a cause, so initCause succeeds.
                ex.initCause(err.getCause() == null ? err : err.getCause());
                return ex;
            }
        }

        /**
         * V is inferred as RuntimeException at the call sites and the cast is erased, so any
         * Throwable is thrown as it is without a throws clause. The return type lets callers write
         * throw pass(t).
         */
        static <V extends Throwable> RuntimeException pass(Throwable throwable) throws V {
            throw (V) throwable;
        }
    }
}
