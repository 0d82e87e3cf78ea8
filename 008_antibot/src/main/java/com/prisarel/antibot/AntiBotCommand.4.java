package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Holds one static helper per cached call site, in slots 57 through 90. Each helper's number is
 * one less than the slot it reads, so the slot number in the body decides which cached entry it
 * uses, not the name. If two helpers used the same slot, they would share one linked site.
 */
public class AntiBotCommand extends AbstractCheck<AntiBotPlugin> {

// Each helper links its call site on first use, caches either the site or the linkage error, then invokes it.
private static String decodeSite56(int idx, long mask) {
        // This read takes no lock. Two threads can both find the slot empty and both link, and
        // each then uses the cell that its own keep call returned.
        CallSiteCell cell = CallSiteCell.cells.get(57);
        if (cell == null) {
            try {
                // The slot passed to keep must match the slot read above and the one used in the
                // failure branch. If they differ, later lookups miss and linking runs again on
                // every call. The name constant and the slot are a pair for each helper, so change
                // them together.
                cell = CallSiteCell.keep(57, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkType()), null);
            } catch (LinkageError err) {
                // Only LinkageError is kept. Any other exception from site() leaves the slot empty
                // and escapes this method, so the next call tries linking again.
                cell = CallSiteCell.keep(57, null, err);
            }
        }
        try {
            // invokeExact needs the call's type to match the target's type exactly: (int, long)
            // returning String, with the cast counting toward that type. Boxing an argument or
            // dropping the cast compiles but fails at run time with WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            // Everything the target throws, checked or not, passes through pass. Writing throw
            // here tells the compiler this path ends, so no return is needed after the catch.
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 58. Its slot must stay distinct from every other
 * helper's slot.
 */
private static String decodeSite57(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(58);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(58, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ea1", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(58, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 59.
 */
private static String decodeSite58(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(59);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(59, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3e9e", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(59, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 60.
 */
private static String decodeSite59(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(60);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(60, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eaa", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(60, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 61.
 */
private static String decodeSite60(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(61);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(61, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3e98", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(61, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 62.
 */
private static String decodeSite61(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(62);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(62, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3e8f", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(62, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 63.
 */
private static String decodeSite62(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(63);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(63, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3e92", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(63, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 64.
 */
private static String decodeSite63(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(64);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(64, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eb0", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(64, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 65.
 */
private static String decodeSite64(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(65);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(65, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eb3", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(65, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 66.
 */
private static String decodeSite65(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(66);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(66, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eb6", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(66, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 67.
 */
private static String decodeSite66(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(67);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(67, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eb9", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(67, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 68.
 */
private static String decodeSite67(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(68);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(68, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ebc", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(68, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 69.
 */
private static String decodeSite68(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(69);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(69, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ebf", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(69, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 70.
 */
private static String decodeSite69(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(70);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(70, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ec2", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(70, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 71.
 */
private static String decodeSite70(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(71);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(71, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ec5", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(71, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 72.
 */
private static String decodeSite71(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(72);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(72, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ec8", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(72, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 73.
 */
private static String decodeSite72(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(73);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(73, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ecb", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(73, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 74.
 */
private static String decodeSite73(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(74);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(74, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ece", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(74, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 75.
 */
private static String decodeSite74(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(75);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(75, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ed1", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(75, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 76.
 */
private static String decodeSite75(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(76);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(76, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ed4", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(76, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 77.
 */
private static String decodeSite76(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(77);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(77, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ed7", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(77, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 78.
 */
private static String decodeSite77(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(78);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(78, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eda", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(78, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 79.
 */
private static String decodeSite78(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(79);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(79, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3edd", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(79, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 80.
 */
private static String decodeSite79(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(80);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(80, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ee0", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(80, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 81.
 */
private static String decodeSite80(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(81);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(81, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ee3", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(81, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 82.
 */
private static String decodeSite81(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(82);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(82, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ee6", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(82, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 83.
 */
private static String decodeSite82(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(83);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(83, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ee9", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(83, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 84.
 */
private static String decodeSite83(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(84);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(84, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eec", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(84, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 85.
 */
private static String decodeSite84(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(85);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(85, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3eef", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(85, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 86.
 */
private static String decodeSite85(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(86);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(86, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ef2", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(86, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 87.
 */
private static String decodeSite86(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(87);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(87, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ef5", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(87, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 88.
 */
private static String decodeSite87(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(88);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(88, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3ef8", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(88, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Same steps as decodeSite56, bound to slot 89.
 */
private static String decodeSite88(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(89);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(89, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3efb", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(89, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

/**
 * Last helper in this class, bound to slot 90. A new helper needs a slot that no other helper here
 * uses.
 */
private static String decodeSite89(int idx, long mask) {
        CallSiteCell cell = CallSiteCell.cells.get(90);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(90, CallSiteCell.site(linkHandle(), MethodHandles.lookup(), "\u3efe", linkType()), null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(90, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

}
