/*
 * Thirty-one private static accessors, decryptString14 through decryptString44, each turn an int
 * index and a long key into a String by calling the target of a CallSite that is linked lazily.
 * Each accessor reads one slot of the shared CallSiteLinkage.cells. On a null read it builds the
 * site from CaptchaSettings.handle(), a fresh lookup, a one-character name and
 * CaptchaSettings.methodType(), and records the result, or the LinkageError, with
 * CallSiteLinkage.keep. The slot is always the method's suffix plus one, so slots 15 to 45 are
 * used and no two accessors here share a slot. Anything thrown while fetching or invoking the
 * target goes through CallSiteLinkage.pass and is rethrown.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Declares no fields. All linkage state these accessors depend on sits in CallSiteLinkage.cells,
 * keyed by the slot literals below, so each accessor in this class must keep its own distinct slot
 * number.
 */
public class CaptchaSettings {

    // Each accessor links its call site once, caches it by slot (or the linkage error), then invokes it.
    private static String decryptString14(int index, long key) {
        // Only a null read leads to linking. When a non-null record is found, handle(), lookup(),
        // site and methodType() are not evaluated at all, and control goes straight to the call
        // below.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                // MethodHandles.lookup() is evaluated here, inside CaptchaSettings, so the Lookup
                // handed to site carries this class's full access, including its private members.
                // Obtaining it from another class would give a lookup with that class's access
                // instead.
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eaa", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                // Only LinkageError is caught. Any other exception thrown by handle(), lookup(),
                // site, methodType() or keep is outside the second try, so it escapes the method
                // without passing through CallSiteLinkage.pass.
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long)String. The String cast
            // sets the return part of that symbolic signature, so changing a parameter type or
            // dropping the cast fails at run time with WrongMethodTypeException. linked.get() and
            // getTarget() also sit inside this try, so anything they throw reaches the catch
            // below.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // invokeExact is declared to throw Throwable, so this catch is needed for the method
            // to compile. Writing throw before the pass call tells the compiler this path cannot
            // reach the end of a String method without a return.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                // In each accessor the slot literal appears three times: at the read, at the keep
                // with a site, and at the keep with an error. Here all three are 16. If they
                // differed, the read would check one slot while keep was handed another.
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ead", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eb0", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        // Both kinds of record reach this call: the one kept with a site, and the one kept with a
        // null site and the LinkageError. The cast to CallSite applies to whatever get returns for
        // the record.
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eb3", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                // For example, decryptString18 reads slot 19, the suffix 18 plus one. This rule
                // holds for every accessor here, so the method name alone gives a maintainer the
                // slot to check.
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e80", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e83", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e86", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e89", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 23. From here through decryptString31 (slot 32), each name is used by only one accessor
     * in this class, so both slot and name differ from every other accessor.
     */
    private static String decryptString22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e8c", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e8f", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * decryptString24 reads and hands keep slot 25. On any call where that read is non-null, the
     * method does only the get, the getTarget and the invokeExact.
     */
    private static String decryptString24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e92", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e95", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e98", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * getTarget is read on every call rather than stored locally. If the CallSite is a mutable
     * kind and its target is changed later, the next call here already uses the new target.
     */
    private static String decryptString27(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e9b", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            // The String result comes only from the target; the accessor adds no null check or
            // fallback, so whatever the target returns, null included, goes back to the caller as
            // is.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString28(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e9e", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString29(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ea1", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * index and key are passed to the target unchanged. This accessor neither checks their range
     * nor alters them, so any bounds handling lies with the target.
     */
    private static String decryptString30(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ea4", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString31(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ea7", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString32(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eaa", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString33(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ead", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString34(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eb0", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString35(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eb3", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString36(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eb6", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString37(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3eb9", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString38(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                // handle() and methodType() are static calls on CaptchaSettings, made fresh on
                // each linking attempt. Only the name and slot vary from one accessor to the next.
                linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ebc", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString39(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ebf", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString40(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3ec2", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString41(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e80", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString42(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e83", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString43(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(44, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e86", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptString44(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(CaptchaSettings.handle(), MethodHandles.lookup(), "\u3e80", CaptchaSettings.methodType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // As in every accessor, this catch covers the target's own exceptions and anything
            // from get or getTarget. A failure in linking, by contrast, is recorded in the slot or
            // escapes at the first try.
            throw CallSiteLinkage.pass(thrown);
        }
    }

}
