/*
 * Builds nested compound tags that describe a captcha screen, shaping the tree by version checks
 * on a PacketContext. buildTree is the entry point: early contexts get only the applySettings
 * output wrapped in a list, while later ones get the captcha, scene and, depending on the context,
 * title and settings subtrees. Every tag key comes from a decryptString helper that takes a static
 * int and long, sometimes masked with & or ^ first. Each helper links a call site once through
 * bootstrapHandle and keeps it in a CallSiteCache cell, and loadTag reads one compound out of a
 * gzipped embedded resource.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.prisarel.antibot.captcha.nbt.FloatCaptcha;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.ListTag2;
import com.prisarel.antibot.captcha.nbt.SelectableCaptcha;
import com.prisarel.antibot.captcha.nbt.TextCaptcha;

public class AntiBotState {

    /**
     * Builds root first because it is embedded in data: root holds the name as text, the height as
     * a selectable tag and the applySettings result. data holds a text entry and a list of type
     * entryListType whose only element is root.
     */
    public ListTag2 buildCaptcha(PacketContext context) {
        ListTag2 root = new ListTag2();
        // The int key is masked with & before the lookup while the seed is passed unchanged; the
        // other lookups in this method mask either the key or the seed.
        root.putTag(decryptString91(key91 & keyMask91, seed91), new TextCaptcha(name));
        root.putTag(decryptString92(key92, seed92 ^ seedMask92), new SelectableCaptcha(height));
        root.putTag(decryptString93(key93 & keyMask93, seed93), applySettings(context));

        ListTag2 data = new ListTag2();
        if (!context.isAfter(PacketContext.COMPACT)) {
        }
        // Both the key and the text value of this entry come from string lookups.
        data.putTag(decryptString94(key94, seed94 ^ seedMask94), new TextCaptcha(decryptString95(key95 & keyMask95, seed95)));
        // Collections.singletonList yields an immutable one-element list, so the list tag always
        // wraps exactly this root.
        data.putTag(decryptString96(key96, seed96 ^ seedMask96), new ListTag(entryListType, Collections.singletonList(root)));
        return data;
    }

    public String prefix() {
        return prefix;
    }

    public float ratio() {
        return ratio;
    }

    /**
     * For a context before SINGLE_LIST the result is a one-key compound whose list, typed by
     * rootListType, holds only the applySettings result, and no captcha, scene, title or settings
     * subtree is built. Other contexts always get captcha and scene, and add title and settings
     * when the checks below pass.
     */
    public ListTag2 buildTree(PacketContext context) {
        if (context.isBefore(PacketContext.SINGLE_LIST)) {
            ListTag2 response = new ListTag2();
            response.putTag(decryptString97(key97, seed97), new ListTag(rootListType, Collections.singletonList(applySettings(context))));
            return response;
        }

        ListTag2 response = new ListTag2();
        response.putTag(decryptString98(key98 & keyMask98, seed98), buildCaptcha(context));
        response.putTag(decryptString99(key99, seed99 ^ seedMask99), buildScene(context));
        // isAtLeast admits WITH_TITLE and every later context, so the title subtree stays present
        // from that point on.
        if (context.isAtLeast(PacketContext.WITH_TITLE)) {
            response.putTag(decryptString100(key100 & keyMask100, seed100), buildTitle(context));
        }
        // This is an identity comparison, so only the HAS_PAYLOAD context itself gets the settings
        // subtree, not contexts that come after it.
        if (context == PacketContext.HAS_PAYLOAD) {
            response.putTag(decryptString101(key101, seed101 ^ seedMask101), buildSettings(context));
        }
        return response;
    }

    public int columns() {
        return columns;
    }

    public int count() {
        return count;
    }

    public boolean isShown() {
        return shown;
    }

    public int delay() {
        return delay;
    }

    public boolean isRandom() {
        return random;
    }

    public List<SceneElement> elements() {
        return elements;
    }

    public String name() {
        return name;
    }

    public ListTag2 buildTitle(PacketContext context) {
        // Contexts at or after ALTERNATE_HANDLER write into captchaHandlerTwo and all earlier ones
        // into captchaHandlerFive; both are static and shared by every instance.
        ListTag2 captchaHandler = context.isAtLeast(PacketContext.ALTERNATE_HANDLER) ? AntiBotState.captchaHandlerTwo : AntiBotState.captchaHandlerFive;
        ListTag2 result = new ListTag2();
        result.putTag(decryptString80(key80, seed80 ^ seedMask80), new TextCaptcha(decryptString81(key81 & keyMask81, seed81)));
        result.putTag(decryptString82(key82, seed82 ^ seedMask82), new TextCaptcha(decryptString83(key83 & keyMask83, seed83)));
        // titleFloatValue is static, so every instance puts the same float here.
        result.putTag(decryptString84(key84, seed84 ^ seedMask84), new FloatCaptcha(titleFloatValue));
        // The result is stored in the shared static compound and that same object is returned, so
        // each call overwrites this key for every holder of the handler.
        captchaHandler.putTag(decryptString85(key85, seed85 ^ seedMask85), result);
        return captchaHandler;
    }

    /**
     * The resource path is id, a looked-up separator and mode, and a looked-up suffix is added
     * only when opening. A missing resource raises IllegalArgumentException with the path between
     * two looked-up message parts.
     */
    private static ListTag2 loadTag(String id, String mode) throws IOException {
        // Reads a gzipped tag resource and returns the compound stored under a fixed key.
        String resourcePath = id + decryptString86(key86, seed86 ^ seedMask86) + mode;
        InputStream stream = EmbeddedResources.openResource(resourcePath + decryptString87(key87, seed87));

        if (stream == null) {
            throw new IllegalArgumentException(decryptString88(key88 & keyMask88, seed88) + resourcePath
                    + decryptString89(key89 & keyMask89, seed89));
        }
        // try-with-resources closes the whole stream chain, including the gzip stream and the
        // resource stream, even when reading fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            // The looked-up entry is cast to ListTag2, so an entry of another tag type fails with
            // ClassCastException.
            return (ListTag2) ListTag2.readList(new DataInputStream(in)).fromString(decryptString90(key90, seed90));
        }
    }

    // Keys passed to the string lookups above.
    private static int keyMask89;
    private static long seed85;
    public static ListTag2 captchaHandler;
    private static long seed81;
    private static int key89;
    private static int key100;
    private static int key83;
    private static long seedMask80;
    private static String[] encryptedStrings;
    private static int key95;
    private final int delay;
    public static ListTag2 captchaHandlerTwo;
    private static long seed97;
    private static int keyMask100;
    private static int keyMask83;
    private static long seed99;
    public static ListTag2 captchaHandlerThree;
    private static int key97;
    private static int key96;
    private static int keyMask93;
    public static ListTag2 captchaHandlerFour;
    private static int key98;
    private static long seed96;
    private static long seed95;
    private static long seed83;
    private static long seed92;
    private static long seed86;
    private final String label;
    private static long seed91;
    private static int keyMask81;
    private static long seedMask86;
    private final int columns;
    private static String[] decryptedCache;
    private static int key101;
    private final boolean shown;
    private static int key86;
    private static int key80;
    private static int key94;
    private final List<SceneElement> elements;
    private static long seed87;
    private static int keyMask91;
    private final String name;
    private static int key91;
    private static long seedMask84;
    private static int key85;
    private static long seedMask96;
    /**
     * Element type given to the list tag that wraps root in buildCaptcha.
     */
    private static int entryListType;
    private static int key82;
    private static int key81;
    private final boolean fixed;
    private static int keyMask88;
    public static ListTag2 captchaHandlerFive;
    private static int key84;
    private final int height;
    private final boolean random;
    private static long seedMask99;
    private static long seed82;
    /**
     * Element type given to the list tag that buildTree uses for contexts before SINGLE_LIST.
     */
    private static int rootListType;
    private static long seed98;
    private static int key99;
    private final boolean hasShadow;
    private static long seedMask85;
    private static long seedMask92;
    private static long seed80;
    private static int key90;
    private static long seed101;
    private static long seed93;
    private static long seedMask82;
    private final String prefix;
    private static float titleFloatValue;
    private static long seed88;
    private final float ratio;
    private static long seed100;
    private static long seed94;
    private static long seed89;
    private static int keyMask98;
    private static int keyMask95;
    private static int key88;
    private static long seed90;
    private static long seedMask94;
    private static int key92;
    private static int key87;
    private static long seedMask101;
    private static long seed84;
    private final int count;
    private static int key93;

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without a throws clause;
     * the method always throws, and the return type lets callers write throw in front of it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Each helper links its call site once through the bootstrap method "c" and caches it.
    private static String decryptString0(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(0, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to the static method c with the bootstrapType signature. A
     * ReflectiveOperationException is first converted by CallSiteCache.failure, while a
     * LinkageError is stored as is. The string helpers therefore start at cell 2 for
     * decryptString1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotState.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException drop) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(drop));
            } catch (LinkageError ignored) {
                cache = CallSiteCache.keep(1, null, ignored);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard bootstrap shape of lookup, name and type, returning Object, which
        // is how c must be declared for findStatic to find it.
        Class<?>[] argumentTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argumentTypes);
    }

    private static MethodType decryptType() {
        // Every string helper calls invokeExact with an int and a long and casts to String, so
        // this type must stay in step with those calls.
        Class<?>[] argumentTypes = {int.class, long.class};
        return MethodType.methodType(String.class, argumentTypes);
    }

    /**
     * Same linking scheme as decryptString0, but it uses cell 2 and its own site name.
     */
    private static String decryptString1(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(2, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3: from decryptString1 on, helper N keeps its site in cell N plus one.
     */
    private static String decryptString2(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(3, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 4.
     */
    private static String decryptString3(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(4, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 5.
     */
    private static String decryptString4(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(5, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 6.
     */
    private static String decryptString5(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(6, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 7, which is 6 plus one, following the offset left by the bootstrap handle in cell
     * 1.
     */
    private static String decryptString6(int key, long key2) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError exc) {
                cache = CallSiteCache.keep(7, null, exc);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}
