/*
 * Provides a run of private static methods that take an int and a long and return a String. Each
 * one links a CallSite once through a bootstrap handle and then invokes that site's target with
 * its two arguments. Each method owns one slot of the shared CallLinkage.cells array, from slot 77
 * for decryptString76 up to slot 103 for decryptString102. The first entry stored in a slot fixes
 * what that slot holds for the life of the class. A LinkageError raised while linking is stored in
 * place of a site, and throwables from the target reach the caller unwrapped through
 * CallLinkage.pass.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Has no instance state; all shared state is the static cell array in the nested CallLinkage
 * class.
 */
public class CaptchaSettings {

    /**
     * Each method's slot is one more than the number in its name: decryptString76 reads cell 77,
     * and decryptString102 reads cell 103, the last index the 104-long array allows.
     */
    private static String decryptString76(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(77);
        // A null slot means nothing has been stored yet. Two threads may both get here and both
        // link; keep lets only the first store win, and both then go on with the stored entry.
        if (callLinkage == null) {
            try {
                // The bootstrap handle is called with this class's lookup, a one-character name
                // and the expected call-site type. site rejects a result that is not a CallSite or
                // whose target type differs from that expected type.
                callLinkage = CallLinkage.keep(77, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                // site turns any non-Error failure into BootstrapMethodError, which is a
                // LinkageError, so that case is caught here and cached. Other Errors propagate
                // without storing anything, and the next call tries to link again.
                callLinkage = CallLinkage.keep(77, null, linkageError);
            }
        }
        try {
            // get rethrows a cached LinkageError on every call. Otherwise invokeExact needs the
            // target type to be exactly (int, long) String, or it throws WrongMethodTypeException,
            // which then reaches the caller through pass.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // pass never returns normally, and writing throw lets the method compile without a
            // trailing return.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps as decryptString76, on slot 78 with its own name string; each slot is linked and
     * cached on its own.
     */
    private static String decryptString77(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(78);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(78, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(78, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same linking and invoking steps, using slot 79.
     */
    private static String decryptString78(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(79);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(79, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(79, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 80; a failure cached here does not affect any other slot.
     */
    private static String decryptString79(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(80);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(80, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(80, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 81.
     */
    private static String decryptString80(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(81);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(81, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(81, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 82.
     */
    private static String decryptString81(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(82);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(82, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(82, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 83.
     */
    private static String decryptString82(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(83);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(83, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ead", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(83, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 84.
     */
    private static String decryptString83(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(84);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(84, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(84, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 85.
     */
    private static String decryptString84(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(85);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(85, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(85, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 86.
     */
    private static String decryptString85(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(86);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(86, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(86, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 87.
     */
    private static String decryptString86(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(87);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(87, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(87, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 88.
     */
    private static String decryptString87(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(88);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(88, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(88, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 89.
     */
    private static String decryptString88(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(89);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(89, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(89, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 90.
     */
    private static String decryptString89(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(90);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(90, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(90, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 91.
     */
    private static String decryptString90(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(91);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(91, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(91, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 92.
     */
    private static String decryptString91(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(92);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(92, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(92, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 93.
     */
    private static String decryptString92(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(93);
        if (callLinkage == null) {
            try {
                // This name string is also passed by decryptString97 on slot 98. The two slots
                // still link separately, so each bootstrap call can succeed or fail on its own.
                callLinkage = CallLinkage.keep(93, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(93, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 94; its name string is shared with decryptString98 on slot 99.
     */
    private static String decryptString93(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(94);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(94, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(94, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 95; its name string is shared with decryptString99 on slot 100.
     */
    private static String decryptString94(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(95);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(95, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(95, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 96; its name string is shared with decryptString100 on slot 101.
     */
    private static String decryptString95(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(96);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(96, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(96, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 97; its name string is shared with decryptString101 on slot 102.
     */
    private static String decryptString96(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(97);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(97, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(97, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 98, with the name string decryptString92 also uses.
     */
    private static String decryptString97(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(98);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(98, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(98, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 99.
     */
    private static String decryptString98(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(99);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(99, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(99, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 100.
     */
    private static String decryptString99(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(100);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(100, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(100, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 101.
     */
    private static String decryptString100(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(101);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(101, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(101, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 102.
     */
    private static String decryptString101(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(102);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(102, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(102, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same steps, using slot 103, the highest index the 104-long cell array holds.
     */
    private static String decryptString102(int n, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(103);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(103, CallLinkage.site(CaptchaSettings.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", CaptchaSettings.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(103, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    // Lazily linked call sites cached by index; a linkage failure is cached too and rethrown on use.
    private static final class CallLinkage {
        /**
         * Indexed by slot number. A slot moves from null to a CallLinkage once, and keep never
         * overwrites it, so every reader of a slot sees the same entry after it is set.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        /**
         * Holds the linked object, which is a CallSite in every entry the shown methods store, or
         * null when linking failed.
         */
        final Object value;
        /**
         * Non-null only for a failed link; when set, get throws it instead of returning value.
         */
        final LinkageError error;

        static {
            // Length 104 covers slots 0 through 103. A slot number of 104 or more makes get and
            // compareAndSet throw IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<CallLinkage>(104);
        }

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Stores a new entry only if the slot is still empty, then returns whatever the slot
         * holds, which may be an entry another thread stored first. For example, if thread A
         * stores a site for slot 77 and thread B finishes linking afterwards, B's site is dropped
         * and B gets A's entry.
         */
        static CallLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Throws the same LinkageError object each time, so a failed link is never retried for
         * that slot.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the given arguments spread as positional values. The
         * third argument must be the expected MethodType, because the target type is compared with
         * objectArray[2] using equals.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments((Object[])objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // An exact type match is checked because the callers use invokeExact, which
                // accepts no type conversions.
                if (!(((CallSite)object).getTarget().type().equals(objectArray[2]))) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                // Errors, including LinkageErrors, pass through unchanged to the caller.
                throw error;
            } catch (Throwable throwable) {
                // Anything else, including the ClassCastException and WrongMethodTypeException
                // thrown above, becomes the cause of a BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is MethodHandles.Lookup;
         * any other shape gives a BootstrapMethodError with no cause.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The handle's result goes through an identity handle for the class in
                    // objectArray[2], and the generic invoke adapts the Object result to that
                    // class. A result of another type raises ClassCastException, which the catch
                    // below wraps as BootstrapMethodError.
                    return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments((Object[])objectArray));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
         * otherwise a new error of the closest kind is built with the same message.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (!(reflectiveOperationException.getCause() instanceof LinkageError)) {
                IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                // IllegalAccessError, NoSuchMethodError and NoSuchFieldError all extend
                // IncompatibleClassChangeError, so each check can replace the default. Any other
                // exception type, such as ClassNotFoundException, keeps the plain
                // IncompatibleClassChangeError.
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                // The cause is the original exception's own cause when it has one, else the
                // exception itself. For example, a NoSuchMethodException with no cause yields a
                // NoSuchMethodError whose cause is that exception.
                incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
                return incompatibleClassChangeError;
            }
            return (LinkageError)reflectiveOperationException.getCause();
        }

        // Rethrows any throwable without wrapping it, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // At call sites with no throws clause, T is inferred as RuntimeException, and erasure
            // makes this cast check nothing. So a checked exception leaves here without being
            // declared or wrapped.
            throw (T) throwable;
        }
    }
}
