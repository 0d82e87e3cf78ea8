/*
 * Produces Strings for (index, seed) pairs by calling method handles reached through lazily linked
 * CallSites kept in the shared CallLinkage.cells table. Each callSiteStringN method reads cell N+1
 * and, when that cell is empty, builds a site with CallLinkage.site from bootstrapHandle(), a
 * lookup made in CaptchaConfig, a per-method name constant and bootstrapType(), and stores the
 * outcome through keep. It then fetches the site's current target and calls it with invokeExact,
 * passing index and seed unchanged. Every throwable from that call is handed to CallLinkage.pass
 * and rethrown. Callers need no set-up order, because linking happens on first use.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;

// Each callSiteString method links its call site once, caches it by index, then invokes its target.
public class CaptchaConfig {

    /**
     * Reads cell 35, one above the method's own suffix of 34. That offset of one holds for every
     * method below, ending with callSiteString72 and cell 73.
     */
    private static String callSiteString34(int index, long seed) {
        // A null cell sends control into the linking branch. Any non-null value is used as it
        // stands, whether it was kept with a site or with an error.
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(35);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        // The null check and the later keep are not under a lock. Two threads that both read null
        // here will each run the linking branch for the same index.
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                // The arguments bootstrapHandle(), lookup() and bootstrapType() are evaluated
                // inside the try, so a LinkageError from any of them, from site, or from this keep
                // call is caught below. The lookup is created in CaptchaConfig, so resolution runs
                // with this class's access.
                linked2 = CaptchaConfig.CallLinkage.keep(35, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3eb3", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught. The error is kept with a null site so linked2 is
                // still assigned and the code below has a CallLinkage to read. Other exceptions
                // from site propagate out of the method directly.
                linked2 = CaptchaConfig.CallLinkage.keep(35, null, error);
            }
        }

        try {
            // The target is read on every call rather than stored in a field, so a site whose
            // target is replaced later is followed on the next call. If get() yields null,
            // getTarget throws NullPointerException, and that also goes to the catch below.
            hot = ((CallSite) linked2.get()).getTarget();
            // For invokeExact, the call type is exactly (int, long)String, taken from the argument
            // types and the String cast. A target of any other type throws
            // WrongMethodTypeException, which the catch routes through pass.
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            // The method declares no checked exceptions, so the type pass returns must be
            // unchecked. That lets checked exceptions from the handle leave here without a throws
            // clause.
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as callSiteString34, with cell 36. The literal read from cells and the literal
     * passed to both keep calls must change together, or the kept value would land in a cell this
     * method never reads.
     */
    private static String callSiteString35(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(36);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(36, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3eb6", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(36, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            // The index and seed arguments reach the target untouched. This method does no
            // arithmetic or checks on either value.
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 37. Nothing here bounds index or seed, so any range rule belongs to the target
     * handle.
     */
    private static String callSiteString36(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(37);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(37, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3eb9", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(37, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 38. The name constant passed to site and the cell number are the only values that
     * differ between these methods.
     */
    private static String callSiteString37(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(38);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                // Changing this name constant changes which site is built for cell 38. The change
                // affects only calls made before the cell is filled.
                linked2 = CaptchaConfig.CallLinkage.keep(38, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3ebc", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(38, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 39. The result is not cached, so the target runs again on every call, even with
     * the same index and seed.
     */
    private static String callSiteString38(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(39);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(39, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3ebf", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(39, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 40. Once the cell is non-null, later calls skip the whole try block, so site and
     * lookup() are not called again for this index.
     */
    private static String callSiteString39(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(40);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(40, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3ec2", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(40, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 41. A null returned by the target passes through the String cast and is returned
     * as null.
     */
    private static String callSiteString40(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(41);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(41, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3ec5", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(41, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 42. Cells 35 through 42 each receive a name constant that no other method in this
     * class passes.
     */
    private static String callSiteString41(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(42);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                // If keep itself throws a LinkageError here, the catch calls keep a second time
                // for cell 42, this time with the error.
                linked2 = CaptchaConfig.CallLinkage.keep(42, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3ec8", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(42, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 43. Its name constant is also passed for cells 49, 54, 65 and 71. Each of those
     * cells is still linked and kept on its own, because keep is keyed by cell number.
     */
    private static String callSiteString42(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(43);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(43, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(43, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 44. Its name constant is shared with cells 50, 55, 66 and 72, and each of those
     * still links separately.
     */
    private static String callSiteString43(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(44);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(44, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(44, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 45. Its name constant is shared with cells 51, 56, 67 and 73.
     */
    private static String callSiteString44(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(45);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(45, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(45, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 46. Its name constant is shared with cells 52, 57 and 68.
     */
    private static String callSiteString45(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(46);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(46, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(46, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 47. Its name constant is shared with cells 53, 58 and 69.
     */
    private static String callSiteString46(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(47);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(47, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8c", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(47, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 48. Its name constant is shared with cells 59 and 70.
     */
    private static String callSiteString47(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(48);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(48, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8f", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(48, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 49, with the same name constant as cell 43. Linking cell 43 first does not fill
     * this cell, because each method reads only its own index.
     */
    private static String callSiteString48(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(49);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(49, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(49, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            // The catch takes Throwable, so Errors raised inside the target, such as
            // StackOverflowError, also pass through pass rather than escaping directly.
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 50. The method is private and static, so only code inside CaptchaConfig can reach
     * it.
     */
    private static String callSiteString49(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(50);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(50, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(50, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 51. A linkage failure for this cell does not touch neighbouring cells; each method
     * keeps only its own index.
     */
    private static String callSiteString50(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(51);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(51, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(51, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 52. The linked variable is final and linked2 is not, because linked2 is assigned
     * on the hit path and on both linking paths.
     */
    private static String callSiteString51(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(52);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(52, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(52, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 53. The seed is a long and is passed at full 64-bit width, matching the long
     * parameter in the exact call type.
     */
    private static String callSiteString52(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(53);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(53, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8c", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(53, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 54, the third cell given the name constant first seen at cell 43.
     */
    private static String callSiteString53(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(54);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(54, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(54, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 55. A byte or short index from a caller is widened to int before entry, so the
     * handle always receives an int.
     */
    private static String callSiteString54(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(55);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(55, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(55, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 56. lookup() runs only on a miss, so creating the lookup object is paid once per
     * filled cell.
     */
    private static String callSiteString55(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(56);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(56, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(56, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 57. The site is cast from get() on every call, so a value other than a CallSite
     * throws ClassCastException, and that is sent through pass.
     */
    private static String callSiteString56(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(57);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(57, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(57, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 58. An exception thrown by the catch-branch keep call is not caught and leaves the
     * method as is.
     */
    private static String callSiteString57(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(58);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(58, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8c", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(58, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 59, the second cell given the name constant first passed for cell 48.
     */
    private static String callSiteString58(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(59);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(59, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8f", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(59, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 60. From cell 60 through cell 64, each name constant appears once in this class.
     */
    private static String callSiteString59(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(60);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(60, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e92", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(60, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 61. As everywhere above, the call type used by invokeExact must match whatever
     * type bootstrapType() gives the site's target.
     */
    private static String callSiteString60(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(61);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(61, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e95", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(61, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 62. Its linking branch runs only until the cell holds a value. After that, each
     * call is one cells read, one getTarget and one invokeExact.
     */
    private static String callSiteString61(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(62);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(62, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e98", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(62, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 63. A thrown value from this method always comes from pass, from site, from
     * lookup(), or from a keep call; the handle's own exceptions never escape directly.
     */
    private static String callSiteString62(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(63);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(63, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e9b", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(63, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 64, the last cell with a name constant that no other cell uses.
     */
    private static String callSiteString63(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(64);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(64, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e9e", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(64, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 65. It has the same name constant as cells 43, 49, 54 and 71.
     */
    private static String callSiteString64(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(65);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(65, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(65, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 66. It has the same name constant as cells 44, 50, 55 and 72.
     */
    private static String callSiteString65(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(66);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(66, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(66, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 67. It has the same name constant as cells 45, 51, 56 and 73.
     */
    private static String callSiteString66(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(67);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(67, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(67, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 68. It has the same name constant as cells 46, 52 and 57.
     */
    private static String callSiteString67(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(68);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(68, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(68, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 69. It has the same name constant as cells 47, 53 and 58.
     */
    private static String callSiteString68(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(69);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(69, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8c", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(69, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 70. It has the same name constant as cells 48 and 59.
     */
    private static String callSiteString69(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(70);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(70, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e8f", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(70, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 71, the last of the five cells given the name constant first used for cell 43.
     */
    private static String callSiteString70(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(71);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(71, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(71, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 72, the last of the five cells given the name constant first used for cell 44.
     */
    private static String callSiteString71(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(72);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(72, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(72, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 73, the highest index read in this class. Its name constant is shared with cells
     * 45, 51, 56 and 67.
     */
    private static String callSiteString72(int index, long seed) {
        final CaptchaConfig.CallLinkage linked = CaptchaConfig.CallLinkage.cells.get(73);
        CallLinkage linked2;
        java.lang.invoke.MethodHandle hot;
        if (linked != null) {
            linked2 = linked;
        } else {
            try {
                linked2 = CaptchaConfig.CallLinkage.keep(73, CaptchaConfig.CallLinkage.site(CaptchaConfig.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", CaptchaConfig.bootstrapType()), null);
            } catch (LinkageError error) {
                linked2 = CaptchaConfig.CallLinkage.keep(73, null, error);
            }
        }

        try {
            hot = ((CallSite) linked2.get()).getTarget();
            // As in every method above, any wrong type, failed link or exception from the target
            // ends in the catch below rather than returning a value.
            return (String) hot.invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CaptchaConfig.CallLinkage.pass(thrown);
        }
    }
}
