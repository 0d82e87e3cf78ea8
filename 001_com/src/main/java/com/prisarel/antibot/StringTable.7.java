/*
 * Routes calls shaped (int, long) -> String through CallSite holders cached per slot in
 * CallSiteLinker.cells. Each static method first reads its own slot, and when that read gives null
 * it links a site from callSiteHandle(), a lookup made in this class, a one-character name and
 * callSiteType(). It then stores the resulting site, or the LinkageError raised while linking,
 * through CallSiteLinker.keep. After that it takes the holder's value, casts it to CallSite and
 * invokes the current target with its two arguments, sending any Throwable through
 * CallSiteLinker.pass. The methods share only the cells store; slots 31 through 63 are each read
 * by one method here.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

// Each site links its call site once, caches it by slot, and invokes its target.
public class StringTable extends AbstractCheck<ByteArrayTag> {

    /**
     * decryptSite30 uses slot 31. Throughout the class each method reads the slot one above its
     * numeric suffix, so decryptSite62 reads 63. Within a method the slot number appears three
     * times, in cells.get and in both keep calls, and all three must agree or the cached holder
     * and the lookup will refer to different slots.
     */
    private static String decryptSite30(int idx, long key) {
        // The slot is read without a lock, so two threads arriving together can both see null and
        // both link; which holder then stays in the slot is decided by keep.
        CallSiteLinker hub = CallSiteLinker.cells.get(31);
        // A null entry is the only trigger for linking. Any non-null holder goes straight to the
        // invoke step, including one built from a failure.
        if (hub == null) {
            try {
                // MethodHandles.lookup() is created here, so linking runs with StringTable's
                // access rights. The one-character name is the only argument besides the slot that
                // differs between methods, while callSiteHandle() and callSiteType() are the same
                // calls in every method.
                hub = CallSiteLinker.keep(31, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ec5", callSiteType()), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught, and the holder is then built with a null site and
                // the error, so the failure is recorded rather than thrown here. Any other
                // exception from site or keep leaves the method unrecorded.
                hub = CallSiteLinker.keep(31, null, error);
            }
        }
        // hub.get(), the cast and the invoke share one try block. A ClassCastException from the
        // cast, or anything get throws, therefore also reaches pass.
        try {
            // invokeExact needs the target's type to be exactly (int, long) String. The (String)
            // cast puts String into the call's descriptor, so without it the call would fail with
            // WrongMethodTypeException. idx and key are forwarded unchanged and in that order.
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            // pass turns the Throwable into something this method can throw without a throws
            // clause. Writing throw here also tells the compiler that the method cannot fall
            // through without a return.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same steps with slot 32. The result is whatever the target returns, and a null return passes
     * through the cast unchanged.
     */
    private static String decryptSite31(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(32);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(32, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ec8", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 33. getTarget() is read on every call rather than kept, so if the stored site's target
     * is replaced later, the next call uses the new one.
     */
    private static String decryptSite32(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(33);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(33, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ecb", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 34. A holder stored after a LinkageError still reaches hub.get() on the next call, so
     * what get does for such a holder decides whether that error shows up again.
     */
    private static String decryptSite33(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(34);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(34, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ece", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 35. The name passed to site in the keep call below belongs to this slot alone, so
     * changing it affects only this method's linking.
     */
    private static String decryptSite34(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(35);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(35, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ed1", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 36. These methods are static and read no StringTable instance state, even though the
     * class extends AbstractCheck<ByteArrayTag>.
     */
    private static String decryptSite35(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(36);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(36, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ed4", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 37. The site call is skipped on every call where cells.get(37) returns a non-null
     * holder.
     */
    private static String decryptSite36(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(37);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(37, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ed7", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 38. The LinkageError catch covers both site and the first keep, so a LinkageError
     * raised inside that keep is also handed to the second keep.
     */
    private static String decryptSite37(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(38);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(38, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3eda", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 39. Swapping idx and key in the invoke would change the call type to (long, int) String
     * and break the exact match.
     */
    private static String decryptSite38(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(39);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(39, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3edd", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 40. Linking needs callSiteHandle() and callSiteType() to be reachable from this class,
     * because both are called inside the try with this class's lookup.
     */
    private static String decryptSite39(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(40);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(40, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ee0", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 41. Reading the slot and invoking are separate steps, so a holder placed in slot 41 by
     * another thread between them does not affect a call already holding its own hub.
     */
    private static String decryptSite40(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(41);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(41, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ee3", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 42. The ((CallSite) ...) cast assumes keep built the holder so that get yields a
     * CallSite. Any other value ends in a ClassCastException passed through pass.
     */
    private static String decryptSite41(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(42);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(42, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ee6", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 43. The error branch still assigns hub, so hub is never left unassigned when the try
     * for the invoke begins.
     */
    private static String decryptSite42(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(43);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(43, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ee9", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 44. The catch around the invoke takes Throwable because invokeExact is declared to
     * throw Throwable, so the compiler requires it to be handled.
     */
    private static String decryptSite43(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(44);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(44, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3eec", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 45. A target that throws a checked exception reaches callers through pass, even though
     * this method's signature declares none.
     */
    private static String decryptSite44(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(45);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(45, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3eef", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 46. The name here is a single character, like the names in every other method, and it
     * is used only as site's third argument.
     */
    private static String decryptSite45(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(46);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(46, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ef2", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 47. Calls that find the slot filled do no linking work, only a cells lookup, a get, a
     * cast and an invoke.
     */
    private static String decryptSite46(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(47);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(47, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ef5", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 48. If keep returns null, the invoke step fails with a NullPointerException at
     * hub.get(), which is then passed through pass.
     */
    private static String decryptSite47(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(48);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(48, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ef8", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 49. The keep in the error branch gets null as its site argument, so keep must accept a
     * null site for failures to be recorded.
     */
    private static String decryptSite48(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(49);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(49, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3efb", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 50. Slots 31 to 63 do not overlap between methods, so each method links and caches its
     * own site independently.
     */
    private static String decryptSite49(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(50);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(50, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3efe", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 51. The name strings rise by three per slot from slot 31 to slot 53, and slots 54 to 63
     * use values outside that run; the code only forwards them.
     */
    private static String decryptSite50(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(51);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(51, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3f01", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 52. Any wrong type from callSiteType() at link time shows up as a LinkageError if site
     * raises one. Otherwise the mismatch appears later as an exception from invokeExact.
     */
    private static String decryptSite51(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(52);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(52, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3f04", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 53. The call site is linked lazily, on the first call that sees an empty slot, not when
     * the class loads.
     */
    private static String decryptSite52(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(53);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(53, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3f07", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 54. The same steps apply with this slot's name; only the slot number and name separate
     * this method from its neighbours.
     */
    private static String decryptSite53(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(54);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(54, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 55. The key argument is a long, so the target's parameter must be long and not int or
     * Long for invokeExact to match.
     */
    private static String decryptSite54(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(55);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(55, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 56. Callers get back exactly the target's String; this method neither checks nor
     * changes it.
     */
    private static String decryptSite55(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(56);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(56, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e9b", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 57. Errors from site that are not LinkageError, such as RuntimeExceptions, leave slot
     * 57 untouched, so the next call tries linking again.
     */
    private static String decryptSite56(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(57);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(57, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e95", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 58. keep receives the slot number first, then either a site with a null error or a null
     * site with an error, and never both set.
     */
    private static String decryptSite57(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(58);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(58, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 59. As in every method here, there is no retry after a recorded LinkageError in this
     * code; the holder from keep is used as it is.
     */
    private static String decryptSite58(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(59);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(59, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ea7", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 60. The index argument is an int and is forwarded as is, with no range check here; any
     * bounds rule belongs to the target.
     */
    private static String decryptSite59(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(60);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(60, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ead", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 61. Holder, site and target are looked up again on each call, so nothing about slot 61
     * is kept in fields of StringTable.
     */
    private static String decryptSite60(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(61);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(61, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 62. Throwables from the invoke, including Errors, all go through pass before leaving
     * the method.
     */
    private static String decryptSite61(int idx, long key) {
        CallSiteLinker hub = CallSiteLinker.cells.get(62);
        if (hub == null) {
            try {
                hub = CallSiteLinker.keep(62, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3ea4", callSiteType()), null);
            } catch (LinkageError error) {
                hub = CallSiteLinker.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 63, the highest slot read in this class; decryptSite62 is the last of the per-slot
     * methods.
     */
    private static String decryptSite62(int idx, long key) {
        // As in every method, cells.get(63) must return a CallSiteLinker or null for the
        // assignment to compile and run.
        CallSiteLinker hub = CallSiteLinker.cells.get(63);
        if (hub == null) {
            try {
                // The linking arguments are evaluated left to right, so callSiteHandle() runs
                // before the lookup and callSiteType() runs last.
                hub = CallSiteLinker.keep(63, CallSiteLinker.site(callSiteHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                // The recorded error stays tied to slot 63, the same slot that was read above.
                hub = CallSiteLinker.keep(63, null, error);
            }
        }
        try {
            // The invoke runs whether the holder was found in cells or created just above.
            return (String) ((CallSite) hub.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            // The exception from pass replaces the original throw here, so callers see only what
            // pass returns.
            throw CallSiteLinker.pass(thrown);
        }
    }
}
