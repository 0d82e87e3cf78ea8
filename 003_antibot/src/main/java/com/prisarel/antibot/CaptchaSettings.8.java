/*
 * Each private static method turns an (int, long) pair into a String by calling through a
 * java.lang.invoke.CallSite that it builds lazily and stores in the shared CallSiteLinkage.cells
 * store. Each method owns one slot, and together they cover slots 46 to 76. On first use a method
 * asks CallSiteLinkage.site for a site, built from linkHandle(), this class's lookup, a
 * one-character name and linkType(). It then records the outcome with CallSiteLinkage.keep,
 * including a LinkageError if linking failed. Later calls skip linking when the slot is already
 * non-null, and any failure while invoking is passed through CallSiteLinkage.pass and thrown.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

public class CaptchaSettings {

    // Each method links its call site on first use, caches it under a fixed index and invokes its target.
    private static String decryptString45(int p0, long p1) {
        // Only a null slot triggers linking. When the slot is non-null, whatever keep stored
        // there, including a recorded failure, is used as it is.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(46, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkType()),
                        null);
            } catch (LinkageError e) {
                // Only LinkageError is caught, and it is stored together with a null site. Any
                // other exception from linkHandle, linkType or site leaves the method before keep
                // is called for that attempt.
                linkage = CallSiteLinkage.keep(46, null, e);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long)String, and this call
            // gets that type from the parameter types and the String cast. A target of any other
            // type throws WrongMethodTypeException. get also runs inside this try, so anything it
            // throws is handled the same way as a failed invocation.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            // pass receives every Throwable, checked or not, and its result is thrown. Because the
            // method declares no checked exceptions, that result must be unchecked, so any error
            // from get, getTarget or the target surfaces to callers unchecked.
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString46(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(47, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(47, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString47(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(48, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(48, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString48(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(49, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(49, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString49(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(50, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(50, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    /**
     * decryptString50 takes slot 51. A failed link for decryptString49 in slot 50 has no effect
     * here, because each method consults only its own index.
     */
    private static String decryptString50(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(51, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(51, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    /**
     * decryptString51 reuses the name of decryptString45 but has slot 52. The result is whatever
     * the target returns for (p0, p1), cast without a null check, so a null from the target comes
     * back as null.
     */
    private static String decryptString51(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(52, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(52, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString52(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(53, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(53, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString53(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(54, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(54, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString54(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(55, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(55, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString55(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(56, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8f", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(56, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString56(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(57, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e92", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(57, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString57(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(58);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(58, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e95", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(58, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString58(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(59);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(59, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e98", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(59, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString59(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(60);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(60, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e9b", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(60, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString60(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(61);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(61, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e9e", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(61, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString61(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(62);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(62, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(62, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString62(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(63);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(63, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(63, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString63(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(64);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(64, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(64, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString64(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(65);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(65, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(65, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString65(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(66);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(66, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(66, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString66(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(67);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(67, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8f", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(67, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString67(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(68);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(68, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(68, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString68(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(69);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(69, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(69, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString69(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(70);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(70, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(70, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString70(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(71);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(71, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(71, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString71(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(72);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(72, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(72, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString72(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(73);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(73, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e8f", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(73, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString73(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(74);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(74, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e92", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(74, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString74(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(75);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(75, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e95", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(75, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

    private static String decryptString75(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(76);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(76, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e98", linkType()),
                        null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(76, null, e);
            }
        }
        try {
            // As in every method above, get and the invocation share one try, so an error from
            // either reaches the caller only through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }
    }

}
