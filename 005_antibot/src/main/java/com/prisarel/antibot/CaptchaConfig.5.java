/*
 * A configuration holder with two immutable values exposed through Lombok getters, plus a family
 * of private static helpers that each take an int and a long and return a String by calling
 * through a lazily bound call site. Each helper checks a shared indexed table, CallLinkage.cells,
 * for its own entry. On a miss it fetches the bootstrap handle (cached in its own cell), asks
 * CallLinkage.site to bind a call site for a name string and the (int,long)String type, and stores
 * the result or the linkage error. It then invokes the site's target with the caller's two
 * arguments.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import lombok.Getter;

public class CaptchaConfig {
    /**
     * Final, so it is fixed once the object is built; Lombok generates isEnabled3() for it,
     * because a primitive boolean getter takes the "is" prefix.
     */
    @Getter
    private final boolean enabled3;
    /**
     * Final like enabled3; Lombok generates getCount2() returning the stored int unchanged.
     */
    @Getter
    private final int count2;

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Each decryptN lazily binds its call site through the bootstrap method "c", caches it, then invokes it.
    private static String decrypt0(int param0, long param1) {
        // Cell 0 is reserved for this helper; cell 1 holds the bootstrap handle, so each later
        // decryptN reads cell N+1 (decrypt1 uses 2, decrypt34 uses 35).
        CallLinkage link = CallLinkage.cells.get(0);
        // A null entry means nothing has been recorded yet, so only the first call pays for
        // binding and later calls go straight to the invoke below.
        if (link == null) {
            try {
                // The bootstrap handle must exist before a site can be bound; it is cached in cell
                // 1, so the reflective lookup runs once and is shared by every helper.
                MethodHandle bsm = bootstrapHandle();
                // MethodHandles.lookup() is caller-sensitive, so the Lookup passed here carries
                // this class's full private access, matching the Lookup parameter in
                // bootstrapType().
                link = CallLinkage.keep(0, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                // The error is stored under the same index the null check reads, so the next call
                // finds a non-null entry and does not try to bind again.
                link = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static signature to equal the target type exactly: the
            // (String) cast and the int and long arguments give (int,long)String, the same as
            // decryptType(); dropping the cast would give an Object return and a
            // WrongMethodTypeException at run time.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            // invokeExact is declared to throw Throwable, so anything the target or the stored
            // link raises is passed through CallLinkage.pass and rethrown from what it returns,
            // which keeps checked exceptions off this method's signature.
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is the only entry in the table that holds a MethodHandle and not a call site;
        // every helper calls this method on its first use.
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                // findStatic resolves against this class with the caller's own lookup, so a
                // private static method is reachable; the name and type must both match, or a
                // ReflectiveOperationException is thrown.
                MethodHandle h = MethodHandles.lookup().findStatic(CaptchaConfig.class, "c", bootstrapType());
                link = CallLinkage.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                // ReflectiveOperationException is checked, so it goes through CallLinkage.failure
                // before storing, while a LinkageError below is stored as it is.
                link = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallLinkage.keep(1, null, e);
            }
        }
        // Returns whatever cell 1 holds; after a failed lookup the stored value is null, so what
        // this yields then depends on CallLinkage.get().
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // The three parameters follow the leading bootstrap-method convention: the caller's
        // Lookup, the requested name, and the expected MethodType.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Integer.TYPE and Long.TYPE are the primitive int and long classes, not the boxed ones,
        // so this type matches the primitive arguments passed to invokeExact.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decrypt1(int param0, long param1) {
        // Reads cell 2 rather than 1, because cell 1 belongs to bootstrapHandle(); this is where
        // the N+1 offset starts.
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // The name string here is the same one decrypt19 and decrypt25 use, yet each
                // stores into its own cell, so three separate sites are bound.
                link = CallLinkage.keep(2, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt2(int param0, long param1) {
        // Cell 3; the check and bind run with no locking in this method, so two threads missing at
        // once could each bind and store a link.
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Shares its name string with decrypt20 and decrypt26; only the cell index keeps
                // their cached sites apart.
                link = CallLinkage.keep(3, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt3(int param0, long param1) {
        // Cell 4; once filled, the entry is reused for every later call with no further lookup.
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // The bound type is always decryptType(), so the target must accept (int,long) and
                // return String for the invokeExact below to succeed.
                link = CallLinkage.keep(4, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt4(int param0, long param1) {
        // Cell 5; a LinkageError while binding is kept here as well, so the failure is recorded
        // rather than retried.
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Same name string as decrypt22 and decrypt28, bound independently under cell 5.
                link = CallLinkage.keep(5, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt5(int param0, long param1) {
        // Cell 6; the two arguments are passed to the target as given, with no checks on their
        // range.
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Shares its name string with decrypt23 and decrypt29.
                link = CallLinkage.keep(6, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt6(int param0, long param1) {
        // Cell 7; this name string appears again only in decrypt30.
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(7, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt7(int param0, long param1) {
        // Cell 8, read before any binding, so the cost of bootstrapHandle() and site creation
        // falls only on the first call.
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Same name string as decrypt31, bound separately in cell 8.
                link = CallLinkage.keep(8, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt8(int param0, long param1) {
        // Cell 9; a stored failure is not cleared here, so the entry stays as first recorded.
        CallLinkage link = CallLinkage.cells.get(9);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Shares its name string with decrypt32.
                link = CallLinkage.keep(9, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt9(int param0, long param1) {
        // Cell 10; like the others, the cast to CallSite below assumes the stored value is a call
        // site.
        CallLinkage link = CallLinkage.cells.get(10);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Same name string as decrypt33.
                link = CallLinkage.keep(10, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e9b", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt10(int param0, long param1) {
        // Cell 11; if the target itself throws, the throwable is routed through CallLinkage.pass
        // like a linkage failure.
        CallLinkage link = CallLinkage.cells.get(11);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Same name string as decrypt34, the last helper.
                link = CallLinkage.keep(11, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e9e", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt11(int param0, long param1) {
        // Cell 12; from this helper through decrypt17 each name string is used only once.
        CallLinkage link = CallLinkage.cells.get(12);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(12, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3ea1", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt12(int param0, long param1) {
        // Cell 13; getTarget() is read on every call, so the target current at call time is the
        // one invoked.
        CallLinkage link = CallLinkage.cells.get(13);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(13, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3ea4", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt13(int param0, long param1) {
        // Cell 14; the bootstrap handle reaches this helper already resolved if any earlier helper
        // has run.
        CallLinkage link = CallLinkage.cells.get(14);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(14, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3ea7", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt14(int param0, long param1) {
        // Cell 15; the binding step catches only LinkageError, so any other unchecked exception
        // from CallLinkage.site propagates and leaves the cell empty.
        CallLinkage link = CallLinkage.cells.get(15);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(15, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3eaa", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt15(int param0, long param1) {
        // Cell 16; the invoke and its error handling are the same as in decrypt0.
        CallLinkage link = CallLinkage.cells.get(16);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(16, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3ead", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt16(int param0, long param1) {
        // Cell 17; with an empty cell, binding runs again on each call until a link is stored.
        CallLinkage link = CallLinkage.cells.get(17);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(17, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3eb0", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt17(int param0, long param1) {
        // Cell 18, the last helper whose name string appears nowhere else.
        CallLinkage link = CallLinkage.cells.get(18);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(18, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3eb3", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt18(int param0, long param1) {
        // Cell 19; this reuses decrypt0's name string, but its site is bound and cached on its
        // own.
        CallLinkage link = CallLinkage.cells.get(19);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(19, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt19(int param0, long param1) {
        // Cell 20; name string shared with decrypt1.
        CallLinkage link = CallLinkage.cells.get(20);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(20, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt20(int param0, long param1) {
        // Cell 21; name string shared with decrypt2.
        CallLinkage link = CallLinkage.cells.get(21);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(21, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt21(int param0, long param1) {
        // Cell 22; name string shared with decrypt3.
        CallLinkage link = CallLinkage.cells.get(22);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(22, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt22(int param0, long param1) {
        // Cell 23; name string shared with decrypt4.
        CallLinkage link = CallLinkage.cells.get(23);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(23, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt23(int param0, long param1) {
        // Cell 24; name string shared with decrypt5.
        CallLinkage link = CallLinkage.cells.get(24);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(24, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt24(int param0, long param1) {
        // Cell 25; this is the third helper to use decrypt0's name string.
        CallLinkage link = CallLinkage.cells.get(25);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(25, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt25(int param0, long param1) {
        // Cell 26; third use of decrypt1's name string.
        CallLinkage link = CallLinkage.cells.get(26);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(26, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt26(int param0, long param1) {
        // Cell 27; third use of decrypt2's name string.
        CallLinkage link = CallLinkage.cells.get(27);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(27, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt27(int param0, long param1) {
        // Cell 28; third use of decrypt3's name string.
        CallLinkage link = CallLinkage.cells.get(28);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(28, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt28(int param0, long param1) {
        // Cell 29; third use of decrypt4's name string.
        CallLinkage link = CallLinkage.cells.get(29);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(29, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt29(int param0, long param1) {
        // Cell 30; third use of decrypt5's name string.
        CallLinkage link = CallLinkage.cells.get(30);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(30, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt30(int param0, long param1) {
        // Cell 31; name string shared with decrypt6.
        CallLinkage link = CallLinkage.cells.get(31);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(31, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(31, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt31(int param0, long param1) {
        // Cell 32; name string shared with decrypt7.
        CallLinkage link = CallLinkage.cells.get(32);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(32, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(32, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt32(int param0, long param1) {
        // Cell 33; name string shared with decrypt8.
        CallLinkage link = CallLinkage.cells.get(33);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(33, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(33, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt33(int param0, long param1) {
        // Cell 34; name string shared with decrypt9.
        CallLinkage link = CallLinkage.cells.get(34);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                link = CallLinkage.keep(34, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e9b", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(34, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decrypt34(int param0, long param1) {
        // Cell 35, the highest index used here, so the table must hold at least 36 entries (0
        // through 35).
        CallLinkage link = CallLinkage.cells.get(35);
        if (link == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                // Name string shared with decrypt10; binding and invoking follow the same steps as
                // every other helper.
                link = CallLinkage.keep(35, CallLinkage.site(bsm, MethodHandles.lookup(), "\u3e9e", decryptType()), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(35, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}
