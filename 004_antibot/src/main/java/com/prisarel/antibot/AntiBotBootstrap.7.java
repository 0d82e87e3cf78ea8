package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Holds one lookup method per cached call site. Each method's cell index is its name suffix plus
 * one, and all of them link with the same handle and method type.
 */
public class AntiBotBootstrap {

    // Each lookup links its call site once, caches it (or the linkage error) by index, and then invokes its target.
    private static String lookupString19(int id, long key) {
        // A null cell means linking has not been tried yet. Once keep has run, this method never
        // tries linking again, whether it succeeded or failed.
        CallLinkage linkage = CallLinkage.cells.get(20);
        // Nothing here synchronises, so two threads can both find the cell empty and both link.
        // Whatever keep does with the second store decides which result later calls see.
        if (linkage == null) {
            try {
                // The third argument is null on success, so the cell holds the site and no error.
                linkage = CallLinkage.keep(
                        20,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3ea4",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                // Only a LinkageError is recorded. Any other exception thrown while linking leaves
                // the cell empty, and the next call tries again.
                linkage = CallLinkage.keep(20, null, l);
            }
        }

        // linkage.get() is cast to CallSite. A successful keep must therefore store the object
        // returned by CallLinkage.site.
        try {
            // invokeExact needs the call shape to match exactly: an int and a long in, a String
            // out. That shape must equal what getMethodType() returns. A different cast or widened
            // argument types make it throw WrongMethodTypeException, which is not converted to a
            // LinkageError.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // invokeExact declares Throwable, so everything is caught here. The throw keyword ends
            // the path for the compiler whatever pass returns, so no return is needed after it.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 21, same steps as lookupString19.
     */
    private static String lookupString20(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        21,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3ea7",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(21, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 22, same steps as lookupString19.
     */
    private static String lookupString21(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        22,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3eaa",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(22, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 23, same steps as lookupString19.
     */
    private static String lookupString22(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        23,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3ead",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(23, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 24, same steps as lookupString19.
     */
    private static String lookupString23(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        24,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3eb0",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(24, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 25, same steps as lookupString19.
     */
    private static String lookupString24(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        25,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3eb3",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(25, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 26. Its site name is also used by lookupString28, 34, 44, 45 and 49. Each of those
     * still links and caches in its own cell, so a shared name does not share a cached site.
     */
    private static String lookupString25(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        26,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(26, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 27. Its site name is also used by lookupString29, 35, 46 and 50, each with a separate
     * cell.
     */
    private static String lookupString26(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        27,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(27, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 28. Its site name is also used by lookupString30, 36, 47 and 51, each with a separate
     * cell.
     */
    private static String lookupString27(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        28,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(28, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 29, with the same site name as lookupString25. Linking happens again here and does not
     * reuse cell 26.
     */
    private static String lookupString28(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        29,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(29, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 30, with the same site name as lookupString26. It is linked separately from cell 27.
     */
    private static String lookupString29(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        30,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(30, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 31, with the same site name as lookupString27. It is linked separately from cell 28.
     */
    private static String lookupString30(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        31,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(31, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 32. Its site name is also used by lookupString37, 48 and 52, each with a separate cell.
     */
    private static String lookupString31(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        32,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(32, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 33. Its site name is also used by lookupString38, which keeps its own cell.
     */
    private static String lookupString32(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        33,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(33, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 34. Its site name is also used by lookupString39, which keeps its own cell.
     */
    private static String lookupString33(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        34,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e8f",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(34, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 35, with the same site name as lookupString25. Its failure state is recorded only in
     * cell 35.
     */
    private static String lookupString34(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        35,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(35, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 36, with the same site name as lookupString26. Its failure state is recorded only in
     * cell 36.
     */
    private static String lookupString35(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        36,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(36, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 37, with the same site name as lookupString27. Its failure state is recorded only in
     * cell 37.
     */
    private static String lookupString36(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        37,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(37, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 38, with the same site name as lookupString31, linked separately.
     */
    private static String lookupString37(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        38,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(38, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 39, with the same site name as lookupString32, linked separately.
     */
    private static String lookupString38(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        39,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(39, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 40, with the same site name as lookupString33, linked separately.
     */
    private static String lookupString39(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        40,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e8f",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(40, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 41. Its site name is also used by lookupString53, which keeps its own cell.
     */
    private static String lookupString40(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        41,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e92",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(41, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 42, same steps as lookupString19.
     */
    private static String lookupString41(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        42,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e95",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(42, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 43, same steps as lookupString19.
     */
    private static String lookupString42(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        43,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e98",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(43, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 44, same steps as lookupString19.
     */
    private static String lookupString43(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        44,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e9b",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(44, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 45, with the same site name as lookupString25.
     */
    private static String lookupString44(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        45,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(45, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 46. It shares its site name with lookupString44, right above, yet the two still link
     * and cache independently.
     */
    private static String lookupString45(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        46,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(46, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 47, with the same site name as lookupString26.
     */
    private static String lookupString46(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        47,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(47, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 48, with the same site name as lookupString27.
     */
    private static String lookupString47(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        48,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(48, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 49, with the same site name as lookupString31.
     */
    private static String lookupString48(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        49,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(49, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 50, with the same site name as lookupString25.
     */
    private static String lookupString49(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        50,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(50, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 51, with the same site name as lookupString26.
     */
    private static String lookupString50(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        51,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(51, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 52, with the same site name as lookupString27.
     */
    private static String lookupString51(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        52,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e86",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(52, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 53, with the same site name as lookupString31.
     */
    private static String lookupString52(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        53,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(53, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 54, with the same site name as lookupString40, linked separately.
     */
    private static String lookupString53(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        54,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3e92",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(54, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 55, same steps as lookupString19.
     */
    private static String lookupString54(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        55,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3eb9",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(55, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 56, same steps as lookupString19.
     */
    private static String lookupString55(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        56,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3ebc",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(56, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 57, same steps as lookupString19.
     */
    private static String lookupString56(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        57,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3ebf",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(57, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 58 is the highest index used here. CallLinkage.cells must accept every index from 20
     * through 58.
     */
    private static String lookupString57(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(58);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                        58,
                        CallLinkage.site(
                                getHandle(),
                                MethodHandles.lookup(),
                                "\u3ec2",
                                getMethodType()),
                        null);
            } catch (LinkageError l) {
                linkage = CallLinkage.keep(58, null, l);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

}
