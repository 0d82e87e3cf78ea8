/*
 * Keeps a per-connection cooldown check built on a shared cache of last-seen times, and holds a
 * family of helpers that route (int, long) calls returning String through method-handle call sites
 * linked on first use. checkCooldown builds a key from the connection identifier and a suffix,
 * then compares the elapsed time against a multiple of a static interval to pick one of two static
 * int flags as its boolean result. Each decryptSite method owns one slot in CallSiteLinkage.cells
 * and links its site through the handle that bootstrapHandle caches in slot 1. After linking, the
 * method invokes the site's target. Slot 0 and slots 2 through 26 belong to the twenty-six site
 * methods.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;

/**
 * All state below is static, so every instance of this check shares one cooldown cache and one
 * interval setting.
 */
public class AntiBotStrings extends AbstractCheck<ChannelKey<?>> {
    /**
     * Base window length in milliseconds; checkCooldown multiplies it by the caller's interval
     * count, so a value of 0 shrinks every window to zero width.
     */
    private static long intervalMillis;
    /**
     * Maps identifier plus suffix to the System.currentTimeMillis value recorded when that key was
     * last accepted as fresh; a missing entry counts as never seen.
     */
    private static final Cache<String, Long> lastSeenTimes;
    /**
     * Read as a boolean by checkCooldown: any nonzero value makes a fresh sighting return true,
     * and zero makes it return false.
     */
    private static int freshResult;
    private static String[] stringTable;
    private static long seed;
    /**
     * Read as a boolean the same way, but for a key seen inside its window.
     */
    private static int recentResult;

    // Looks up when this key was last seen; if that was within the given number of intervals
    // the stored time is kept, otherwise the current time is recorded.
    private boolean checkCooldown(ConnectionContext context, String suffix, int intervals) {
        // Plain concatenation, so different suffixes give one connection independent cooldowns;
        // any two identifier and suffix pairs that concatenate to the same text share one entry.
        String key = context.getIdentifier() + suffix;
        Long lastSeen = lastSeenTimes.getIfPresent(key);
        // Wall-clock time; if the clock steps backward, now - lastSeen goes negative, is always
        // within the window, and the key reads as recent.
        long now = System.currentTimeMillis();
        // The int intervals is widened to long before multiplying, so the product cannot overflow
        // int. Example: intervalMillis 1000 and intervals 3 give a 3000 ms window; lastSeen 10000
        // and now 12500 give 2500, which is within it. With intervals 0, only a difference of zero
        // or less counts as recent.
        if (lastSeen != null && now - lastSeen <= intervals * intervalMillis) {
            // The stored time is left untouched here, so repeated hits inside the window do not
            // extend it; the window always runs from the last fresh sighting.
            return recentResult != 0;
        }
        // Overwrites any older, expired entry for the key, restarting its window at now.
        lastSeenTimes.put(key, now);
        return freshResult != 0;
    }

    /**
     * The unchecked cast to the type parameter lets any Throwable, checked or not, leave a method
     * that does not declare it. The RuntimeException return type lets callers write throw
     * rethrow(t); the method itself never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Finds a static method of this class by a fixed name and descriptor, adapts it to callType
     * with asType, and wraps it in a MutableCallSite. The name argument only feeds the error
     * message. The signature (Lookup, String, MethodType) returning Object is the shape
     * bootstrapType describes.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType callType) {
        try {
            // asType throws WrongMethodTypeException when the found handle cannot be converted to
            // callType; that is a RuntimeException, so the catch below handles it along with
            // lookup failures.
            return new MutableCallSite(lookup.findStatic(AntiBotStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringsSeven.decode("", (byte) 2, 69), AntiBotStrings.class.getClassLoader())).asType(callType));
        } catch (Exception e) {
            // Wraps every failure, keeping the cause, in a message that includes the requested
            // name and call type so a broken link can be traced to its caller.
            throw new RuntimeException(DecoderOne.decode("", (byte) 2, 68) + name + DecoderNine.decode("", (byte) 2, 66) + callType.toString(), e);
        }
    }

    /**
     * Memoizes the bootstrap handle in slot 1, which no site method uses. A failed lookup is
     * recorded too, so later calls go through the stored outcome rather than a fresh lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                // The lookup asks for the exact type from bootstrapType; a static method with a
                // different return or parameter list would not match and would fail here.
                MethodHandle b = MethodHandles.lookup().findStatic(AntiBotStrings.class, "", bootstrapType());
                cached = CallSiteLinkage.keep(1, b, null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures pass through CallSiteLinkage.failure before being stored,
                // while a LinkageError below is stored as it is.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }
        // The cast relies on slot 1 holding a MethodHandle whenever keep stored a value rather
        // than an error.
        MethodHandle handle = (MethodHandle) cached.get();
        return handle;
    }

    /**
     * (Lookup, String, MethodType) returning Object: the parameter order a call-site bootstrap
     * receives, and the type handed to findStatic above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(Object.class, params);
        return type;
    }

    /**
     * (int, long) returning String. Every site must end with exactly this type, because
     * invokeExact in the site methods is typed by its int and long arguments and the String cast.
     */
    private static MethodType siteType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        MethodType type = MethodType.methodType(String.class, params);
        return type;
    }

    // Each site links its call site once, caching either the site or the linkage failure, then invokes it.
    private static String decryptSite0(int id, long nonce) {
        // Slot 0 belongs to this method alone; from decryptSite1 onward each method uses the slot
        // one above its own suffix, since slot 1 is taken by the bootstrap handle.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                // A fresh lookup on this class is passed to the bootstrap so the linked target may
                // be a private member here.
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(0, c, null);
            } catch (LinkageError e) {
                // Only LinkageError is recorded. A RuntimeException from linking propagates with
                // nothing cached, so the next call tries to link again.
                cached = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            // invokeExact needs the target type to match (int, long) returning String exactly; any
            // mismatch throws WrongMethodTypeException, which the catch below handles like any
            // other failure.
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            // Every Throwable, including checked ones from the target or a stored linkage error
            // from get, goes through CallSiteLinkage.pass, whose result is thrown, so this method
            // returns only a string.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as decryptSite0, using slot 2.
     */
    private static String decryptSite1(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                // Each call builds a new site from the shared bootstrap handle, so sites in
                // different slots do not share targets, even though they share the same type.
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(2, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            // The cast assumes keep stored a CallSite in slot 2 whenever linking succeeded.
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 3.
     */
    private static String decryptSite2(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(3, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 4.
     */
    private static String decryptSite3(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(4, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 5.
     */
    private static String decryptSite4(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(5, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 6.
     */
    private static String decryptSite5(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(6, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 7.
     */
    private static String decryptSite6(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(7, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 8.
     */
    private static String decryptSite7(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(8);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(8, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 9.
     */
    private static String decryptSite8(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(9);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(9, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 10.
     */
    private static String decryptSite9(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(10);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(10, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 11.
     */
    private static String decryptSite10(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(11);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(11, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 12.
     */
    private static String decryptSite11(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(12);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(12, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 13.
     */
    private static String decryptSite12(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(13);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(13, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 14.
     */
    private static String decryptSite13(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(14);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(14, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 15.
     */
    private static String decryptSite14(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(15);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(15, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 16.
     */
    private static String decryptSite15(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(16);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(16, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 17.
     */
    private static String decryptSite16(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(17);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(17, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 18.
     */
    private static String decryptSite17(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(18);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(18, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 19.
     */
    private static String decryptSite18(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(19);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(19, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 20.
     */
    private static String decryptSite19(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(20);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(20, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 21.
     */
    private static String decryptSite20(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(21);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(21, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 22.
     */
    private static String decryptSite21(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(22);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(22, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(22, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 23.
     */
    private static String decryptSite22(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(23);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(23, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(23, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 24.
     */
    private static String decryptSite23(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(24);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(24, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(24, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 25.
     */
    private static String decryptSite24(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(25);
        if (cached == null) {
            try {
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(25, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(25, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern, using slot 26, the highest slot in use here; a new site method would need a
     * slot outside 0 to 26 so it does not share another method's cached site.
     */
    private static String decryptSite25(int id, long nonce) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(26);
        if (cached == null) {
            try {
                // As in every site method, a failure inside bootstrapHandle surfaces here before
                // slot 26 is written, so it is recorded only if it is a LinkageError.
                CallSite c = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                cached = CallSiteLinkage.keep(26, c, null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(26, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cached.get();
            // The id and nonce pass to the target unchanged; this method neither checks nor
            // transforms them.
            return (String) site.getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
