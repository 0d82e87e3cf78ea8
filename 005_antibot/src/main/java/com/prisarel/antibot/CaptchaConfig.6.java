/*
 * Each method takes an int key and a long seed and returns the String produced by invoking the
 * target of a CallSite linked for one fixed cell of the shared CallSiteLinkage.cells table. On the
 * first call for a cell, the method builds the site from bootstrapHandle(), a lookup made in this
 * class, a one-character name and callSiteType(). It hands either the site or the LinkageError to
 * CallSiteLinkage.keep. Later calls find the cell filled and go straight to invocation. Any
 * Throwable from reading the site or from the target leaves through CallSiteLinkage.pass, so
 * callers never face a checked Throwable from these methods.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * No fields live here; the per-cell state is held by CallSiteLinkage, and besides each method's
 * name and index, the two helpers bootstrapHandle and callSiteType are the only inputs to linking.
 */
public class CaptchaConfig {

    // Each method links its call site on first use and caches the result, or the linkage error, under its own index.
    private static String resolveText35(int key, long seed) {
        // resolveTextN reads cell N plus one, so resolveText35 uses cell 36 and resolveText71 uses
        // cell 72. The 37 methods cover 36 to 72 with each index used once, and a null from the
        // table means the cell has not been filled yet.
        CallSiteLinkage site = CallSiteLinkage.cells.get(36);
        if (site == null) {
            try {
                // A successful link is passed to keep with a null error, and the method then
                // invokes the value keep returns, not the freshly built site itself.
                site = CallSiteLinkage.keep(36, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                // Only LinkageError is caught here, so any other exception from bootstrapHandle,
                // callSiteType or site escapes before keep is called, and the next call finds cell
                // 36 still empty and tries again.
                site = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to equal the call's own type, which the String
            // cast and the int and long arguments fix as (int,long)String. If callSiteType or the
            // target used Integer, Object or any other type, a WrongMethodTypeException would be
            // thrown here and then passed on below.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            // invokeExact is declared to throw Throwable, so this catch is needed to compile. pass
            // must return something throwable, and writing throw before it lets the compiler see
            // that the method never ends without a value.
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText36(int key, long seed) {
        // Trace: a first call resolveText36(5, 9L) finds cell 37 null, links, stores the site and
        // invokes it with 5 and 9L. A second call with any key and seed finds cell 37 filled and
        // skips linking, because key and seed play no part in it.
        CallSiteLinkage site = CallSiteLinkage.cells.get(37);
        if (site == null) {
            try {
                // MethodHandles.lookup(), bootstrapHandle() and callSiteType() run only on this
                // first-use path; once cell 37 is filled, this method calls none of them again.
                site = CallSiteLinkage.keep(37, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            // getTarget is read on every call rather than held in a field, so if the CallSite is
            // one whose target can be reset, the next call already uses the new target.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText37(int key, long seed) {
        // Two threads can both read cell 38 as null and both link. Each then invokes whatever its
        // own keep call returns, so keep decides which site ends up in the cell.
        CallSiteLinkage site = CallSiteLinkage.cells.get(38);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(38, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            // site.get() sits inside the try, so whatever it throws for a cell that holds a stored
            // error goes out through pass too. So does a ClassCastException if get yields
            // something other than a CallSite.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText38(int key, long seed) {
        // resolveText38 reads cell 39. If its index matched one another method uses, the two would
        // read and fill the same cell.
        CallSiteLinkage site = CallSiteLinkage.cells.get(39);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(39, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            // The String comes straight from the target with no check on its value, so a null
            // returned by the target reaches the caller unchanged.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText39(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(40);
        if (site == null) {
            try {
                // Arguments are evaluated left to right: bootstrapHandle() runs before the lookup
                // is made and callSiteType() runs last. site is entered only if all three succeed.
                site = CallSiteLinkage.keep(40, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ead", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            // key and seed go to the target in that order and as primitives. Swapping them or
            // boxing either would change the call type away from (int,long)String and break the
            // exact match.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText40(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(41);
        if (site == null) {
            try {
                // resolveText40 links cell 41. Like every method here it passes a one-character
                // name, and some of these names recur, so the index and not the name keeps each
                // cached result apart.
                site = CallSiteLinkage.keep(41, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            // A failed invocation is not retried. The Throwable from the target is passed on at
            // once, and this method does not touch cell 41 on this path, so the next call invokes
            // the same target again.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText41(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(42);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(42, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText42(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(43);
        if (site == null) {
            try {
                // The lookup is created inside CaptchaConfig, so whatever the bootstrap resolves
                // through it is checked against this class's access rights, not those of
                // CallSiteLinkage.
                site = CallSiteLinkage.keep(43, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            // The cast to String is part of the exact call type, not only a runtime check on the
            // result. Without it, the call type would return Object and no longer match a target
            // returning String.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText43(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(44);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(44, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                // cell 44 is written only through keep, once with a site on success or once with
                // an error on failure; this method never writes to cells directly.
                site = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText44(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(45);
        if (site == null) {
            try {
                // The index 45 appears in the read and in both keep calls. All three must stay
                // equal, or a result would be stored in a cell this method never reads, and it
                // would link again on every call.
                site = CallSiteLinkage.keep(45, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            // pass receives the Throwable exactly as caught, Errors and unchecked exceptions
            // included, so whether the caller sees it wrapped or unchanged is decided inside pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText45(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(46);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(46, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            // Nothing here synchronizes. Once cell 46 is filled, calls from several threads invoke
            // the same target concurrently, so the target must tolerate that.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText46(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(47);
        if (site == null) {
            try {
                // resolveText46 links cell 47 under a name used by no other method in this class,
                // so this cell is its only source of the linked site.
                site = CallSiteLinkage.keep(47, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText47(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(48);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(48, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            // Only this call runs on every invocation once cell 48 is filled; the read of the
            // cell, a null check, get and getTarget are all that precede it.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText48(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(49);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(49, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText49(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(50);
        if (site == null) {
            try {
                // The name passed here is passed again by resolveText54, 59, 65, 68 and 69, each
                // with its own cell (55, 60, 66, 69 and 70 against 50 here).
                site = CallSiteLinkage.keep(50, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText50(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(51);
        if (site == null) {
            try {
                // resolveText50 shares its name with resolveText55, 60, 66 and 70, so a bootstrap
                // failure for this name can be recorded up to five times, once in each of their
                // cells.
                site = CallSiteLinkage.keep(51, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText51(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(52);
        if (site == null) {
            try {
                // resolveText51 shares its name with resolveText56, 61, 67 and 71. Filling cell 52
                // leaves their cells untouched, so each of them still links on its own first call.
                site = CallSiteLinkage.keep(52, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText52(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(53);
        if (site == null) {
            try {
                // resolveText52's name recurs in resolveText57 and 62, at cells 58 and 63 against
                // 53 here.
                site = CallSiteLinkage.keep(53, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText53(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(54);
        if (site == null) {
            try {
                // resolveText53's name recurs in resolveText58 and 63, at cells 59 and 64 against
                // 54 here.
                site = CallSiteLinkage.keep(54, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText54(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(55);
        if (site == null) {
            try {
                // The name matches that of resolveText49, but the cell is 55, not 50. With six
                // methods sharing this name, the bootstrap can be entered up to six times, once
                // per cell and not once per name.
                site = CallSiteLinkage.keep(55, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText55(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(56);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(56, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText56(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(57);
        if (site == null) {
            try {
                // Cell 57 is filled only when resolveText56 is first called. A class that never
                // calls this method never runs its bootstrap, and so never sees a LinkageError for
                // it.
                site = CallSiteLinkage.keep(57, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText57(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(58);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(58, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText58(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(59);
        if (site == null) {
            try {
                // A LinkageError in linking does not escape here, because it is caught and
                // recorded in cell 59. Whether and when the caller sees it depends on what
                // site.get() does below.
                site = CallSiteLinkage.keep(59, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText59(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(60);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(60, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText60(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(61);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(61, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            // The int and long reach the target unconverted. Widening the key to long at the call
            // would change the call type to (long,long)String and fail the exact match.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText61(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(62);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(62, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText62(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(63);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(63, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText63(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(64);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(64, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText64(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(65);
        if (site == null) {
            try {
                // resolveText64 passes a name that no other method here passes, so cell 65 holds
                // the only site linked for that name in this class.
                site = CallSiteLinkage.keep(65, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText65(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(66);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(66, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(66, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText66(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(67);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(67, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(67, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText67(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(68);
        if (site == null) {
            try {
                // resolveText67 uses cell 68, which is also the number in resolveText68's name,
                // but resolveText68 itself reads cell 69. Go by the index in the call, not the
                // method name, when tracing a cell.
                site = CallSiteLinkage.keep(68, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(68, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText68(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(69);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(69, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(69, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText69(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(70);
        if (site == null) {
            try {
                // resolveText69 passes the same name as resolveText68 directly above, yet reads
                // cell 70 instead of 69, so the two neighbours link and cache separately.
                site = CallSiteLinkage.keep(70, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(70, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText70(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(71);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(71, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(71, null, error);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
    private static String resolveText71(int key, long seed) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(72);
        if (site == null) {
            try {
                // resolveText71 uses cell 72, the highest index here. Cells below 36 are not read
                // by any method in this class.
                site = CallSiteLinkage.keep(72, CallSiteLinkage.site(CaptchaConfig.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", CaptchaConfig.callSiteType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(72, null, error);
            }
        }
        try {
            // As in every method here, the target receives the caller's key and seed unchanged,
            // and its String is returned without further work.
            return (String)((CallSite)site.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            // The last method passes failures through pass exactly as the first does, so every
            // method reports invocation errors the same way.
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
