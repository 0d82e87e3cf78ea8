package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Each invokeSiteN uses its own cell, N + 1: 23 for invokeSite22, up to 56 for invokeSite55. Every
 * method takes an int and a long and returns a String through the same (int, long)String site
 * type. A new site needs an unused cell index in both the get and the keep calls.
 */
public class AntiBotCommand extends AbstractCheck<AntiBotPlugin> {

    // Each method below links its call site on first use, caches it (or the linkage error) and invokes it.
    private static String invokeSite22(int i, long l) {
        // An empty cell means this site has not been linked, or tried, yet. Any stored value,
        // success or error, skips the linking block.
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(23);
        if (siteLinkage == null) {
            // Only LinkageError is caught. Any other exception from site() leaves this call with
            // nothing stored, and the exception goes to the caller.
            try {
                // The index given to keep must equal the index read from cells above. A different
                // index would fill another site's cell and leave this one empty, so every call
                // would link again.
                siteLinkage = CallSiteLinkage.keep(
                        23,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ead",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                // The failure is stored in the cell like a success. Later calls find the cell
                // filled and skip linking, so a failed link is not attempted again.
                siteLinkage = CallSiteLinkage.keep(23, null, linkageError);
            }
        }

        // Declared outside the try so it can be returned after it. The catch always throws, so
        // result is definitely assigned at the return.
        String result;
        try {
            // invokeExact needs the call's static type to match the target's type exactly. The int
            // and long arguments plus the String cast make that type (int, long)String, so
            // siteType() must return that same type. Dropping the cast or widening an argument
            // fails at call time with WrongMethodTypeException.
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            // The method has no throws clause, so whatever pass returns must be unchecked. The
            // throw is written here so the compiler knows the method cannot fall through to the
            // return with result unassigned.
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 24 in both the get and the keep calls.
     */
    private static String invokeSite23(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(24);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        24,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb0",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(24, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 25.
     */
    private static String invokeSite24(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(25);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        25,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb3",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(25, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 26.
     */
    private static String invokeSite25(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(26);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        26,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb6",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(26, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 27.
     */
    private static String invokeSite26(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(27);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        27,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eb9",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(27, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 28.
     */
    private static String invokeSite27(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(28);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        28,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ebc",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(28, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 29.
     */
    private static String invokeSite28(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(29);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        29,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ebf",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(29, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 30.
     */
    private static String invokeSite29(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(30);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        30,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec2",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(30, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 31.
     */
    private static String invokeSite30(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(31);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        31,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec5",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(31, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 32.
     */
    private static String invokeSite31(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(32);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        32,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ec8",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(32, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 33.
     */
    private static String invokeSite32(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(33);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        33,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ecb",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(33, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 34.
     */
    private static String invokeSite33(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(34);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        34,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ece",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(34, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 35.
     */
    private static String invokeSite34(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(35);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        35,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ed1",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(35, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 36.
     */
    private static String invokeSite35(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(36);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        36,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ed4",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(36, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 37.
     */
    private static String invokeSite36(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(37);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        37,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ed7",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(37, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 38.
     */
    private static String invokeSite37(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(38);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        38,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eda",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(38, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 39.
     */
    private static String invokeSite38(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(39);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        39,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3edd",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(39, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 40.
     */
    private static String invokeSite39(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(40);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        40,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee0",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(40, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 41.
     */
    private static String invokeSite40(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(41);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        41,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee3",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(41, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 42.
     */
    private static String invokeSite41(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(42);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        42,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee6",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(42, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 43.
     */
    private static String invokeSite42(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(43);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        43,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ee9",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(43, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 44.
     */
    private static String invokeSite43(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(44);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        44,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eec",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(44, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 45.
     */
    private static String invokeSite44(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(45);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        45,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3eef",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(45, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 46.
     */
    private static String invokeSite45(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(46);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        46,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ef2",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(46, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 47.
     */
    private static String invokeSite46(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(47);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        47,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ef5",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(47, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 48.
     */
    private static String invokeSite47(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(48);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        48,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e80",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(48, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 49.
     */
    private static String invokeSite48(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(49);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        49,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(49, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 50.
     */
    private static String invokeSite49(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(50);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        50,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e9b",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(50, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 51.
     */
    private static String invokeSite50(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(51);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        51,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e95",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(51, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 52.
     */
    private static String invokeSite51(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(52);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        52,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e89",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(52, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 53.
     */
    private static String invokeSite52(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(53);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        53,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ea7",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(53, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * This site passes the same name as invokeSite22 but uses cell 54. It is linked and cached
     * separately, so the two can hold different call sites or different errors.
     */
    private static String invokeSite53(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(54);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        54,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ead",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(54, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 55.
     */
    private static String invokeSite54(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(55);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        55,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e8c",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(55, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

    /**
     * Same steps as invokeSite22, using cell 56, the highest index used in this class.
     */
    private static String invokeSite55(int i, long l) {
        CallSiteLinkage siteLinkage = CallSiteLinkage.cells.get(56);
        if (siteLinkage == null) {
            try {
                siteLinkage = CallSiteLinkage.keep(
                        56,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3ea4",
                                siteType()),
                        null);
            }
            catch (LinkageError linkageError) {
                siteLinkage = CallSiteLinkage.keep(56, null, linkageError);
            }
        }

        String result;
        try {
            result = (String) ((CallSite) siteLinkage.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

        return result;
    }

}
