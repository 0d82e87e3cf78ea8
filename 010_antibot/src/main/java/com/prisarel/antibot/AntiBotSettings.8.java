/*
 * Holds thirty-seven private static methods, decryptString34 through decryptString70, that each
 * take an int and a long and return a String by invoking the target of a call site linked on first
 * use. Each method follows the same path: read its cell from CallSiteCache.cells, and if it is
 * empty, build a site from bootstrapHandle(), this class's lookup, a one-character name and
 * callSiteType(), then store the result with keep. A LinkageError raised while linking is handed
 * to keep for the same index instead of being thrown. The call then goes through invokeExact, and
 * any Throwable is rethrown through what CallSiteCache.pass returns. No method calls another, so
 * they can run in any order, and the only state they share is the cells table.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Every member is private and static, so these methods can only be called from code inside
 * AntiBotSettings, and the class keeps no instance state of its own.
 */
public class AntiBotSettings {

    // Each call site is linked on first use and cached by its index in CallSiteCache.
    private static String decryptString34(int l, long h) {
        // The cell index here is 35, one more than the 34 in the method name; every method in this
        // class keeps that offset, so decryptString70 reads cell 71.
        CallSiteCache linked = CallSiteCache.cells.get(35);
        // A null cell means nothing has yet been stored for index 35, and that is the only case in
        // which linking work is done.
        if (linked == null) {
            try {
                // Arguments are evaluated left to right, so bootstrapHandle() runs before the
                // lookup is made. MethodHandles.lookup() is evaluated inside AntiBotSettings, so
                // the lookup carries this class's full access rights into site.
                linked = CallSiteCache.keep(35, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught. It goes to keep with a null site, so index 35
                // records the failure instead of this method throwing it here. Any other unchecked
                // exception from site or bootstrapHandle leaves decryptString34 directly.
                linked = CallSiteCache.keep(35, null, error);
            }
        }
        try {
            // invokeExact compares the call's own type, built from the int and long arguments and
            // the String cast, exactly against the target's type. Any mismatch throws
            // WrongMethodTypeException, which the catch below also hands to pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            // invokeExact is declared to throw Throwable, so this catch lets the method compile
            // without a throws clause. Throwing pass's result ends the path, so no return
            // statement is needed after it.
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString35(int l, long h) {
        // Index 36 belongs to this method alone, so linking decryptString34 leaves this cell empty
        // until decryptString35 itself is called.
        CallSiteCache linked = CallSiteCache.cells.get(36);
        if (linked == null) {
            try {
                // If two threads both find cell 36 empty, each runs site and keep for index 36.
                // The value this thread goes on to use is whatever its own keep call returned.
                linked = CallSiteCache.keep(36, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(36, null, error);
            }
        }
        try {
            // getTarget() is read on every call, so if the site's target can be changed, the
            // newest target is the one invoked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString36(int l, long h) {
        // The literal 37 appears three times in this method: in get and in both keep calls. All
        // three must stay equal, or the cell the method checks is not the one it fills.
        CallSiteCache linked = CallSiteCache.cells.get(37);
        if (linked == null) {
            try {
                // bootstrapHandle() and callSiteType() run only on the path where cell 37 is
                // empty. After that, a call costs one cells.get lookup plus the invoke.
                linked = CallSiteCache.keep(37, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(37, null, error);
            }
        }
        try {
            // l and h reach the target unchanged and in this order. Every method here passes the
            // int first and the long second.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString37(int l, long h) {
        // No other method in this class reads or writes index 38.
        CallSiteCache linked = CallSiteCache.cells.get(38);
        if (linked == null) {
            try {
                // The name argument is a single char literal. It is passed to site together with
                // this class's lookup, and nothing else in the method reads it.
                linked = CallSiteCache.keep(38, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(38, null, error);
            }
        }
        try {
            // A null returned by the target passes through the String cast and is returned as null
            // to the caller.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString38(int l, long h) {
        CallSiteCache linked = CallSiteCache.cells.get(39);
        if (linked == null) {
            try {
                // This passes the same name argument as decryptString37, but index 39 keeps its
                // site separate. Each of the two methods makes its own site() call on first use.
                linked = CallSiteCache.keep(39, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                // A failure linking index 39 is not thrown at this point. Its only later effect in
                // this method comes through get() on the kept cell, inside the try below.
                linked = CallSiteCache.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString39(int l, long h) {
        // Cell 40 is read on every call, not just the first, so even after linking, each
        // invocation performs one cells.get before the target runs.
        CallSiteCache linked = CallSiteCache.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(40, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(40, null, error);
            }
        }
        try {
            // Exceptions thrown by the target itself reach the same catch as linking problems that
            // surface through get(), so both kinds go through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString40(int l, long h) {
        // decryptString34, decryptString40, decryptString45, decryptString51 and decryptString57
        // all pass this same name. Their indices 35, 41, 46, 52 and 58 keep five separate cells.
        CallSiteCache linked = CallSiteCache.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(41, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                // The null site argument marks this as the failure call. The success call above
                // passes null for the error instead.
                linked = CallSiteCache.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString41(int l, long h) {
        // decryptString35, decryptString41, decryptString46, decryptString52 and decryptString58
        // share this name, with their cells at 36, 42, 47, 53 and 59.
        CallSiteCache linked = CallSiteCache.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(42, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(42, null, error);
            }
        }
        try {
            // The cast to CallSite takes whatever get() returns. Any exception from get() or from
            // the cast is a Throwable and is caught below, just like a failure of the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString42(int l, long h) {
        // decryptString36, decryptString42, decryptString47, decryptString53 and decryptString59
        // pass this name, each under its own index one above its suffix.
        CallSiteCache linked = CallSiteCache.cells.get(43);
        if (linked == null) {
            try {
                // If site throws something other than a LinkageError, keep is never called for
                // index 43 and the exception leaves decryptString42. The next call that finds the
                // cell empty tries to link again.
                linked = CallSiteCache.keep(43, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(43, null, error);
            }
        }
        try {
            // This method does no checking or changing of l or h, so any rules on their values
            // belong to the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString43(int l, long h) {
        // decryptString37, decryptString38, decryptString43, decryptString49 and decryptString55
        // all use this name, at cells 38, 39, 44, 50 and 56.
        CallSiteCache linked = CallSiteCache.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(44, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                // A failed link for index 44 is kept, and control still reaches the invoke step.
                // The outcome there depends on what get() does with the kept cell.
                linked = CallSiteCache.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString44(int l, long h) {
        // decryptString39, decryptString44, decryptString50 and decryptString56 share this name,
        // with cells 40, 45, 51 and 57.
        CallSiteCache linked = CallSiteCache.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(45, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(45, null, error);
            }
        }
        try {
            // The returned String comes straight from the target with no copying, caching or
            // post-processing in this method.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString45(int l, long h) {
        // Cell 46 is separate from cell 35, even though decryptString34 passes the same name.
        CallSiteCache linked = CallSiteCache.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(46, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                // Because the error is stored rather than thrown, the first call for index 46
                // still goes on to the try block instead of ending here.
                linked = CallSiteCache.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString46(int l, long h) {
        // The cell for decryptString46 is 47, following the same offset of one.
        CallSiteCache linked = CallSiteCache.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(47, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            // Whatever pass returns must itself be throwable, because it is used as the operand of
            // throw.
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString47(int l, long h) {
        // Index 48 is read before any linking work, so a cell already filled by another thread is
        // used as found.
        CallSiteCache linked = CallSiteCache.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(48, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString48(int l, long h) {
        // decryptString48, decryptString54 and decryptString60 pass this name, at cells 49, 55 and
        // 61.
        CallSiteCache linked = CallSiteCache.cells.get(49);
        if (linked == null) {
            try {
                // The site call receives four arguments in a fixed order: bootstrap handle,
                // lookup, name, then type. Each method repeats that order exactly.
                linked = CallSiteCache.keep(49, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString49(int l, long h) {
        // Cell 50 is shared with no other method, although four others in this class pass the same
        // name.
        CallSiteCache linked = CallSiteCache.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(50, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString50(int l, long h) {
        // Index 51, for decryptString50, is one of four cells whose methods pass this name.
        CallSiteCache linked = CallSiteCache.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(51, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString51(int l, long h) {
        // decryptString51 keeps its site under 52, apart from the other four methods that use the
        // same name.
        CallSiteCache linked = CallSiteCache.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(52, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString52(int l, long h) {
        // Index 53 follows the offset-by-one rule used throughout: suffix 52, cell 53.
        CallSiteCache linked = CallSiteCache.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(53, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString53(int l, long h) {
        // decryptString53 reads cell 54, one of five cells tied to this name.
        CallSiteCache linked = CallSiteCache.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(54, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString54(int l, long h) {
        // Cell 55 is the middle of the three cells, 49, 55 and 61, whose methods pass this name.
        CallSiteCache linked = CallSiteCache.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(55, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString55(int l, long h) {
        // decryptString55 reads cell 56, the last of the five cells linked under this name.
        CallSiteCache linked = CallSiteCache.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(56, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString56(int l, long h) {
        // Index 57 completes the group of four cells, 40, 45, 51 and 57, tied to this name.
        CallSiteCache linked = CallSiteCache.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(57, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString57(int l, long h) {
        // decryptString57 reads cell 58, the fifth and last cell tied to the name it shares with
        // decryptString34.
        CallSiteCache linked = CallSiteCache.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(58, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString58(int l, long h) {
        // Cell 59 is the last of the group that shares its name with decryptString35.
        CallSiteCache linked = CallSiteCache.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(59, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString59(int l, long h) {
        // Index 60 closes the group of five that shares its name with decryptString36.
        CallSiteCache linked = CallSiteCache.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(60, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString60(int l, long h) {
        // decryptString60 reads cell 61, the last method to reuse a name that appears earlier in
        // the class.
        CallSiteCache linked = CallSiteCache.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(61, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString61(int l, long h) {
        // From decryptString61 through decryptString70, each method passes a name that no other
        // method in this class passes.
        CallSiteCache linked = CallSiteCache.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(62, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString62(int l, long h) {
        // Cell 63 is read first on every call. Linking runs only while it is empty.
        CallSiteCache linked = CallSiteCache.cells.get(63);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(63, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString63(int l, long h) {
        // decryptString63 follows the same steps, with its cell at 64.
        CallSiteCache linked = CallSiteCache.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(64, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString64(int l, long h) {
        // Index 65 is used in all three places in this method and must stay aligned if the method
        // is edited.
        CallSiteCache linked = CallSiteCache.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(65, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString65(int l, long h) {
        // Cell 66 belongs to decryptString65 and to no other method.
        CallSiteCache linked = CallSiteCache.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(66, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString66(int l, long h) {
        // decryptString66 keeps its site under 67. A failure there leaves the other cells
        // untouched.
        CallSiteCache linked = CallSiteCache.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(67, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString67(int l, long h) {
        // Index 68 is read on every call, so the lookup cost is paid even after linking succeeds.
        CallSiteCache linked = CallSiteCache.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(68, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString68(int l, long h) {
        // decryptString68 links under 69 with a name used by no other method.
        CallSiteCache linked = CallSiteCache.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(69, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString69(int l, long h) {
        // Cell 70 belongs to decryptString69, one below the highest cell, 71, used by the last
        // method.
        CallSiteCache linked = CallSiteCache.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(70, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptString70(int l, long h) {
        // decryptString70 uses the highest index in this class, 71. It follows the same link,
        // keep, invoke and pass steps as every other method here.
        CallSiteCache linked = CallSiteCache.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(71, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(l, h);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
