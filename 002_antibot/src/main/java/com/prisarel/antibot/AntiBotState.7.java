/*
 * Thirty-seven private static methods, callSite49 to callSite85, each take an int and a long and
 * return the String produced by the target of a lazily linked CallSite. Method callSiteN reads
 * slot N+1 of the shared CallLinkage.cells store, covering slots 50 to 86, and links only when
 * that slot reads null. Linking hands bootstrapHandle(), a lookup made in this class, a per-method
 * name string and siteType() to CallLinkage.site, and the outcome is stored through
 * CallLinkage.keep. The call then goes through invokeExact on the site's current target, and any
 * throwable from that step is passed to CallLinkage.pass and the result thrown.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Each call site is linked on first use and kept in a {@link CallLinkage} cell, together with the
 * linkage error if linking failed; later calls reuse the cell and invoke its target.
 */
public class AntiBotState {

    /**
     * Returns what the target of the site in slot 50 produces for these two arguments. The slot is
     * one more than the number in the method name, so callSite49 uses 50 and callSite85 uses 86,
     * and no two methods here share a slot.
     */
    private static String callSite49(int nodeIndex, long token) {
        // CallLinkage.cells is read by every method in this class, but each reads only its own
        // fixed slot; this one reads slot 50.
        CallLinkage linked = CallLinkage.cells.get(50);
        // A null read means nothing has been kept in slot 50 yet, so the method links before
        // invoking; a non-null cell goes straight to the call, which makes linking a one-time step
        // per slot.
        if (linked == null) {
            try {
                // The lookup is created inside AntiBotState, so access checks during linking run
                // against this class. A null third argument to keep marks success, and linked
                // takes whatever keep returns for slot 50 rather than a freshly built value.
                linked = CallLinkage.keep(50, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                // Only LinkageError is caught: it is kept in slot 50 with a null site, so later
                // calls find a non-null cell and do not relink. Any other exception from site(),
                // bootstrapHandle() or siteType() leaves the method before keep runs, leaving the
                // slot null so the next call links again.
                linked = CallLinkage.keep(50, null, e);
            }
        }

        // The cast, getTarget and the target's own code all run inside this try, so a failure in
        // any of them reaches the same handler.
        try {
            // invokeExact requires the target's type to be exactly (int, long) returning String,
            // with no boxing or widening; any other type makes the call fail with
            // WrongMethodTypeException, which is routed through pass. getTarget is read on every
            // call, so a site whose target is replaced is followed.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            // The method declares no checked exceptions, so the static type of what pass returns
            // has to be unchecked; throwing it ends every failure path, and no value is returned
            // after an error.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 51. It links with the same name string as callSite49 and callSite83, yet the three keep
     * separate slots, so each one links on its own first call.
     */
    private static String callSite50(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(51);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(51, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                // A kept LinkageError affects only slot 51; callSite49 and callSite83 keep their
                // own outcomes for the same name.
                linked = CallLinkage.keep(51, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 52. It shares its name string with callSite52, callSite55 and callSite80, so that one
     * name is linked four separate times, once each for slots 52, 53, 56 and 81.
     */
    private static String callSite51(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(52);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(52, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                // With a null site and the error kept, slot 52 stops being null, so this catch
                // runs at most once per slot unless keep itself fails.
                linked = CallLinkage.keep(52, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 53. The null check sees only slot 53, so a site already linked by callSite51 under the
     * same name string is not reused here.
     */
    private static String callSite52(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(53);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(53, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(53, null, e);
            }
        }

        try {
            // The argument order nodeIndex then token must match the int, long order of the
            // target's parameters for invokeExact to succeed.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 54, linked under the name string it shares with callSite56 and callSite81.
     */
    private static String callSite53(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(54);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(54, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(54, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 55, linked under the name string it shares with callSite57 and callSite82.
     */
    private static String callSite54(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(55);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(55, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(55, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 56, the third of the four methods sharing callSite51's name string.
     */
    private static String callSite55(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(56);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(56, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(56, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 57, the second of three methods using callSite53's name string.
     */
    private static String callSite56(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(57);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(57, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(57, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 58, the second of three methods using callSite54's name string.
     */
    private static String callSite57(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(58);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(58, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(58, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 59, the second of three methods linking under callSite49's name string; its cell is
     * independent of slots 50 and 84.
     */
    private static String callSite58(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(59);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(59, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(59, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 60, the second of three methods linking under callSite50's name string.
     */
    private static String callSite59(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(60);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(60, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(60, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 61. Its name string appears again only in callSite85, which uses slot 86.
     */
    private static String callSite60(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(61);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(61, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(61, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 62. From here through callSite79, each method links under a name string that no other
     * method in this class uses.
     */
    private static String callSite61(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(62);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(62, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(62, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 63, the method number plus one, as everywhere in this class.
     */
    private static String callSite62(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(63);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(63, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(63, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 64; both the lookup in cells and the keep calls use that same index, so changing one
     * without the other would link into a slot this method never reads.
     */
    private static String callSite63(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(64);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(64, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(64, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 65, with a name string used by no other method here.
     */
    private static String callSite64(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(65);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(65, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(65, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 66, with its own name string.
     */
    private static String callSite65(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(66);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(66, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(66, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 67, with its own name string.
     */
    private static String callSite66(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(67);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(67, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(67, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 68, with its own name string.
     */
    private static String callSite67(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(68);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(68, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(68, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 69, with its own name string.
     */
    private static String callSite68(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(69);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(69, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(69, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 70, with its own name string.
     */
    private static String callSite69(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(70);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(70, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(70, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 71, with its own name string.
     */
    private static String callSite70(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(71);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(71, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(71, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 72, with its own name string.
     */
    private static String callSite71(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(72);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(72, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(72, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 73, with its own name string.
     */
    private static String callSite72(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(73);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(73, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(73, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 74, with its own name string.
     */
    private static String callSite73(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(74);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(74, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(74, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 75, with its own name string.
     */
    private static String callSite74(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(75);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(75, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(75, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 76, with its own name string.
     */
    private static String callSite75(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(76);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(76, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(76, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 77, with its own name string.
     */
    private static String callSite76(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(77);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(77, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(77, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 78, with its own name string.
     */
    private static String callSite77(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(78);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(78, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(78, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 79, with its own name string.
     */
    private static String callSite78(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(79);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(79, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(79, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 80, the last method whose name string is not shared with another method here.
     */
    private static String callSite79(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(80);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(80, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(80, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 81, the fourth and last method using callSite51's name string; its site is still linked
     * separately from slots 52, 53 and 56.
     */
    private static String callSite80(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(81);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(81, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(81, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 82, the last of three methods using callSite53's name string.
     */
    private static String callSite81(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(82);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(82, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(82, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 83, the last of three methods using callSite54's name string.
     */
    private static String callSite82(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(83);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(83, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(83, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 84, the last of three methods linking under callSite49's name string.
     */
    private static String callSite83(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(84);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(84, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(84, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 85, the last of three methods linking under callSite50's name string.
     */
    private static String callSite84(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(85);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(85, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(85, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Slot 86, the highest in this class, linked under callSite60's name string. Any method added
     * here needs a slot outside 50 to 86 so that its cell does not collide with one of these
     * thirty-seven.
     */
    private static String callSite85(int nodeIndex, long token) {
        CallLinkage linked = CallLinkage.cells.get(86);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(86, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                // As in every method here, once the error is kept, later calls skip linking and go
                // straight to the invocation try below.
                linked = CallLinkage.keep(86, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nodeIndex, token);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
}
