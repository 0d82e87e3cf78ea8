package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * One resolver per cache slot, 5 through 38. Each takes an index and a seed, links its call site
 * on first use and returns whatever String the site's target produces for those two values.
 */
public class AntiBotStrings {

    // Each resolver links its call site once, caching either the site or the linkage failure.
    private static String resolveString5(final int idx, final long seed) {
        // The slot number read here must equal the one given to keep in both branches. Otherwise
        // the cell read back is not the one stored, and linking repeats on every call.
        LinkageCell site = LinkageCell.cells.get(5);
        // A null cell means slot 5 has not been linked yet. Two threads can both see null and both
        // link; each then carries on with whatever keep returns.
        if (site == null) {
            try {
                // MethodHandles.lookup() carries the access rights of the class it is called in,
                // so this call has to stay inside AntiBotStrings. Moving it to a helper in another
                // class changes what the bootstrap can reach. The value returned by keep, not the
                // freshly built site, is what gets used below.
                site = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (final LinkageError error) {
                // Only LinkageError is recorded. Any other exception from site or the bootstrap
                // helpers escapes before keep runs, so this method stores nothing for slot 5 and
                // the next call tries to link again.
                site = LinkageCell.keep(5, null, error);
            }
        }
        try {
            // invokeExact checks the call against the target's type with no conversion. The int
            // and long arguments plus the String cast make the type (int,long)String, so changing
            // a parameter type or dropping the cast fails at run time with
            // WrongMethodTypeException, not at compile time. If get() yields something that is not
            // a CallSite, the cast fails inside the try and goes to pass like any other failure.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            // The catch has to cover Throwable because invokeExact declares it. This method
            // declares no checked exceptions, so pass must return an unchecked type. The throw
            // keyword lets the compiler treat this branch as ending the method.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 6, with the same steps as resolveString5. The number 6 appears in the get and in both
     * keep calls, and all three must agree.
     */
    private static String resolveString6(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(6);
        if (site == null) {
            try {
                site = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 7. Its get and both keep calls use 7, and the name literal is the one for this slot
     * only.
     */
    private static String resolveString7(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(7);
        if (site == null) {
            try {
                site = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 8, linked lazily like slot 5. Keep the three slot numbers equal when editing.
     */
    private static String resolveString8(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(8);
        if (site == null) {
            try {
                site = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 9. A failed link is stored as an error for this slot instead of a site.
     */
    private static String resolveString9(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(9);
        if (site == null) {
            try {
                site = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 10, following the same link-then-invoke order as the methods above.
     */
    private static String resolveString10(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(10);
        if (site == null) {
            try {
                site = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 11. The get and both keep calls must all say 11.
     */
    private static String resolveString11(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(11);
        if (site == null) {
            try {
                site = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 12. Its lookup is taken here, inside this class, for the same access reason as slot 5.
     */
    private static String resolveString12(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(12);
        if (site == null) {
            try {
                site = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 13, with the same caching and failure handling as slot 5.
     */
    private static String resolveString13(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(13);
        if (site == null) {
            try {
                site = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 14. The three uses of 14 must stay in step.
     */
    private static String resolveString14(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(14);
        if (site == null) {
            try {
                site = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 15. Only a LinkageError is stored; other failures leave the slot empty.
     */
    private static String resolveString15(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(15);
        if (site == null) {
            try {
                site = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 16, resolved with the same (int,long)String call shape.
     */
    private static String resolveString16(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(16);
        if (site == null) {
            try {
                site = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 17. Get and keep share the number 17.
     */
    private static String resolveString17(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(17);
        if (site == null) {
            try {
                site = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 18, linked on first call and reused afterwards.
     */
    private static String resolveString18(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(18);
        if (site == null) {
            try {
                site = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 19. The slot number appears three times and must match.
     */
    private static String resolveString19(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(19);
        if (site == null) {
            try {
                site = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 20, with the same steps as slot 5.
     */
    private static String resolveString20(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(20);
        if (site == null) {
            try {
                site = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 21. Its name literal differs from every other slot's.
     */
    private static String resolveString21(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(21);
        if (site == null) {
            try {
                site = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 22. Get and both keep calls use 22.
     */
    private static String resolveString22(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(22);
        if (site == null) {
            try {
                site = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 23, linked lazily and invoked with idx and seed.
     */
    private static String resolveString23(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(23);
        if (site == null) {
            try {
                site = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 24. The three slot numbers must agree.
     */
    private static String resolveString24(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(24);
        if (site == null) {
            try {
                site = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 25, with the same caching of site or error as slot 5.
     */
    private static String resolveString25(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(25);
        if (site == null) {
            try {
                site = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 26. Get and keep share 26.
     */
    private static String resolveString26(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(26);
        if (site == null) {
            try {
                site = LinkageCell.keep(26, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 27, following the same link-then-invoke order.
     */
    private static String resolveString27(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(27);
        if (site == null) {
            try {
                site = LinkageCell.keep(27, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 28. The three uses of 28 must stay equal.
     */
    private static String resolveString28(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(28);
        if (site == null) {
            try {
                site = LinkageCell.keep(28, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ecb", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 29, with failures other than LinkageError leaving the slot unlinked.
     */
    private static String resolveString29(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(29);
        if (site == null) {
            try {
                site = LinkageCell.keep(29, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ece", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 30. Get and both keep calls use 30.
     */
    private static String resolveString30(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(30);
        if (site == null) {
            try {
                site = LinkageCell.keep(30, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed1", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 31, using the same (int,long)String invocation.
     */
    private static String resolveString31(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(31);
        if (site == null) {
            try {
                site = LinkageCell.keep(31, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed4", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 32. The slot number appears three times and must match.
     */
    private static String resolveString32(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(32);
        if (site == null) {
            try {
                site = LinkageCell.keep(32, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed7", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 33, with the same steps as slot 5.
     */
    private static String resolveString33(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(33);
        if (site == null) {
            try {
                site = LinkageCell.keep(33, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eda", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 34. Get and keep share 34.
     */
    private static String resolveString34(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(34);
        if (site == null) {
            try {
                site = LinkageCell.keep(34, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3edd", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 35, linked on first call.
     */
    private static String resolveString35(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(35);
        if (site == null) {
            try {
                site = LinkageCell.keep(35, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee0", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 36. The three uses of 36 must agree.
     */
    private static String resolveString36(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(36);
        if (site == null) {
            try {
                site = LinkageCell.keep(36, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee3", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 37, with the same caching as the other slots.
     */
    private static String resolveString37(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(37);
        if (site == null) {
            try {
                site = LinkageCell.keep(37, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee6", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 38, the highest slot used here. Its get and both keep calls use 38.
     */
    private static String resolveString38(final int idx, final long seed) {
        LinkageCell site = LinkageCell.cells.get(38);
        if (site == null) {
            try {
                site = LinkageCell.keep(38, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (final LinkageError error) {
                site = LinkageCell.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(idx, seed);
        } catch (final Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

}
