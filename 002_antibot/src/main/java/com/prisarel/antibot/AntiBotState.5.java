/*
 * Builds tag trees that describe an anti-bot challenge, with a different layout for each
 * PacketSide, and resolves every tag key at run time through per-site method-handle call sites.
 * getStep is the entry point: depending on how mode compares with LEGACY, NEWER and NEWEST, it
 * either wraps a single allWaterSource result in a list or combines title, question, an optional
 * anyWaterSource value and the getEntry tree. Every key string comes from a decryptString method
 * fed by a paired static index and key. Each decryptString method links its call site once through
 * bootstrapHandle and bootstrap, caches the result or the linkage error in a CallSiteLinkage cell,
 * and then invokes the site's target with the same (int, long) pair.
 */
package com.prisarel.antibot;
import com.prisarel.antibot.captcha.tag.CompoundTag;
import com.prisarel.antibot.captcha.tag.IntTag;
import com.prisarel.antibot.captcha.tag.ListTag;
import com.prisarel.antibot.captcha.tag.StringTag;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class AntiBotState {
    /**
     * Static index and key fields pair up by numeric suffix: each decryptStringNN call below takes
     * decryptIndexNN, in some calls ANDed with decryptIndexMaskNN, and decryptKeyNN, in some calls
     * XORed with decryptKeyMaskNN, so renaming or reordering one of a pair changes which key
     * string is produced.
     */
    private static int decryptIndexMask96;
    /**
     * getStep declares locals with this same name, so it neither reads nor writes this public
     * static field.
     */
    public static CompoundTag challenge;
    private static String[] keyTableB;
    /**
     * The final instance fields are exposed only through the getters below; getEntry and getStep
     * never read them directly.
     */
    private final String identifier;
    private static long decryptKey93;
    private static int decryptIndex88;
    private static long decryptKey98;
    private static String[] keyTableA;
    private static long decryptKey86;
    private final boolean enabled;
    private static int decryptIndexMask100;
    private static long decryptKey94;
    private static int decryptIndex91;
    private static long decryptKeyMask97;
    private final float scale;
    private static long decryptKey95;
    private static int decryptIndex86;
    private static long decryptKeyMask86;
    private static long decryptKey100;
    private static long decryptKey88;
    private final int difficultyLevel;
    private static int decryptIndex92;
    private static long seed;
    private static long decryptKeyMask88;
    private static int decryptIndex98;
    private static int decryptIndex93;
    private final String labelText;
    private static int decryptIndex89;
    private static long decryptKeyMask92;
    private final int heightValue;
    private static long decryptKeyMask91;
    private static int decryptIndex90;
    private static long decryptKeyMask101;
    /**
     * Passed as the ListTag element-type argument for the one-element list in getEntry;
     * stepListType plays the same role for the list built in getStep's pre-LEGACY branch.
     */
    private static int entryListType;
    private static int decryptIndex101;
    private static long decryptKey101;
    private static int decryptIndex99;
    private static long decryptKeyMask94;
    private final List<NbtReader> items;
    private static int decryptIndex87;
    private final int count;
    private static int decryptIndexMask90;
    private static int decryptIndex100;
    private static long decryptKey90;
    private static long decryptKey99;
    private static long decryptKeyMask95;
    /**
     * Stored as the IntTag value inside the single entry compound that getEntry builds.
     */
    private static int entryIntValue;
    private static int decryptIndex94;
    private static int decryptIndexMask99;
    private static int decryptIndex97;
    private static long decryptKey92;
    private static long decryptKey87;
    private static long decryptKeyMask87;
    private static int decryptIndex96;
    private static long decryptKey91;
    private static int stepListType;
    private static long decryptKey96;
    private static int decryptIndex95;
    private static long decryptKey97;
    private static int decryptIndexMask93;
    private static long decryptKey89;

    /**
     * Builds a fresh three-level tree on every call, so callers may modify the result without
     * affecting later calls. The root holds one string value and a list with one entry compound.
     * That entry holds a string, an int, and a settings compound, which holds an empty compound
     * and a details compound carrying one string.
     */
    public CompoundTag getEntry(PacketSide mode) {
        CompoundTag root = new CompoundTag();
        root.put(decryptString86(decryptIndex86, decryptKey86 ^ decryptKeyMask86),
                new StringTag(decryptString87(decryptIndex87, decryptKey87 ^ decryptKeyMask87)));
        // The entry is filled completely before it is wrapped in a list at the end, because
        // singletonList fixes the list's membership even though the compound inside can still
        // change.
        CompoundTag entry = new CompoundTag();
        entry.put(decryptString88(decryptIndex88, decryptKey88 ^ decryptKeyMask88),
                new StringTag(decryptString89(decryptIndex89, decryptKey89)));
        entry.put(decryptString90(decryptIndex90 & decryptIndexMask90, decryptKey90),
                new IntTag(entryIntValue));
        // The settings compound gets an empty CompoundTag under its first key and the details
        // compound under its second, and it is put into entry only after details is complete.
        CompoundTag settings = new CompoundTag();
        settings.put(decryptString91(decryptIndex91, decryptKey91 ^ decryptKeyMask91),
                new CompoundTag());
        CompoundTag details = new CompoundTag();
        details.put(decryptString92(decryptIndex92, decryptKey92 ^ decryptKeyMask92),
                new StringTag(decryptString93(decryptIndex93 & decryptIndexMask93, decryptKey93)));
        settings.put(decryptString94(decryptIndex94, decryptKey94 ^ decryptKeyMask94),
                details);
        entry.put(decryptString95(decryptIndex95, decryptKey95 ^ decryptKeyMask95),
                settings);
        // Collections.singletonList gives the ListTag exactly one element, an immutable list whose
        // single member is the entry compound.
        root.put(decryptString96(decryptIndex96 & decryptIndexMask96, decryptKey96),
                new ListTag(entryListType,
                Collections.singletonList(entry)));
        return root;
    }

    public int getCount() {
        return count;
    }

    // Bootstrap for the encrypted string call sites: binds each site to the static decoder method.
    private static Object bootstrap(MethodHandles.Lookup key, String mode, MethodType zone) {
        try {
            return new MutableCallSite(key.findStatic(AntiBotState.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringDecoder.decodeDescriptor("",
                    (byte) 6, 70), AntiBotState.class.getClassLoader()))
                    .asType(zone));
        } catch (Exception e) {
            // Any lookup or conversion failure is rethrown unchecked, with the site name and
            // requested type joined into the message and the original exception kept as the cause.
            throw new RuntimeException(DescriptorDecoder.decodeMessage("",
                    (byte) 6, 67) + mode + DescriptorDecoder.decodeDetail("", (byte) 6, 68)
                    + zone.toString(), e);
        }
    }

    public String getLabelText() {
        return labelText;
    }

    public int getDifficultyLevel() {
        return difficultyLevel;
    }

    public int getHeightValue() {
        return heightValue;
    }

    public List<NbtReader> getItems() {
        return items;
    }

    /**
     * Builds a fresh challenge compound whose layout depends on mode. Modes before LEGACY get a
     * single list key, while LEGACY and later always get title and question. NEWER and later also
     * get anyWaterSource, and exactly NEWEST also gets the getEntry tree. For example, NEWEST
     * produces four keys: title, question, anyWaterSource and the entry tree.
     */
    public CompoundTag getStep(PacketSide mode) {
        // Before-LEGACY modes return early with only a one-element list of allWaterSource(mode),
        // typed by stepListType, and the title and question keys below are never added for them.
        if (mode.isBefore(PacketSide.LEGACY)) {
            CompoundTag challenge = new CompoundTag();
            challenge.put(decryptString97(decryptIndex97, decryptKey97 ^ decryptKeyMask97),
                    new ListTag(stepListType,
                    Collections.singletonList(allWaterSource(mode))));
            return challenge;
        }
        CompoundTag challenge = new CompoundTag();
        challenge.put(decryptString98(decryptIndex98, decryptKey98),
                getTitle(mode));
        challenge.put(decryptString99(decryptIndex99 & decryptIndexMask99, decryptKey99),
                getQuestion(mode));
        // The anyWaterSource key is put before the NEWEST check, so at NEWEST the compound
        // receives it ahead of the entry tree.
        if (mode.isAtLeast(PacketSide.NEWER)) {
            challenge.put(decryptString100(decryptIndex100 & decryptIndexMask100, decryptKey100),
                    anyWaterSource(mode));
        }
        // The equality test admits only NEWEST itself, unlike the range checks above, so any mode
        // added later than NEWEST would not get the entry tree.
        if (mode == PacketSide.NEWEST) {
            challenge.put(decryptString101(decryptIndex101, decryptKey101 ^ decryptKeyMask101),
                    getEntry(mode));
        }
        return challenge;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decryptString method links its own call site once and then decodes through it.
    private static String decryptString0(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(0);
        // A null cell means no linking attempt yet. A LinkageError is stored with keep in place of
        // a call site, so later calls reach the same stored cell instead of retrying the link.
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call-site signature to match exactly, so the int and long
            // arguments and the String cast must agree with siteType; changing either side makes
            // the invocation fail at run time.
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            // Every throwable from the target, including checked ones, goes through
            // CallSiteLinkage.pass and is rethrown as whatever pass returns.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static bootstrap method of this class whose name is the empty string and
     * whose type is bootstrapType, and caches the handle or the failure in cell 1 for every
     * decryptString method to share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(1);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotState.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted by CallSiteLinkage.failure before being
                // stored, while LinkageErrors are stored as they are; in both cases the cell
                // stores no handle.
                tag = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(1, null, error);
            }
        }
        // tag.get() yields the cached handle for every caller once cell 1 is filled; what it does
        // when the cell holds only a stored failure is decided inside CallSiteLinkage.
        return (MethodHandle) tag.get();
    }

    /**
     * Matches bootstrap's parameter list (Lookup, String, MethodType) and its Object return, which
     * is the shape a call-site bootstrap handle is looked up with here.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The (int, long) to String type every decryptString call site is linked with, matching the
     * decryptString signatures and their invokeExact calls.
     */
    private static MethodType siteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same link-once-then-invoke pattern as decryptString0, kept in cell 2.
     */
    private static String decryptString1(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(2);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 3.
     */
    private static String decryptString2(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(3);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 4.
     */
    private static String decryptString3(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(4);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 5.
     */
    private static String decryptString4(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(5);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 6.
     */
    private static String decryptString5(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(6);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 7.
     */
    private static String decryptString6(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(7);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 8.
     */
    private static String decryptString7(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(8);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 9.
     */
    private static String decryptString8(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(9);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 10.
     */
    private static String decryptString9(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(10);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 11.
     */
    private static String decryptString10(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(11);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, kept in cell 12, the highest cell index used in this class.
     */
    private static String decryptString11(int actualIndex, long actualKey) {
        CallSiteLinkage tag = CallSiteLinkage.cells.get(12);
        if (tag == null) {
            try {
                tag = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                tag = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(actualIndex, actualKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
