package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AntiBotStrings {

    // region Call sites

    private static String decryptSite38(int siteId, long secretKey) {
        // A null slot means no thread has stored a site or an error yet. A non-null cell is reused
        // as it is and never rebuilt.
        LinkageCell cell = LinkageCell.cells.get(39);
        Object callSite;
        if (cell == null) {
            try {
                // Two threads that both see an empty slot may both run the bootstrap. Only the
                // first cell stored is kept, and the other thread's site is dropped.
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                // A failed link is stored as well, so later calls rethrow the same error instead
                // of running the bootstrap again.
                cell = LinkageCell.keep(39, null, linkageError);
            }
            if (callSite != null) {
                // keep returns whatever cell now sits in the slot, and that may be another
                // thread's cell rather than this one.
                cell = LinkageCell.keep(39, callSite, null);
            }
        }
        // If the slot holds an error, get throws it here.
        CallSite indySite = (CallSite) cell.get();
        // The target is read on every call rather than cached, so if a mutable call site changes
        // its target, the new target is used.
        MethodHandle target = indySite.getTarget();
        try {
            // invokeExact needs the call's static type, (int, long) returning String, to match the
            // target's type exactly. A mismatch throws WrongMethodTypeException.
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown unchanged. pass never
            // returns; the throw keyword is only there to satisfy the compiler.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 40.
     */
    private static String decryptSite39(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(40);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(40, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(40, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 41.
     */
    private static String decryptSite40(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(41);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(41, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(41, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 42.
     */
    private static String decryptSite41(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(42);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(42, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(42, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 43.
     */
    private static String decryptSite42(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(43);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(43, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(43, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 44.
     */
    private static String decryptSite43(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(44);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(44, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(44, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 45.
     */
    private static String decryptSite44(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(45);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(45, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(45, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 46.
     */
    private static String decryptSite45(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(46);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(46, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(46, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 47.
     */
    private static String decryptSite46(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(47);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e89",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(47, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(47, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 48.
     */
    private static String decryptSite47(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(48);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8c",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(48, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(48, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 49.
     */
    private static String decryptSite48(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(49);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8f",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(49, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(49, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 50.
     */
    private static String decryptSite49(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(50);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(50, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(50, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 51.
     */
    private static String decryptSite50(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(51);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(51, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(51, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 52.
     */
    private static String decryptSite51(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(52);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(52, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(52, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 53.
     */
    private static String decryptSite52(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(53);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(53, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(53, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 54.
     */
    private static String decryptSite53(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(54);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(54, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(54, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 55.
     */
    private static String decryptSite54(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(55);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(55, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(55, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 56.
     */
    private static String decryptSite55(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(56);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e89",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(56, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(56, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 57.
     */
    private static String decryptSite56(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(57);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(57, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(57, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 58.
     */
    private static String decryptSite57(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(58);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(58, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(58, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 59.
     */
    private static String decryptSite58(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(59);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(59, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(59, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 60.
     */
    private static String decryptSite59(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(60);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e89",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(60, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(60, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 61.
     */
    private static String decryptSite60(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(61);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8c",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(61, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(61, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 62.
     */
    private static String decryptSite61(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(62);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e8f",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(62, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(62, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 63.
     */
    private static String decryptSite62(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(63);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e92",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(63, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(63, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSite38, using slot 64, the last index the array holds.
     */
    private static String decryptSite63(int siteId, long secretKey) {
        LinkageCell cell = LinkageCell.cells.get(64);
        Object callSite;
        if (cell == null) {
            try {
                callSite = LinkageCell.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e95",
                    callSiteType()
                );
            } catch (LinkageError linkageError) {
                callSite = null;
                cell = LinkageCell.keep(64, null, linkageError);
            }
            if (callSite != null) {
                cell = LinkageCell.keep(64, callSite, null);
            }
        }
        CallSite indySite = (CallSite) cell.get();
        MethodHandle target = indySite.getTarget();
        try {
            return (String) target.invokeExact(siteId, secretKey);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    // endregion

    // Holds, per call site index, the linked call site or the error its linking raised;
    // the first value stored for an index wins.
    private static final class LinkageCell {
        /**
         * Valid indexes are 0 to 64, and the methods above use 39 to 64. An index of 65 or more
         * throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkageCell> cells =
            new AtomicReferenceArray<>(65);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a cell only if the slot is still empty, then rereads the slot. Every caller
         * therefore gets the same winning cell, even when its own cell was discarded.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the stored error on every call, throwing the same error instance each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, the name and the type, then checks the result.
         * arguments[2] is the expected type, and the target's type must equal it exactly.
         */
        static Object site(MethodHandle bootstrapHandle, Object... arguments) {
            Object created = null;
            try {
                created = bootstrapHandle.invokeWithArguments(arguments);
                // A null result also fails this check, so a successful return is never null.
                if (!(created instanceof CallSite)) {
                    // These two exceptions are thrown inside the try, so they reach the caller
                    // wrapped in BootstrapMethodError.
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // BootstrapMethodError is a LinkageError, so the callers' catch blocks store it
                // like any other link failure.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for a bootstrap that yields a value rather than a call site. arguments[2] must
         * be a Class, and the bootstrap's result is converted to that class through an identity
         * handle.
         */
        static Object constant(MethodHandle bootstrapHandle, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Otherwise
                // it is rejected before it runs.
                if (bootstrapHandle.type().parameterCount() < 2 ||
                    bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, not invokeExact, lets the result be cast or unboxed to that class and
                // then boxed again for the Object return. A value that does not convert throws,
                // and that exception is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error. A LinkageError cause is
         * returned as it is; otherwise the default is IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // These three exception types do not extend one another, so at most one of the checks
            // replaces the default.
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error has no cause yet, so initCause cannot fail here. The exception itself
            // becomes the cause when it has no cause of its own.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is erased, so the cast is unchecked and any throwable, checked or not, escapes without
         * wrapping. The RuntimeException return type lets callers write "throw pass(...)", but the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
