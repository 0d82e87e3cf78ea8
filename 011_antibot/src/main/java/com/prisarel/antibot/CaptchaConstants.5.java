/*
 * Turns an int seed and a long value into a String by calling a call site that is linked on first
 * use. Each method owns one fixed slot in CallSiteCell.cells and reads it first. On a miss it
 * links a site from bootstrapHandle(), this class's lookup, a one-character name and siteType(),
 * and stores the result with CallSiteCell.keep. Later calls reuse the stored cell, so each slot
 * links at most once, unless linking fails with something other than a LinkageError. The slots run
 * from 8 to 46, always one above the method's number, and several slots are linked with the same
 * name.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

public class CaptchaConstants {

    // Each site method links its call site on first use, caching either the site or the linkage error, then invokes it.
    private static String siteString7(int seed, long value) {
        // Slot 8 belongs to this method alone. A null result means nothing has been stored yet.
        // Any non-null cell, whether it holds a site or an error, skips linking entirely.
        var c = CallSiteCell.cells.get(8);
        if (c == null) {
            try {
                // MethodHandles.lookup() is evaluated inside this class, so the site is linked
                // with this class's access. The null third argument records that no error
                // occurred. Only LinkageError is caught, so any other exception from site,
                // bootstrapHandle or siteType leaves slot 8 empty, and the next call tries to link
                // again.
                c = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError e) {
                // The error is stored in the slot instead of a site, so later calls skip the
                // failed link. What c.get() then returns or throws for such a cell is decided by
                // CallSiteCell.
                c = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int,long)String, which the String
            // cast and the int and long arguments fix at compile time. If siteType() or the
            // bootstrap yields any other type, the call fails with WrongMethodTypeException.
            // getTarget() is read on every call, so a later change to the site's target takes
            // effect here.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            // invokeExact declares Throwable, so everything is caught and handed to pass. Throwing
            // its result ends the method without a return statement, and the exception that leaves
            // is whatever pass returns.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Follows the same steps as siteString7, on slot 9 and with a different name.
     */
    private static String siteString8(int seed, long value) {
        var c = CallSiteCell.cells.get(9);
        if (c == null) {
            try {
                // If two threads find slot 9 empty at the same time, both link a site, and each
                // goes on with the cell that its own keep call returned.
                c = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 10. The index passed to get and the one passed to both keep calls must stay equal; if
     * they differ, this method reads an empty slot on every call and links again each time.
     */
    private static String siteString9(int seed, long value) {
        var c = CallSiteCell.cells.get(10);
        if (c == null) {
            try {
                c = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 11. The seed and value reach the target unchanged, and the only work done on the result
     * is the cast to String.
     */
    private static String siteString10(int seed, long value) {
        var c = CallSiteCell.cells.get(11);
        if (c == null) {
            try {
                c = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 12. Nothing here ever clears a stored LinkageError, so once linking this slot fails,
     * every later call goes through the stored failure.
     */
    private static String siteString11(int seed, long value) {
        var c = CallSiteCell.cells.get(12);
        if (c == null) {
            try {
                c = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 13, linked under its own name, which no other slot in this class shares.
     */
    private static String siteString12(int seed, long value) {
        var c = CallSiteCell.cells.get(13);
        if (c == null) {
            try {
                c = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 14. The name is unique in this class, and bootstrapHandle() and siteType() are
     * evaluated only on the linking path.
     */
    private static String siteString13(int seed, long value) {
        var c = CallSiteCell.cells.get(14);
        if (c == null) {
            try {
                c = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 15, on the same lazy path. Once the slot is filled, a call costs one cells lookup, one
     * getTarget and one invokeExact.
     */
    private static String siteString14(int seed, long value) {
        var c = CallSiteCell.cells.get(15);
        if (c == null) {
            try {
                c = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 16. Its name, like the names of slots 12 through 17, appears nowhere else in this
     * class.
     */
    private static String siteString15(int seed, long value) {
        var c = CallSiteCell.cells.get(16);
        if (c == null) {
            try {
                c = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 17, the last slot in the first run of names. From slot 18 on, the names begin to repeat
     * across slots.
     */
    private static String siteString16(int seed, long value) {
        var c = CallSiteCell.cells.get(17);
        if (c == null) {
            try {
                c = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 18. Its name is also used by slots 29, 34, 35, 41 and 46. Each of those slots has its
     * own cell, so each links separately.
     */
    private static String siteString17(int seed, long value) {
        var c = CallSiteCell.cells.get(18);
        if (c == null) {
            try {
                c = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 19, whose name is shared with slots 30, 36 and 42.
     */
    private static String siteString18(int seed, long value) {
        var c = CallSiteCell.cells.get(19);
        if (c == null) {
            try {
                c = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 20, whose name is shared with slots 31, 37 and 43.
     */
    private static String siteString19(int seed, long value) {
        var c = CallSiteCell.cells.get(20);
        if (c == null) {
            try {
                c = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 21, whose name is shared with slots 32, 38 and 44.
     */
    private static String siteString20(int seed, long value) {
        var c = CallSiteCell.cells.get(21);
        if (c == null) {
            try {
                c = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 22, whose name is shared with slots 33, 39 and 45.
     */
    private static String siteString21(int seed, long value) {
        var c = CallSiteCell.cells.get(22);
        if (c == null) {
            try {
                c = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 23, whose name reappears only at slot 40.
     */
    private static String siteString22(int seed, long value) {
        var c = CallSiteCell.cells.get(23);
        if (c == null) {
            try {
                c = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 24, the only slot that uses this name.
     */
    private static String siteString23(int seed, long value) {
        var c = CallSiteCell.cells.get(24);
        if (c == null) {
            try {
                c = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 25 uses the same name as slot 8. The two are cached in different cells, so that name is
     * linked twice, and a failure stored for one slot does not affect the other.
     */
    private static String siteString24(int seed, long value) {
        var c = CallSiteCell.cells.get(25);
        if (c == null) {
            try {
                c = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 26 uses the same name as slot 9 and links independently of it.
     */
    private static String siteString25(int seed, long value) {
        var c = CallSiteCell.cells.get(26);
        if (c == null) {
            try {
                c = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 27 uses the same name as slot 10. Each of the two slots keeps its own site or error.
     */
    private static String siteString26(int seed, long value) {
        var c = CallSiteCell.cells.get(27);
        if (c == null) {
            try {
                c = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 28 uses the same name as slot 11.
     */
    private static String siteString27(int seed, long value) {
        var c = CallSiteCell.cells.get(28);
        if (c == null) {
            try {
                c = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 29 is the second of six slots that use slot 18's name.
     */
    private static String siteString28(int seed, long value) {
        var c = CallSiteCell.cells.get(29);
        if (c == null) {
            try {
                c = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 30 uses the same name as slot 19.
     */
    private static String siteString29(int seed, long value) {
        var c = CallSiteCell.cells.get(30);
        if (c == null) {
            try {
                c = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 31 uses the same name as slot 20.
     */
    private static String siteString30(int seed, long value) {
        var c = CallSiteCell.cells.get(31);
        if (c == null) {
            try {
                c = CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(31, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 32 uses the same name as slot 21.
     */
    private static String siteString31(int seed, long value) {
        var c = CallSiteCell.cells.get(32);
        if (c == null) {
            try {
                c = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(32, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 33 uses the same name as slot 22.
     */
    private static String siteString32(int seed, long value) {
        var c = CallSiteCell.cells.get(33);
        if (c == null) {
            try {
                c = CallSiteCell.keep(33, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(33, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 34 uses slot 18's name again, and so does slot 35 right after it.
     */
    private static String siteString33(int seed, long value) {
        var c = CallSiteCell.cells.get(34);
        if (c == null) {
            try {
                c = CallSiteCell.keep(34, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(34, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 35 repeats slot 34's name. Because the slot numbers differ, the two adjacent methods
     * still link and cache apart.
     */
    private static String siteString34(int seed, long value) {
        var c = CallSiteCell.cells.get(35);
        if (c == null) {
            try {
                c = CallSiteCell.keep(35, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(35, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 36 is the third slot with slot 19's name.
     */
    private static String siteString35(int seed, long value) {
        var c = CallSiteCell.cells.get(36);
        if (c == null) {
            try {
                c = CallSiteCell.keep(36, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(36, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 37 is the third slot with slot 20's name.
     */
    private static String siteString36(int seed, long value) {
        var c = CallSiteCell.cells.get(37);
        if (c == null) {
            try {
                c = CallSiteCell.keep(37, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(37, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 38 is the third slot with slot 21's name.
     */
    private static String siteString37(int seed, long value) {
        var c = CallSiteCell.cells.get(38);
        if (c == null) {
            try {
                c = CallSiteCell.keep(38, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(38, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 39 is the third slot with slot 22's name.
     */
    private static String siteString38(int seed, long value) {
        var c = CallSiteCell.cells.get(39);
        if (c == null) {
            try {
                c = CallSiteCell.keep(39, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(39, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 40 uses the same name as slot 23, its only other use.
     */
    private static String siteString39(int seed, long value) {
        var c = CallSiteCell.cells.get(40);
        if (c == null) {
            try {
                c = CallSiteCell.keep(40, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(40, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 41 is the fifth slot with slot 18's name.
     */
    private static String siteString40(int seed, long value) {
        var c = CallSiteCell.cells.get(41);
        if (c == null) {
            try {
                c = CallSiteCell.keep(41, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(41, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 42 is the fourth and last slot with slot 19's name.
     */
    private static String siteString41(int seed, long value) {
        var c = CallSiteCell.cells.get(42);
        if (c == null) {
            try {
                c = CallSiteCell.keep(42, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(42, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 43 is the fourth and last slot with slot 20's name.
     */
    private static String siteString42(int seed, long value) {
        var c = CallSiteCell.cells.get(43);
        if (c == null) {
            try {
                c = CallSiteCell.keep(43, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(43, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 44 is the fourth and last slot with slot 21's name.
     */
    private static String siteString43(int seed, long value) {
        var c = CallSiteCell.cells.get(44);
        if (c == null) {
            try {
                c = CallSiteCell.keep(44, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(44, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 45 is the fourth and last slot with slot 22's name.
     */
    private static String siteString44(int seed, long value) {
        var c = CallSiteCell.cells.get(45);
        if (c == null) {
            try {
                c = CallSiteCell.keep(45, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(45, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            // Any exception thrown by the target reaches the caller through pass, just as it does
            // in every other method here.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 46 is the highest slot used in this class and the sixth with slot 18's name.
     */
    private static String siteString45(int seed, long value) {
        var c = CallSiteCell.cells.get(46);
        if (c == null) {
            try {
                c = CallSiteCell.keep(46, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCell.keep(46, null, e);
            }
        }
        try {
            // The cell here may have been filled on this call or on an earlier one. Either way,
            // the target is read again and invoked with the exact (int,long)String shape.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seed, value);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
}
