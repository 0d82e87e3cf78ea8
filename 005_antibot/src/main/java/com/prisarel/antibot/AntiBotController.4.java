/*
 * Turns an int and a long into a String by invoking a call site that each private static helper
 * links lazily on its first run. Every helper reads its own slot in the shared CallSiteCell.cells
 * table, at an index one above the number in its name. On a miss it builds the site from
 * bootstrapHandle(), a lookup for this class, a one-character name and bootstrapType(). The result
 * of linking, either the site or the LinkageError it raised, goes through CallSiteCell.keep, and
 * the helper uses the value keep returns. Any throwable from reading the cell or invoking the
 * target is handed to CallSiteCell.pass, and what pass returns is thrown.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

public class AntiBotController {
    // Each site links its call site on first use and keeps it, or the linkage error, in a cell by index.

    private static String decryptSite16(int seed, long salt) {
        // A null from cells.get is the only sign of an unlinked slot, so a slot that has kept an
        // error counts as linked and is not linked again.
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                // bootstrapHandle() and bootstrapType() are called only on this miss path.
                // MethodHandles.lookup() is tied to its calling class, so taking it here links the
                // site with this class's access. The null last argument means no error occurred.
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is recorded; any other exception from site(),
                // bootstrapHandle() or bootstrapType() leaves the method uncaught, stores nothing,
                // and the next call tries linking again.
                cell = CallSiteCell.keep(17, null, error);
            }
        }
        // cell.get() sits inside this try, so anything it throws reaches the same handler as a
        // failure of the target.
        try {
            // invokeExact needs the call's static type to match the target exactly: arguments
            // (int, long) and, from the cast, a String return. Dropping the cast or boxing an
            // argument changes that type, and the call fails with WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            // With no throws clause, pass must return an unchecked throwable; the throw in front
            // also tells the compiler that control never continues past this line.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite17 reads slot 18 and repeats decryptSite16 step for step, so a change to one
     * helper's error handling has to be made in all of them to keep failures uniform.
     */
    private static String decryptSite17(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            // seed and salt reach the target unchanged; the helper does no arithmetic on them, so
            // their meaning is up to the bound target.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite18 reads slot 19.
     */
    private static String decryptSite18(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                // If two threads both find slot 19 empty, both link a site; each then uses what
                // keep returns rather than the site it built, so keep decides which result wins.
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            // getTarget() is read on every call rather than stored, so if the bound site's target
            // is later changed, the next call follows the new one.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite19 reads slot 20.
     */
    private static String decryptSite19(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                // This name equals the one slot 17 is linked with; the two still get separate
                // sites because the table is indexed by slot, not by name.
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            // If the cell's value is not a CallSite, the cast throws ClassCastException inside
            // this try, and it leaves through pass like any other failure.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite20 reads slot 21, linked under the same name as slot 18.
     */
    private static String decryptSite20(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError error) {
                // Once this error is kept, later calls skip linking and go straight to cell.get(),
                // so a failed link of slot 21 is not retried.
                cell = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            // A null from the target passes through the String cast unchanged, so callers can
            // receive null.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite21 reads slot 22, and its name matches slot 19.
     */
    private static String decryptSite21(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            // pass receives every Throwable, Errors included, so the caller sees whatever pass
            // returns for it.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite22 reads slot 23, the third slot linked under slot 17's name.
     */
    private static String decryptSite22(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if (cell == null) {
            try {
                // bootstrapHandle() and bootstrapType() run again for slot 23 only if an earlier
                // attempt threw something other than a LinkageError.
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite23 reads slot 24.
     */
    private static String decryptSite23(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError error) {
                // The error is stored rather than thrown, so the method goes on to cell.get()
                // below with a cell that holds no site.
                cell = CallSiteCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite24 reads slot 25; its name matches slot 31.
     */
    private static String decryptSite24(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(25, null, error);
            }
        }
        // Only the slot number and the name differ between helpers, so a helper copied from this
        // one must change both, in all three places the number appears.
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite25 reads slot 26, linked under the same name as slot 32.
     */
    private static String decryptSite25(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if (cell == null) {
            try {
                // The first argument to keep must equal the number given to cells.get above;
                // otherwise the cell lands in another slot, this one stays null, and linking runs
                // on every call.
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite26 reads slot 27, sharing its name with slots 18 and 21.
     */
    private static String decryptSite26(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(27, null, error);
            }
        }
        try {
            // The int and long go in as primitives; boxing either would alter the exact type and
            // invokeExact would reject the call.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite27 reads slot 28, sharing its name with slots 19 and 22.
     */
    private static String decryptSite27(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError error) {
                // The catch covers only the linking expression; a LinkageError raised later by the
                // target is not stored and goes through pass instead.
                cell = CallSiteCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite28 reads slot 29, the fourth slot linked under slot 17's name.
     */
    private static String decryptSite28(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(29);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(29, null, error);
            }
        }
        try {
            // Even after linking, each call still does one cells.get, since the helper keeps no
            // copy of the cell.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite29 reads slot 30, named like slot 24.
     */
    private static String decryptSite29(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(30);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(30, null, error);
            }
        }
        try {
            // The cast alone fixes the return type: the target must be declared to return String,
            // not a supertype such as Object.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite30 reads slot 31, named like slot 25.
     */
    private static String decryptSite30(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(31);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            // The thrown value is what pass returns; if pass threw instead, its own throwable
            // would escape in place of the original.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite31 reads slot 32, named like slot 26; from slot 33 through slot 55 each helper
     * uses a name that no other slot uses.
     */
    private static String decryptSite31(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(32);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite32 reads slot 33.
     */
    private static String decryptSite32(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(33);
        if (cell == null) {
            try {
                // The name is passed to site as it is; the helper neither builds nor checks it.
                cell = CallSiteCell.keep(33, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite33 reads slot 34.
     */
    private static String decryptSite33(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(34);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(34, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (LinkageError error) {
                // Catching LinkageError also covers subclasses such as BootstrapMethodError and
                // NoClassDefFoundError, so any of them is kept for slot 34.
                cell = CallSiteCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite34 reads slot 35.
     */
    private static String decryptSite34(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(35);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(35, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(35, null, error);
            }
        }
        try {
            // Unlike invoke, invokeExact adapts no argument or return type, which is why the
            // primitive arguments and the String cast must stay as they are.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite35 reads slot 36.
     */
    private static String decryptSite35(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(36);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(36, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", bootstrapType()), null);
            } catch (LinkageError error) {
                // An OutOfMemoryError or StackOverflowError during linking is not a LinkageError,
                // so it is not kept and slot 36 stays empty.
                cell = CallSiteCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite36 reads slot 37.
     */
    private static String decryptSite36(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(37);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(37, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(37, null, error);
            }
        }
        try {
            // No lock is taken between the null check and the invoke, so concurrent first calls
            // may each run the link step.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite37 reads slot 38.
     */
    private static String decryptSite37(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(38);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(38, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            // Checked exceptions from the target also leave through pass, which lets them reach
            // callers of a method with no throws clause.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite38 reads slot 39.
     */
    private static String decryptSite38(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(39);
        if (cell == null) {
            try {
                // A fresh lookup is made on each link attempt; only the site built from it is
                // passed on to keep.
                cell = CallSiteCell.keep(39, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite39 reads slot 40.
     */
    private static String decryptSite39(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(40);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(40, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(40, null, error);
            }
        }
        try {
            // The String is not cached; each call invokes the target again, so its cost and any
            // side effects recur.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite40 reads slot 41.
     */
    private static String decryptSite40(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(41);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(41, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite41 reads slot 42.
     */
    private static String decryptSite41(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(42);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(42, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite42 reads slot 43.
     */
    private static String decryptSite42(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(43);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(43, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite43 reads slot 44.
     */
    private static String decryptSite43(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(44);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(44, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite44 reads slot 45.
     */
    private static String decryptSite44(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(45);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(45, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite45 reads slot 46.
     */
    private static String decryptSite45(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(46);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(46, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite46 reads slot 47.
     */
    private static String decryptSite46(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(47);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(47, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite47 reads slot 48.
     */
    private static String decryptSite47(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(48);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(48, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite48 reads slot 49.
     */
    private static String decryptSite48(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(49);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(49, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite49 reads slot 50.
     */
    private static String decryptSite49(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(50);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(50, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite50 reads slot 51.
     */
    private static String decryptSite50(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(51);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(51, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ecb", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite51 reads slot 52.
     */
    private static String decryptSite51(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(52);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(52, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite52 reads slot 53.
     */
    private static String decryptSite52(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(53);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(53, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ece", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite53 reads slot 54.
     */
    private static String decryptSite53(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(54);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(54, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed1", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * decryptSite54 reads slot 55, the highest slot used by these helpers; the next free number
     * for a new helper is therefore 56.
     */
    private static String decryptSite54(int seed, long salt) {
        CallSiteCell cell = CallSiteCell.cells.get(55);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(55, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed4", bootstrapType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(55, null, error);
            }
        }
        try {
            // As in every helper, a failure from the target or from cell.get() for slot 55 leaves
            // only through pass below.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, salt);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

}
