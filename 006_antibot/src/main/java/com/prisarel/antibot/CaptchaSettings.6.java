/*
 * Each decryptSite method links its own CallSite on first use and then calls that site's current
 * target with an int and a long to get a String. When its CallSiteLink.cells slot is empty, a
 * method builds the site from the shared bootstrap handle, this class's lookup, a one-character
 * name literal and the (int, long) to String type, and stores the outcome with CallSiteLink.keep.
 * If linking throws a LinkageError, the error is stored instead of a site. bootstrapHandle fills
 * slot 1, and the sites use slot 0 and slots 2 to 34. Any Throwable raised while fetching a site
 * or running its target leaves through CallSiteLink.pass.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * All members are private and static, so the class holds no instance state. Its shared state lives
 * in CallSiteLink.cells, indexed by slot number.
 */
public class CaptchaSettings {

    /**
     * T is inferred at the call, so a checked Throwable can be thrown without a throws clause. The
     * declared RuntimeException return lets a caller write throw rethrow(x) and satisfy flow
     * analysis, though the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to the type variable is unchecked and erased, so it never fails at run time.
        // The original throwable is thrown unchanged, whatever its real type.
        throw (T) throwable;
    }

    /**
     * The String comes from whatever target the site in slot 0 holds. The code and key arguments
     * are passed straight through unchanged.
     */
    private static String decryptSite0(int code, long key) {
        // A null from the slot means nothing has been stored yet. That triggers linking, and later
        // calls skip straight to the invocation.
        CallSiteLink cached = CallSiteLink.cells.get(0);
        // Only a null slot starts linking. A slot that already holds a stored failure is not
        // linked again here.
        if (cached == null) {
            try {
                // bootstrapHandle runs before the site is built, so the first site linked also
                // fills slot 1. MethodHandles.lookup() is taken here so the lookup belongs to this
                // class.
                cached = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught. The error is kept in the slot with a null site, and
                // any other exception from linking propagates at once.
                cached = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // The cast expects the stored value to be a CallSite. Both the fetch and the cast sit
            // inside the try, so a Throwable raised by fetching a stored failure also goes through
            // CallSiteLink.pass.
            CallSite site = (CallSite)cached.get();
            // invokeExact needs the call's static type to match siteType exactly: arguments of
            // type int and long, cast to String. Widening the arguments, dropping the cast or
            // changing siteType without changing these casts would throw WrongMethodTypeException.
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            // The Throwable, including a checked one from the target, goes to CallSiteLink.pass,
            // and whatever it returns is thrown, so the method itself declares no checked
            // exceptions.
            throw CallSiteLink.pass(thrown);
        }
    }

    // Resolves the bootstrap method once and caches the handle (or the linkage failure).
    private static MethodHandle bootstrapHandle() {
        // Slot 1 is set aside for the bootstrap handle, which is why the site slots skip from 0 to
        // 2.
        CallSiteLink cached = CallSiteLink.cells.get(1);
        if (cached == null) {
            try {
                // The lookup finds the static method c on this class with the type from
                // bootstrapType. A differing signature on c would fail the lookup here rather than
                // at the call site.
                cached = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CaptchaSettings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A missing or inaccessible method raises a ReflectiveOperationException. It is
                // turned into the stored failure by CallSiteLink.failure, so it is kept in the
                // same slot as a LinkageError would be.
                cached = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                // A LinkageError raised while resolving c is stored directly, with a null handle.
                cached = CallSiteLink.keep(1, null, error);
            }
        }

        // The cast expects the stored value to be a MethodHandle. Outside a try, whatever the
        // fetch throws for a stored failure reaches the site method that called this one.
        return (MethodHandle)cached.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object matches the leading parameters a bootstrap
     * method receives. It must stay equal to c's declared signature for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // The return type is Object rather than CallSite, so the lookup needs c to be declared
        // returning Object exactly.
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This single type is shared by every site. It fixes the (int, long) to String shape that each
     * invokeExact call depends on.
     */
    private static MethodType siteType() {
        // Integer.TYPE and Long.TYPE are the primitive int and long classes, not their boxed
        // wrappers, so the invokeExact calls must pass primitives.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * decryptSite1 follows the same steps as decryptSite0, but its slot is 2 and its name literal
     * differs.
     */
    private static String decryptSite1(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(2);
        if (cached == null) {
            try {
                // Each site method passes its own name literal, so the bootstrap can tell the
                // sites apart even though they share one handle and one type.
                cached = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(2, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite2 stores its site in slot 3. The slot is always one more than the method's
     * suffix, since slot 1 is taken.
     */
    private static String decryptSite2(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite3 uses slot 4. A failure stored there affects only this method, not the other
     * sites.
     */
    private static String decryptSite3(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(4, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite4 uses slot 5 and otherwise repeats the lazy link and invoke steps.
     */
    private static String decryptSite4(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(5, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite5 uses slot 6. Linking for it happens on its first call, not when the class
     * loads.
     */
    private static String decryptSite5(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(6, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite6 uses slot 7, with the same exception routing as the other site methods.
     */
    private static String decryptSite6(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(7, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite7 uses slot 8.
     */
    private static String decryptSite7(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(8, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite8 uses slot 9.
     */
    private static String decryptSite8(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(9, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite9 uses slot 10.
     */
    private static String decryptSite9(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(10, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(10, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite10 uses slot 11.
     */
    private static String decryptSite10(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(11, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(11, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite11 uses slot 12.
     */
    private static String decryptSite11(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(12, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(12, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite12 uses slot 13.
     */
    private static String decryptSite12(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(13);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(13, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(13, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite13 uses slot 14.
     */
    private static String decryptSite13(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(14);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(14, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(14, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite14 uses slot 15.
     */
    private static String decryptSite14(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(15);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(15, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(15, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite15 uses slot 16, with the last name literal before the literals start repeating.
     */
    private static String decryptSite15(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(16);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(16, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(16, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite16 passes the same name literal as decryptSite0 but has its own slot, 17, so it
     * links and keeps a separate CallSite.
     */
    private static String decryptSite16(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(17);
        if (cached == null) {
            try {
                // A repeated name does not share a cached site, because the cache is keyed by slot
                // number, not by name.
                cached = CallSiteLink.keep(17, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(17, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite17 uses slot 18 and the same name literal as decryptSite1.
     */
    private static String decryptSite17(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(18);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(18, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(18, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite18 uses slot 19 and the same name literal as decryptSite2.
     */
    private static String decryptSite18(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(19);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(19, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(19, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite19 uses slot 20 and the same name literal as decryptSite3.
     */
    private static String decryptSite19(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(20);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(20, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(20, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite20 uses slot 21 and the same name literal as decryptSite4.
     */
    private static String decryptSite20(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(21);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(21, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(21, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite21 uses slot 22 and the same name literal as decryptSite5.
     */
    private static String decryptSite21(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(22);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(22, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(22, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite22 uses slot 23 and the same name literal as decryptSite6.
     */
    private static String decryptSite22(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(23);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(23, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(23, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite23 uses slot 24 and the same name literal as decryptSite7.
     */
    private static String decryptSite23(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(24);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(24, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(24, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite24 uses slot 25 and the same name literal as decryptSite8.
     */
    private static String decryptSite24(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(25);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(25, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(25, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite25 uses slot 26 and the same name literal as decryptSite9.
     */
    private static String decryptSite25(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(26);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(26, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(26, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite26 uses slot 27 and the same name literal as decryptSite10.
     */
    private static String decryptSite26(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(27);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(27, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(27, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite27 uses slot 28 and goes back to decryptSite0's name literal.
     */
    private static String decryptSite27(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(28);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(28, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(28, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite28 uses slot 29 and the same name literal as decryptSite1.
     */
    private static String decryptSite28(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(29);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(29, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(29, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite29 uses slot 30 and the same name literal as decryptSite2.
     */
    private static String decryptSite29(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(30);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(30, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(30, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite30 uses slot 31 and the same name literal as decryptSite3.
     */
    private static String decryptSite30(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(31);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(31, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(31, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite31 uses slot 32 and the same name literal as decryptSite4.
     */
    private static String decryptSite31(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(32);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(32, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(32, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite32 uses slot 33 and the same name literal as decryptSite5.
     */
    private static String decryptSite32(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(33);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(33, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(33, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * decryptSite33 uses slot 34, the highest index touched here, and decryptSite0's name literal.
     * A new site method would need an unused slot so it does not read another method's site.
     */
    private static String decryptSite33(int code, long key) {
        CallSiteLink cached = CallSiteLink.cells.get(34);
        if (cached == null) {
            try {
                cached = CallSiteLink.keep(34, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLink.keep(34, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cached.get();
            // As in every site method, getTarget is read on each call rather than stored, so the
            // call always uses the site's current target.
            return (String)site.getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

}
