package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Holds one resolver per call-site cell. Every resolver has the same shape: it reads its cell,
 * links the site on first use, and then invokes the site's current target with the caller's salt
 * and nonce.
 */
public class AntiBotBootstrap {

    // Each resolver links its call site once, caching either the site or the linkage failure.
    private static String resolve58(int salt, long nonce) {
        // The cell index is always one above the number in the method name, so resolve58 uses cell
        // 59 and resolve96 uses cell 97. Each method owns its index alone. If two resolvers used
        // the same index, both would get whichever site was kept first.
        CallLinkage linked = CallLinkage.cells.get(59);
        // The null check and the keep call are separate steps. Two threads that reach this point
        // together can therefore both link. Whatever keep returns is what gets used afterwards,
        // not necessarily the site built in this thread.
        if (linked == null) {
            try {
                // MethodHandles.lookup() is caller-sensitive and carries this class's access
                // rights. The site is therefore linked as seen from AntiBotBootstrap. Moving this
                // call into a helper in another class would change what the bootstrap is allowed
                // to reach.
                linked = CallLinkage.keep(59, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", bootstrapType()), null);
            } catch (LinkageError error) {
                // Only a LinkageError is stored, and it is stored with a null site. Any other
                // exception from site, bootstrapHandle or bootstrapType escapes before keep runs.
                // That leaves the cell empty, so the next call tries linking again.
                linked = CallLinkage.keep(59, null, error);
            }
        }
        // This try is separate from the linking one. A LinkageError raised while the target runs
        // goes to pass and is never kept in the cell, so it does not block later calls from
        // reaching the same site.
        try {
            // invokeExact requires the call's symbolic type to match the target exactly, here
            // (int, long) returning String. The String cast and the primitive int and long
            // arguments make up that type. Dropping the cast or passing a boxed argument makes the
            // call fail at run time with WrongMethodTypeException. The target is read through
            // getTarget on every call, so a site whose target is later changed is followed.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            // invokeExact is declared to throw Throwable, so everything the target raises lands
            // here, including errors. Putting throw in front of pass lets the compiler treat this
            // branch as ending the method, so no return statement is needed after it.
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve59(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(60);
        if (linked == null) {
            try {
                // The name argument is unique to this resolver; no other method in this class
                // passes it.
                linked = CallLinkage.keep(60, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve60(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(61);
        if (linked == null) {
            try {
                // This name argument is also passed by resolve91 and resolve94. Each of those uses
                // its own cell, so the three sites are linked and cached independently.
                linked = CallLinkage.keep(61, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(61, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve61(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(62);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(62, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(62, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve62(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(63);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(63, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(63, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve63(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(64);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(64, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(64, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve64(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(65);
        if (linked == null) {
            try {
                // The same name argument appears again in resolve78 and resolve96. Linking it here
                // does not fill their cells, and a failure kept here does not mark them.
                linked = CallLinkage.keep(65, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(65, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve65(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(66);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(66, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(66, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve66(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(67);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(67, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve67(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(68);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(68, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve68(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(69);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(69, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve69(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(70);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(70, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve70(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(71);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(71, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve71(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(72);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(72, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve72(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(73);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(73, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve73(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(74);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(74, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve74(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(75);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(75, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve75(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(76);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(76, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve76(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(77);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(77, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(77, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve77(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(78);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(78, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * From this resolver onward, most name arguments repeat ones already used above with a lower
     * cell. resolve80 is the exception, with a name not seen earlier. Each repeat still goes
     * through its own bootstrap call and its own cached result.
     */
    private static String resolve78(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(79);
        if (linked == null) {
            try {
                // The name argument and the lookup are identical to resolve64's, but the cell is
                // 79 rather than 65. A linkage failure stored in either cell leaves the other free
                // to link on its own first call.
                linked = CallLinkage.keep(79, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve79(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(80);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(80, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(80, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve80(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(81);
        if (linked == null) {
            try {
                // This is the only name argument in the later run that no earlier resolver passes.
                linked = CallLinkage.keep(81, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(81, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve81(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(82);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(82, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(82, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve82(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(83);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(83, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(83, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve83(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(84);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(84, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(84, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve84(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(85);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(85, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(85, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve85(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(86);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(86, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(86, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve86(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(87);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(87, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(87, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve87(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(88);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(88, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(88, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve88(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(89);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(89, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(89, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve89(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(90);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(90, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(90, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve90(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(91);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(91, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(91, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve91(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(92);
        if (linked == null) {
            try {
                // This reuses resolve60's name argument under cell 92. The same name is used again
                // in resolve94 under cell 95.
                linked = CallLinkage.keep(92, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(92, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve92(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(93);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(93, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(93, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve93(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(94);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(94, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(94, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve94(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(95);
        if (linked == null) {
            try {
                // This is the third cell linked with this name argument, after cells 61 and 92.
                // Because every site is cached separately, the bootstrap runs once per cell, not
                // once per name.
                linked = CallLinkage.keep(95, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(95, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve95(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(96);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(96, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(96, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String resolve96(int salt, long nonce) {
        CallLinkage linked = CallLinkage.cells.get(97);
        if (linked == null) {
            try {
                // This is the last cell in this class, and it repeats resolve64's name argument
                // once more. Adding a resolver after this one means taking cell 98, keeping the
                // offset of one between the method name and the cell index.
                linked = CallLinkage.keep(97, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(97, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, nonce);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

}
