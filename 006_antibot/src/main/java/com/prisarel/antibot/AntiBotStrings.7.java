/*
 * Supplies Strings through private static methods, each bound to one numbered slot of
 * CallSiteLinkage.cells and to its own name constant. On a call that finds its slot empty, a
 * method links a call site from methodHandle(), this class's MethodHandles lookup, the name and
 * methodType(), and hands the site or the LinkageError to CallSiteLinkage.keep. It then reads the
 * CallSite from the kept entry and invokes its current target exactly with (index, seed). Every
 * throwable from that step leaves through CallSiteLinkage.pass. The only state these methods
 * visibly share is the slots in CallSiteLinkage.cells.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * A BaseContainer of ContainerEntry<?> values. The members shown add no instance state and use
 * only static calls.
 */
public class AntiBotStrings
        extends BaseContainer<ContainerEntry<?>> {

    // Each siteNN links its call site once, caching either the site or the linkage error, then invokes it.
    private static String site58(int index, long seed) {
        // A null entry means nothing is kept for slot 59 yet. Any non-null entry skips linking,
        // whether it holds a site or an error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(59);
        if (linked == null) {
            try {
                // MethodHandles.lookup() runs here, inside AntiBotStrings, so CallSiteLinkage.site
                // links with this class's access rights, not those of CallSiteLinkage. The entry
                // keep returns is used directly rather than re-reading the slot.
                linked = CallSiteLinkage.keep(59, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f22", methodType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught. It is passed to keep with a null site, so the
                // failure is recorded for slot 59 instead of escaping on this call. Any other
                // throwable from site() propagates unchanged.
                linked = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            // invokeExact takes its type from this call site: (int, long) returning String,
            // because of the cast and the primitive arguments. A target of another type throws
            // WrongMethodTypeException, which pass then handles. getTarget() is read on every
            // call, so a later change of target takes effect here. For an entry kept with an
            // error, get() decides the outcome, and whatever it throws is inside this try.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // The method has no throws clause, so pass must return an unchecked type for this
            // statement to compile. Its result is always thrown, never returned.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The same steps as site58, bound to slot 60 and its own name constant.
     */
    private static String site59(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(60, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f25", methodType()), null);
            } catch (LinkageError error) {
                // A linkage failure is recorded under slot 60, the same slot the lookup above
                // reads.
                linked = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            // The arguments reach the target as an int and a long with no boxing, since
            // invokeExact keeps the primitive types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 61. The name constant and slot are fixed literals, so each call links against
     * the same pair.
     */
    private static String site60(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(61, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f28", methodType()), null);
            } catch (LinkageError error) {
                // Recording the error means this slot's entry is no longer null, so later calls
                // skip the linking block if keep fills the slot.
                linked = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 62.
     */
    private static String site61(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(62, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f2b", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            // A null result from the target is returned as is, since the cast to String accepts
            // null.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 63.
     */
    private static String site62(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(63);
        if (linked == null) {
            try {
                // The methodHandle() and methodType() arguments are the same calls in every
                // method. Only the slot number and the name constant differ between them.
                linked = CallSiteLinkage.keep(63, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f31", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 64.
     */
    private static String site63(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(64, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f2e", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Errors and runtime exceptions from the target also go through pass, because the
            // catch takes every Throwable.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 65.
     */
    private static String site64(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(65, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f34", methodType()), null);
            } catch (LinkageError error) {
                // A LinkageError raised while linking slot 65 is kept instead of thrown, so this
                // call continues to get() on the error entry.
                linked = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 66.
     */
    private static String site65(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(66, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f37", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(66, null, error);
            }
        }
        try {
            // The cast to CallSite is checked at run time. An entry whose get() returns another
            // type fails here with ClassCastException, which pass handles.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 67.
     */
    private static String site66(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(67, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f3a", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 68.
     */
    private static String site67(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(68, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f3d", methodType()), null);
            } catch (LinkageError error) {
                // The error is stored for slot 68 only. Other slots still link on their own first
                // call.
                linked = CallSiteLinkage.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 69.
     */
    private static String site68(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(69, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f58", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(69, null, error);
            }
        }
        try {
            // index and seed are forwarded untouched. Any meaning they carry is decided by the
            // linked target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 70.
     */
    private static String site69(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(70, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f5b", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 71.
     */
    private static String site70(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(71, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f5e", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 72. The name constant here differs from the one in site71.
     */
    private static String site71(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(72);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(72, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f40", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(72, null, error);
            }
        }
        try {
            // The site is looked up again on each call through linked.get(), not held in a local
            // field, so the slot entry stays the single source.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 73.
     */
    private static String site72(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(73, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f43", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 74.
     */
    private static String site73(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(74, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f46", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 75.
     */
    private static String site74(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(75, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f49", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 76.
     */
    private static String site75(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(76, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f4c", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 77.
     */
    private static String site76(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(77, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f4f", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 78.
     */
    private static String site77(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(78, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f52", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 79.
     */
    private static String site78(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(79);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(79, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f55", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 80.
     */
    private static String site79(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(80);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(80, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f61", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 81.
     */
    private static String site80(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(81);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(81, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f64", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 82, following the slot-plus-one rule: site81 reads 82.
     */
    private static String site81(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(82);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(82, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3e80", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 83.
     */
    private static String site82(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(83);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(83, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3e83", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 84.
     */
    private static String site83(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(84);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(84, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f67", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 85.
     */
    private static String site84(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(85);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(85, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f6a", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 86.
     */
    private static String site85(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(86);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(86, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f6d", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 87.
     */
    private static String site86(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(87);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(87, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f70", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 88.
     */
    private static String site87(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(88);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(88, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f73", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 89.
     */
    private static String site88(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(89);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(89, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f76", methodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Bound to slot 90, the highest slot these methods read. The range used here runs from 59 to
     * 90, 32 slots for 32 methods.
     */
    private static String site89(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(90);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(90, CallSiteLinkage.site(methodHandle(),
                        MethodHandles.lookup(), "\u3f79", methodType()), null);
            } catch (LinkageError error) {
                // As in every method, keep is given a null site with the error, and a site with a
                // null error on success.
                linked = CallSiteLinkage.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // The throwable from pass ends the call. No fallback String is produced when the
            // target or get() fails.
            throw CallSiteLinkage.pass(thrown);
        }
    }

}
