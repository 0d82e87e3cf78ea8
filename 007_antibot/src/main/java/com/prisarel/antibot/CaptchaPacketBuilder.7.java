/*
 * Provides a set of private static helpers that each take an int and a long and return the String
 * produced by a call site that is linked lazily. On first use, a helper asks CallSiteCell.site to
 * bootstrap a site from bootstrapHandle(), this class's lookup, a short name and siteType(). It
 * then stores the site, or the LinkageError raised while linking it, in CallSiteCell.cells through
 * keep under a fixed slot. Later calls read that slot, cast the held object to CallSite and invoke
 * its target exactly, rethrowing any failure through CallSiteCell.pass. All helpers share the one
 * cells table, and each uses its own slot.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * The class has no instance state; all shared state lives in CallSiteCell.cells, where the helpers
 * below use slots 32 through 69, one slot per helper.
 */
public class CaptchaPacketBuilder {

    // Each site links its call site once, caches it by index and then invokes its target.
    private static String decodeSite31(int idx, long buf) {
        // The slot is one above the number in the method name, and every helper here keeps that
        // offset: decodeSite31 reads slot 32 and decodeSite68 reads slot 69, so adding or renaming
        // a helper must keep its slot distinct.
        CallSiteCell cell = CallSiteCell.cells.get(32);
        // A null slot means nothing has been linked or recorded for it yet; once keep has stored a
        // site or an error, later calls skip this block and go straight to the invocation.
        if (cell == null) {
            try {
                // MethodHandles.lookup() is evaluated in this class, so the bootstrap receives a
                // lookup whose lookup class is CaptchaPacketBuilder; the name string is handed
                // over unchanged.
                cell = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                // Only LinkageError is recorded; a RuntimeException, or any other Error from site
                // or bootstrapHandle, escapes before keep runs, leaves the slot null, and the next
                // call tries to link again.
                cell = CallSiteCell.keep(32, null, e);
            }
        }
        try {
            // invokeExact needs an exact type match: an int, a long and a String result, which is
            // why the String cast is part of the expression; a target of any other type raises
            // WrongMethodTypeException, which the catch below handles.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            // The method declares no checked exceptions, so pass has to return an unchecked
            // throwable; the leading throw also lets the compiler accept that this path returns no
            // value.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same steps as decodeSite31 but on slot 33; idx and buf go to the target unchanged, so their
     * meaning is set by whatever the bootstrap binds.
     */
    private static String decodeSite32(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(33);
        if (cell == null) {
            try {
                // The local cell is reassigned to the value keep returns, so the invocation below
                // runs on the cell that keep hands back.
                cell = CallSiteCell.keep(33, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(33, null, e);
            }
        }
        try {
            // cell.get() sits inside this try, so whatever it throws for a slot that recorded a
            // LinkageError is routed through pass just like a failure of the target.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 34; the first successful or failed link decides what every later call on this
     * slot sees.
     */
    private static String decodeSite33(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(34);
        if (cell == null) {
            try {
                // There is no lock around the null check, so two threads that both find slot 34
                // empty can each run the bootstrap; keep decides which result the table holds.
                cell = CallSiteCell.keep(34, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(34, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 35, with the same order of steps: read the slot, link if it is empty, then
     * invoke.
     */
    private static String decodeSite34(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(35);
        if (cell == null) {
            try {
                // decodeSite39 and decodeSite64 pass this same name string, but each links its own
                // site and caches it in its own slot, so the three never share a cell.
                cell = CallSiteCell.keep(35, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(35, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 36.
     */
    private static String decodeSite35(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(36);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(36, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(36, null, e);
            }
        }
        try {
            // Casting the result of get to CallSite raises ClassCastException if the slot holds
            // something else, and that exception also goes through pass.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 37.
     */
    private static String decodeSite36(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(37);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(37, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                // A failed link is stored rather than rethrown here, so the error only shows up
                // when the invocation below runs.
                cell = CallSiteCell.keep(37, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 38.
     */
    private static String decodeSite37(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(38);
        if (cell == null) {
            try {
                // decodeSite31 passes the same name, but the site linked here is kept separately
                // under slot 38.
                cell = CallSiteCell.keep(38, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(38, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 39.
     */
    private static String decodeSite38(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(39);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(39, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(39, null, e);
            }
        }
        try {
            // getTarget is read on every call, so if the CallSite is mutable and its target
            // changes, later calls follow the new target.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 40.
     */
    private static String decodeSite39(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(40);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(40, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                // Storing the error under slot 40 stops repeated bootstrap attempts, since the
                // slot is no longer null after this.
                cell = CallSiteCell.keep(40, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 41.
     */
    private static String decodeSite40(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(41);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(41, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(41, null, e);
            }
        }
        try {
            // Example: with idx 2 and buf 10L, the target receives exactly (2, 10L), and whatever
            // String it returns is returned here unchanged.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 42.
     */
    private static String decodeSite41(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(42);
        if (cell == null) {
            try {
                // siteType() is called only when the slot is empty, so its result affects linking
                // and nothing else.
                cell = CallSiteCell.keep(42, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(42, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 43.
     */
    private static String decodeSite42(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(43);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(43, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                // Same LinkageError handling as the other helpers; the record is kept under slot
                // 43 only.
                cell = CallSiteCell.keep(43, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 44.
     */
    private static String decodeSite43(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(44);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(44, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(44, null, e);
            }
        }
        try {
            // A null return from the target passes through the String cast and reaches the caller
            // as null.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 45.
     */
    private static String decodeSite44(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(45);
        if (cell == null) {
            try {
                // The name here matches the one decodeSite33 uses, but linking and caching happen
                // independently under slot 45.
                cell = CallSiteCell.keep(45, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(45, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 46; from this helper on, the name strings are not repeated among the earlier
     * helpers.
     */
    private static String decodeSite45(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(46);
        if (cell == null) {
            try {
                // The name differs from the earlier helpers, so the bootstrap receives a site name
                // not used before in this class.
                cell = CallSiteCell.keep(46, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(46, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 47.
     */
    private static String decodeSite46(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(47);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(47, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(47, null, e);
            }
        }
        try {
            // Checked exceptions thrown by the target are caught as Throwable and leave this
            // method as whatever pass returns.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 48.
     */
    private static String decodeSite47(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(48);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(48, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(48, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            // Every failure of this helper, including WrongMethodTypeException from invokeExact,
            // surfaces through pass.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 49.
     */
    private static String decodeSite48(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(49);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(49, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(49, null, e);
            }
        }
        // The invocation stays outside the linking try, so a LinkageError thrown by the target
        // itself is not stored in the slot.
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 50.
     */
    private static String decodeSite49(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(50);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(50, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError e) {
                // After this keep, slot 50 holds a recorded failure, and each later call reaches
                // get with that cell.
                cell = CallSiteCell.keep(50, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 51.
     */
    private static String decodeSite50(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(51);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(51, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(51, null, e);
            }
        }
        try {
            // The argument types int and long are fixed by the parameter declarations, which is
            // what makes the call descriptor match exactly.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 52.
     */
    private static String decodeSite51(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(52);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(52, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(52, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            // Same rethrow path as the other helpers: throw whatever pass returns.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 53.
     */
    private static String decodeSite52(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(53);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(53, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(53, null, e);
            }
        }
        try {
            // No extra conversion is applied to the result; it is the target's String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 54.
     */
    private static String decodeSite53(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(54);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(54, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(54, null, e);
            }
        }
        try {
            // Once linked, each call costs a table read, a get and one exact invocation.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 55.
     */
    private static String decodeSite54(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(55);
        if (cell == null) {
            try {
                // bootstrapHandle() is called only inside this first-use block, so a failure there
                // is seen only while the slot is empty.
                cell = CallSiteCell.keep(55, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(55, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 56.
     */
    private static String decodeSite55(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(56);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(56, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(56, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            // Wrapping through pass keeps the method signature free of throws clauses.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 57.
     */
    private static String decodeSite56(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(57);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(57, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(57, null, e);
            }
        }
        try {
            // A mismatch between the bootstrap's type and (int, long)String is only found here, at
            // the first invocation.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 58.
     */
    private static String decodeSite57(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(58, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(58, null, e);
            }
        }
        try {
            // Same exact invocation with idx and buf, returning the target's String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 59.
     */
    private static String decodeSite58(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(59, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
            } catch (LinkageError e) {
                // Only LinkageError subclasses reach this branch; other exceptions from the site
                // call propagate straight away.
                cell = CallSiteCell.keep(59, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 60.
     */
    private static String decodeSite59(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(60, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(60, null, e);
            }
        }
        try {
            // This call has no defaults or fallbacks; if the target fails, the caller gets an
            // exception rather than a String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 61.
     */
    private static String decodeSite60(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(61);
        if (cell == null) {
            try {
                // The lookup, name and type are passed in the same order in every helper, so site
                // only ever sees this one shape of call.
                cell = CallSiteCell.keep(61, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(61, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 62.
     */
    private static String decodeSite61(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(62, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(62, null, e);
            }
        }
        try {
            // Same invocation and cast as the other helpers; only the slot differs.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 63.
     */
    private static String decodeSite62(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(63);
        if (cell == null) {
            try {
                // Slot 63 is filled only by this helper, so its cached site cannot be reused by
                // another method here.
                cell = CallSiteCell.keep(63, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(63, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 64.
     */
    private static String decodeSite63(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(64, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(64, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            // Any Throwable, including Error, is passed on through pass.
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 65.
     */
    private static String decodeSite64(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(65);
        if (cell == null) {
            try {
                // decodeSite34 and decodeSite39 pass this same name string, yet this call links a
                // separate site into slot 65.
                cell = CallSiteCell.keep(65, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(65, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 66.
     */
    private static String decodeSite65(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(66);
        if (cell == null) {
            try {
                // Shares its name string with decodeSite35 and decodeSite40, each of which has its
                // own slot.
                cell = CallSiteCell.keep(66, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(66, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 67.
     */
    private static String decodeSite66(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(67);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(67, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(67, null, e);
            }
        }
        try {
            // Exact invocation again: changing the cast or the argument types would break the
            // match with the linked type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Works on slot 68.
     */
    private static String decodeSite67(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(68);
        if (cell == null) {
            try {
                // Shares its name string with decodeSite31, decodeSite37 and decodeSite42, and is
                // cached separately under slot 68.
                cell = CallSiteCell.keep(68, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(68, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Last helper in this class, working on slot 69, the highest slot used here.
     */
    private static String decodeSite68(int idx, long buf) {
        CallSiteCell cell = CallSiteCell.cells.get(69);
        if (cell == null) {
            try {
                // Shares its name string with decodeSite32, decodeSite38 and decodeSite43, and is
                // linked on its own into slot 69.
                cell = CallSiteCell.keep(69, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(69, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, buf);
        } catch (Throwable t) {
            // Ends the same way as every helper: failures leave through pass and never as a
            // returned value.
            throw CallSiteCell.pass(t);
        }
    }
}
