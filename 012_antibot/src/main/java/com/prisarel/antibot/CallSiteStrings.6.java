/*
 * Resolves strings by linking call sites on first use and then calling their (int, long) -> String
 * targets. Each siteStringN method owns one slot in the shared CallLinkage.cells array. When its
 * slot is empty, it takes the bootstrap handle from slot 1, has CallLinkage.site invoke it with a
 * lookup, a name and stringType(), and stores either the checked CallSite or the LinkageError that
 * linking raised. Stores go through a compare-and-set, so the first result written to a slot is
 * what every later caller gets, and a stored failure is rethrown on each use. Once linked, each
 * call runs the site's target with the caller's k and id and lets whatever it throws propagate
 * unwrapped.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Has only static members and holds no state of its own; everything shared lives in
 * CallLinkage.cells.
 */
public class CallSiteStrings {
    /**
     * Throws the given throwable, checked or not, without wrapping it. The cast to T is unchecked
     * and erased, so the compiler asks for no throws clause. The RuntimeException return type only
     * lets a caller write throw rethrow(t) as a statement that ends the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Gives the leading parameters of a standard invokedynamic bootstrap (Lookup, String,
     * MethodType) with an Object return. The bootstrap is looked up against this exact type, and
     * site() afterwards checks that whatever it returns is really a CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Returns the bootstrap handle that every siteStringN method passes to CallLinkage.site,
     * resolving it once and caching it, or caching the failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        // Slot 1 is reserved for the handle. The string sites use slot 0 and slots 2 to 28, so
        // this index must not be reused by a site.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // MethodHandles.lookup() here is this class's own full-privilege lookup, so
                // findStatic can reach a private static method. The target's type must equal
                // bootstrapType() exactly, or NoSuchMethodException is thrown.
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteStrings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                // Reflective failures such as NoSuchMethodException or IllegalAccessException are
                // checked exceptions. failure() turns them into the matching LinkageError so they
                // can be stored and rethrown like any other linkage failure.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(reason));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        // If linking failed, get() throws the stored error here on this call and on every later
        // call, and the caller's own catch of LinkageError then records it in the caller's slot
        // too.
        return (MethodHandle) linkage.get();
    }

    /**
     * The type that every site's target must have: one int and one long in, String out. site()
     * rejects a CallSite whose target type differs, and invokeExact relies on this match.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Returns the string for (k, id) from the site in slot 0, linking that site on the first call.
     * Every later siteStringN method follows the same steps with its own slot and name.
     */
    private static String siteString0(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        // A null slot means no thread has stored a result yet. Two threads may both link at once;
        // keep() retains only the first stored entry and hands that same entry to both.
        if (linkage == null) {
            try {
                // The varargs become (lookup, name, stringType()) in that order. site() relies on
                // index 2 being the expected MethodType.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                // Catches BootstrapMethodError from site() and any LinkageError that
                // bootstrapHandle() rethrows, and stores them so this site fails the same way from
                // now on. Other Errors, such as OutOfMemoryError, are not caught, leave the slot
                // empty, and let a later call try again.
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to be (int, long)String, which comes from
            // the int and long arguments and the String cast. Changing either cast or argument
            // types would cause WrongMethodTypeException. get() throws first if the stored entry
            // holds an error.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            // Rethrows the target's exception or the stored LinkageError as it is. Writing throw
            // before the call lets the compiler see that the method cannot fall through without a
            // return.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses slot 2 rather than 1 because slot 1 holds the bootstrap handle, so from here on method
     * siteStringN maps to slot N + 1.
     */
    private static String siteString1(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString2(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString3(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString4(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString5(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString6(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString7(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Passes the same name as siteString0 but has its own slot 9. The bootstrap therefore runs
     * separately for this site, and the two sites share neither their CallSite nor a stored
     * failure.
     */
    private static String siteString8(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString9(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString10(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString11(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString12(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString13(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString14(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString15(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString16(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString17(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString18(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString19(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString20(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString21(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString22(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString23(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString24(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString25(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String siteString26(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 28 is the last index of the 29-cell array. Adding another site means enlarging the
     * array in CallLinkage, or get() and compareAndSet throw IndexOutOfBoundsException.
     */
    private static String siteString27(int k, long id) {
        CallLinkage linkage = CallLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(k, id);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    // Holds each lazily linked call site or handle, or the error its linking raised.
    private static final class CallLinkage {
        /**
         * Holds 29 slots: 28 string sites plus the bootstrap handle in slot 1. Each slot starts
         * null and is written at most once, through keep().
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(29);
        /**
         * Holds the linked result, either a MethodHandle (slot 1) or a CallSite (other slots).
         * Callers in this class pass a value together with a null error, or a null value together
         * with an error.
         */
        final Object value;
        /**
         * When not null, get() throws it instead of returning value, so a failed link keeps
         * failing the same way.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes the entry only if the slot is still null, then reads the slot back. A thread
         * that loses the race gets the winner's entry, not the one it built. For example, if
         * thread A stores a CallSite while thread B is about to store an error, B returns A's
         * CallSite.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Gives callers one way to read an entry: a failed entry throws its stored error and a
         * good one returns its value, so callers need no separate null checks.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and checks the result before any
         * caller caches it, so a bad result becomes a LinkageError that can be stored.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments spreads the array to match the handle's type, here the three
                // parameters of bootstrapType(), boxing or casting as needed.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // MethodType.equals compares the return type and every parameter type. A target of
                // type (int, long)Object, for example, fails here even though it would return
                // strings.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors, LinkageErrors included, pass through unchanged, so the
                // ClassCastException and WrongMethodTypeException raised above are not among them
                // and fall to the next catch.
                throw error;
            } catch (Throwable t) {
                // Any other throwable, including the two exceptions raised above and checked
                // exceptions from the bootstrap, is wrapped in BootstrapMethodError, a
                // LinkageError that callers catch and store.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap and converts its result to the Class given in args[2], returning it
         * boxed as Object. It follows the same error handling as site().
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first. A handle that does not
                // match fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke applies the usual asType conversions to the result: a
                // reference type is cast, and a primitive type is unboxed and boxed again. A null
                // result for a primitive type, or a value of the wrong type, throws, and the
                // exception is wrapped below.
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError a direct JVM link would raise, keeping
         * the message and the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            // When reflection wrapped a LinkageError, that error is returned as it is, with no new
            // wrapper around it.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The fallback covers any other reflective failure. The three checks below exclude one
            // another because those exception types are distinct classes, so at most one replaces
            // it.
            LinkageError out = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                out = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(exception.getMessage());
            }
            // The new error has had no cause set yet, so initCause succeeds. For example, a
            // NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
            // message and that exception as its cause.
            out.initCause(exception.getCause() == null ? exception : exception.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrow(): the throwable leaves unwrapped, checked exceptions
         * included. The return type exists only so that throw pass(t) compiles as a statement that
         * ends the path.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
