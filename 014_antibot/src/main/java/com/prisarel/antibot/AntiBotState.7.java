/*
 * Resolves String values through lazily linked method-handle call sites, one private static method
 * per value. Each method takes an int and a long and looks up its own numbered slot in the shared
 * CallSiteCache.cells store. On a miss it builds a CallSite with CallSiteCache.site from this
 * class's bootstrapHandle(), a lookup object made inside this class, a one-character name and
 * bootstrapType(), then stores the result, or the LinkageError that linking raised, with
 * CallSiteCache.keep. The site's current target is then invoked with the two arguments, and any
 * Throwable is passed through CallSiteCache.pass before being thrown. Because the slots are shared
 * state, a later call that finds its slot filled skips linking.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * The class holds 36 of these resolvers, decryptString43 through decryptString78, and method
 * decryptStringN always uses slot N+1, so the slots here run from 44 to 79. A second method given
 * an already used slot would read the first one's entry instead of linking its own.
 */
public class AntiBotState {

    // Each method links its call site on first use, caches it (or the linkage error) in its slot, then invokes it.
    private static String decryptString43(int key, long seed) {
        // Slot 44 is read first. A null entry means nothing has been stored for this method yet
        // and sends control into the linking branch; any stored entry, whether a site or a
        // failure, skips that branch.
        CallSiteCache linked = CallSiteCache.cells.get(44);
        if (linked == null) {
            try {
                // MethodHandles.lookup() is evaluated here, inside AntiBotState, so the lookup
                // carries this class's access rights, and moving the call into another class would
                // change what the bootstrap can reach. The null last argument records that linking
                // raised no error.
                linked = CallSiteCache.keep(44, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ead", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                // Only LinkageError is caught. Any other exception from site or keep leaves the
                // method without filling slot 44, so the next call tries to link again.
                linked = CallSiteCache.keep(44, null, failed);
            }
        }
        try {
            // invokeExact requires the call's static type to match the target's type exactly, here
            // (int, long) returning String. Widening a parameter or dropping the String cast would
            // make the call fail with WrongMethodTypeException. A null or non-CallSite result from
            // get() fails here and is caught below.
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            // Every Throwable, checked or not, reaches pass and its result is thrown. Since the
            // method declares no throws clause, the type this throw sees must be unchecked for it
            // to compile.
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Same pattern, bound to slot 45. The slot number appears three times in the body and all
     * three must agree; otherwise entries would be stored under a slot that the lookup never
     * reads, and every call would link afresh.
     */
    private static String decryptString44(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(45, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(45, null, failed);
            }
        }
        try {
            // getTarget() is read on every call rather than kept, so if the CallSite is mutable
            // and its target is replaced, later calls follow the new target.
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 46. key and seed are never read here; they are forwarded unchanged, in this order, as
     * the int and long arguments of the target.
     */
    private static String decryptString45(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(46, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                // A stored failure fills slot 46 just as a site would, so a later call that finds
                // the slot filled goes straight to get() on the failure entry instead of linking
                // again.
                linked = CallSiteCache.keep(46, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 47. Being private static, this method can only be called from code inside AntiBotState.
     */
    private static String decryptString46(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(47);
        if (linked == null) {
            try {
                // bootstrapHandle() and bootstrapType() are called again for each slot that gets
                // linked, not once per class, so their cost is paid by each method on its first
                // call.
                linked = CallSiteCache.keep(47, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(47, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 48. On the first call the entry used is the value keep returns, not one read back from
     * cells, so whatever keep returns for slot 48 is what gets invoked.
     */
    private static String decryptString47(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(48, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(48, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * For slot 49 the try block wraps only the invocation. Linking sits outside it, so a
     * LinkageError from linking is stored rather than handed to pass straight away.
     */
    private static String decryptString48(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(49, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(49, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Worked case for slot 50: the first call decryptString49(k, s) finds cells.get(50) null,
     * links and keeps a site, then invokes its target with (k, s). A second call finds slot 50
     * filled and goes straight to the invocation.
     */
    private static String decryptString49(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(50, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(50, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 51. A null returned by the target passes the String cast and reaches the caller
     * unchanged.
     */
    private static String decryptString50(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(51, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(51, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 52. Throwables raised by the target itself, as opposed to linking, are not stored, so
     * every failing call goes through pass again.
     */
    private static String decryptString51(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(52, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(52, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 53. The catch of Throwable also covers Errors, so even a StackOverflowError thrown
     * during the target call is routed through pass.
     */
    private static String decryptString52(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(53, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(53, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 54. This name argument is identical to the ones in decryptString54 and decryptString57.
     * A shared name does not mean a shared site, because each method keeps its own result under
     * slot 54, 55 or 58.
     */
    private static String decryptString53(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(54, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(54, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 55, same name argument as the method above. The distinct slot is the only thing that
     * keeps the two entries apart.
     */
    private static String decryptString54(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(55, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(55, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 56. Its name argument equals the one in decryptString58, whose entry lives in slot 59.
     */
    private static String decryptString55(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(56, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(56, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 57. Its name argument equals the one in decryptString59, which uses slot 60.
     */
    private static String decryptString56(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(57, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(57, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 58 is the third user of the name argument also used for slots 54 and 55. Its linking
     * still happens independently on its own first call.
     */
    private static String decryptString57(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(58, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(58, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 59, pairing with slot 56 through the same name argument.
     */
    private static String decryptString58(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(59, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(59, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 60, pairing with slot 57 through the same name argument.
     */
    private static String decryptString59(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(60, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(60, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 61. From here up to slot 72 the name arguments are all distinct within this class.
     */
    private static String decryptString60(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(61, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(61, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 62. A LinkageError caught on the first call is kept together with a null site, the
     * reverse of the success case.
     */
    private static String decryptString61(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(62, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(62, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 63. The key and seed of the first call do not affect linking; they only reach the
     * target once the site exists.
     */
    private static String decryptString62(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(63);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(63, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(63, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 64, same steps, with this slot number used by the read and by both keep calls.
     */
    private static String decryptString63(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(64, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e92", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(64, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 65. The String result comes straight from the target, with no further handling here.
     */
    private static String decryptString64(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(65, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e95", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(65, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 66. If keep returns null, the get() call below fails and the failure is passed through
     * pass.
     */
    private static String decryptString65(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(66, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e98", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(66, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 67, same steps. Its linking cost is paid only on the first call.
     */
    private static String decryptString66(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(67, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(67, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 68. The try block covers the get(), the CallSite cast, the getTarget() call and the
     * invocation alike.
     */
    private static String decryptString67(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(68, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(68, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 69. A linking branch entered by a LinkageError still falls through to the invocation
     * with the entry that keep returned.
     */
    private static String decryptString68(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(69, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(69, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 70, same steps as the methods above.
     */
    private static String decryptString69(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(70, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(70, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 71. The name argument is the only literal in the body that changes together with the
     * slot number.
     */
    private static String decryptString70(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(71, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(71, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 72, the last slot here whose name argument appears once in this class.
     */
    private static String decryptString71(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(72);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(72, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(72, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 73. The name arguments of decryptString72 through decryptString78 repeat those of
     * decryptString43 through decryptString49, each kept under a slot 29 higher, so this site is
     * linked separately from slot 44.
     */
    private static String decryptString72(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(73, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ead", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(73, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 74, repeating the name argument of slot 45.
     */
    private static String decryptString73(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(74, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(74, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 75, repeating the name argument of slot 46.
     */
    private static String decryptString74(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(75, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(75, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 76, repeating the name argument of slot 47.
     */
    private static String decryptString75(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(76, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(76, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 77, repeating the name argument of slot 48.
     */
    private static String decryptString76(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(77, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(77, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 78, repeating the name argument of slot 49.
     */
    private static String decryptString77(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(78, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(78, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }

    /**
     * Slot 79, the highest slot used here. It repeats the name argument of slot 50, and its entry
     * is read, stored and invoked just as in slot 44.
     */
    private static String decryptString78(int key, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(79);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(79, CallSiteCache.site(AntiBotState.bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", AntiBotState.bootstrapType()), null);
            } catch (LinkageError failed) {
                linked = CallSiteCache.keep(79, null, failed);
            }
        }
        try {
            return (java.lang.String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable failed) {
            throw CallSiteCache.pass(failed);
        }
    }
}
