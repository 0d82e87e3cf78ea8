/*
 * Looks up String results through per-slot call sites. Each private static resolver takes an int
 * index and a long seed, makes sure CallSiteCell.cells holds an entry for one fixed slot, then
 * passes both arguments unchanged to that slot's call site target through invokeExact. The first
 * use of a slot builds the site from methodHandle(), this class's own lookup, a per-slot name
 * argument and methodType(). A LinkageError raised during that build is kept in the slot in place
 * of a site. The cells table is the only state the resolvers share, and no resolver calls another,
 * so they can be called in any order.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

// Each resolver links its call site once, caches it in CallSiteCell under its slot, then invokes it.
public class CaptchaConstants {

    /**
     * Serves slot 47, one above the number in the method name; the same offset holds for every
     * resolver down to resolveString84 and slot 85. A new resolver needs an unused slot, because
     * reusing a neighbour's slot would hand it the neighbour's cached site.
     */
    private static String resolveString46(int index, long seed) {
        // A null here means nothing has been kept for slot 47 yet; any non-null cell, whether it
        // holds a site or a recorded error, skips the linking block entirely.
        CallSiteCell cell = CallSiteCell.cells.get(47);
        if (cell == null) {
            try {
                // MethodHandles.lookup() is called inside this class, so the lookup carries this
                // class's own access rights. The name argument is not unique to slot 47: slots 53,
                // 56 and 81 pass the same one. Sites are therefore cached by slot number alone,
                // never by name.
                cell = CallSiteCell.keep(47, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e83", methodType()), null);
            } catch (LinkageError error) {
                // Only a LinkageError is recorded. Any other exception thrown while building the
                // site skips keep, leaves slot 47 empty and leaves the method, so the next call
                // tries to link again.
                cell = CallSiteCell.keep(47, null, error);
            }
        }
        // This try covers both cell.get() and the call itself, so whatever either one throws goes
        // through CallSiteCell.pass.
        try {
            // invokeExact needs the target's type to be exactly (int, long) String, which is set
            // by the String cast and the int and long arguments. A target of any other type, even
            // (int, long) Object, fails with WrongMethodTypeException instead of being adapted.
            // getTarget() is read on every call, so if the site allows its target to change, a new
            // target takes effect on the next call.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // The method declares no throws clause, so pass must return an unchecked throwable.
            // Throwing its result also means the compiler sees no path that ends without a return.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 48, whose name argument is also used at slots 54, 57 and 82. index and seed
     * reach the target unchanged, so any mapping from them to a String happens inside the target.
     */
    private static String resolveString47(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(48);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(48, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e86", methodType()), null);
            } catch (LinkageError error) {
                // Keeping a null site together with the error makes slot 48 non-null. Later calls
                // then go straight to cell.get() and do not attempt linking again.
                cell = CallSiteCell.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 49. Its name argument recurs at slots 58 and 83, yet each of the three slots
     * links and keeps its own site.
     */
    private static String resolveString48(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(49);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(49, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e89", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 50 and shares its name argument with slots 59 and 84. Once the slot is filled,
     * each call does one cells.get, one cell.get and one invokeExact.
     */
    private static String resolveString49(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(50);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(50, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e8c", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 51, whose name argument is shared with slots 60 and 85. As in every resolver
     * here, methodHandle() and methodType() run only on the linking path, never on calls that find
     * a cached cell.
     */
    private static String resolveString50(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(51);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(51, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e8f", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 52; its name argument is the one also passed at slots 55 and 80.
     */
    private static String resolveString51(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(52);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(52, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e80", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(52, null, error);
            }
        }
        try {
            // The String cast only fixes the call type and does not convert; a null returned by
            // the target comes back to the caller as null.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 53, with the same name argument as slot 47. Because caching is by slot, linking
     * here does not reuse the site kept for slot 47, even if that one is already linked.
     */
    private static String resolveString52(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(53);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(53, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e83", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 54, sharing its name argument with slots 48, 57 and 82.
     */
    private static String resolveString53(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(54);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(54, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e86", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 55, sharing its name argument with slots 52 and 80.
     */
    private static String resolveString54(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(55);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(55, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e80", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 56, the third of four slots, with 47, 53 and 81, that pass this name argument.
     */
    private static String resolveString55(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(56);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(56, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e83", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 57, the third of four slots, with 48, 54 and 82, that pass this name argument.
     */
    private static String resolveString56(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(57);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(57, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e86", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 58, sharing its name argument with slots 49 and 83.
     */
    private static String resolveString57(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(58, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e89", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 59, sharing its name argument with slots 50 and 84.
     */
    private static String resolveString58(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(59, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e8c", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 60, sharing its name argument with slots 51 and 85.
     */
    private static String resolveString59(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(60, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e8f", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 61. It is the first slot in this class whose name argument appears at no other
     * slot, and slots 61 through 79 all follow this pattern.
     */
    private static String resolveString60(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(61);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(61, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e92", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 62, with a name argument used nowhere else in this class.
     */
    private static String resolveString61(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(62, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e95", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(62, null, error);
            }
        }
        try {
            // If cell.get() returns something that is not a CallSite, the cast throws
            // ClassCastException here, and pass handles it like any other throwable.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 63, with a name argument of its own.
     */
    private static String resolveString62(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(63);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(63, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e98", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 64, with a name argument of its own.
     */
    private static String resolveString63(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(64, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e9b", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 65, with a name argument of its own.
     */
    private static String resolveString64(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(65);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(65, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e9e", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 66, with a name argument of its own.
     */
    private static String resolveString65(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(66);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(66, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ea1", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 67, with a name argument of its own.
     */
    private static String resolveString66(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(67);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(67, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ea4", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(67, null, error);
            }
        }
        try {
            // index must stay an int and seed a long at this call. Passing an Integer or a widened
            // long would change the call's type and break the exact match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 68, with a name argument of its own.
     */
    private static String resolveString67(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(68);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(68, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ea7", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 69, with a name argument of its own.
     */
    private static String resolveString68(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(69);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(69, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3eaa", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 70, with a name argument of its own.
     */
    private static String resolveString69(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(70);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(70, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ead", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 71; for example, resolveString70 plus the offset of one gives this slot.
     */
    private static String resolveString70(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(71);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(71, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3eb0", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 72, with a name argument of its own.
     */
    private static String resolveString71(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(72);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(72, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3eb3", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 73, with a name argument of its own.
     */
    private static String resolveString72(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(73);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(73, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3eb6", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 74, with a name argument of its own.
     */
    private static String resolveString73(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(74);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(74, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3eb9", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 75, with a name argument of its own.
     */
    private static String resolveString74(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(75);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(75, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ebc", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 76, with a name argument of its own.
     */
    private static String resolveString75(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(76);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(76, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ebf", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 77, with a name argument of its own.
     */
    private static String resolveString76(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(77);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(77, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ec2", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 78, with a name argument of its own.
     */
    private static String resolveString77(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(78);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(78, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ec5", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 79, the last slot here whose name argument is not shared.
     */
    private static String resolveString78(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(79);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(79, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3ec8", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 80, where shared name arguments start again; this one is also used at slots 52
     * and 55.
     */
    private static String resolveString79(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(80);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(80, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e80", methodType()), null);
            } catch (LinkageError error) {
                // The recorded error is kept for slot 80 only; the slots that share this name
                // argument, 52 and 55, still link on their own first call.
                cell = CallSiteCell.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 81, the fourth slot, after 47, 53 and 56, to pass this name argument.
     */
    private static String resolveString80(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(81);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(81, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e83", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 82, the fourth slot, after 48, 54 and 57, to pass this name argument.
     */
    private static String resolveString81(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(82);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(82, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e86", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 83, sharing its name argument with slots 49 and 58.
     */
    private static String resolveString82(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(83);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(83, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e89", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 84, sharing its name argument with slots 50 and 59.
     */
    private static String resolveString83(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(84);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(84, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e8c", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Serves slot 85, the highest slot in this class, sharing its name argument with slots 51 and
     * 60.
     */
    private static String resolveString84(int index, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(85);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(85, CallSiteCell.site(methodHandle(), MethodHandles.lookup(), "\u3e8f", methodType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(85, null, error);
            }
        }
        try {
            // As in every resolver, both arguments are passed in the order index then seed.
            // Swapping them would change the call's type to (long, int) String and fail the exact
            // match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

}
