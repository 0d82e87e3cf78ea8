/*
 * Shows titles to a Bukkit player, replacing an empty title or subtitle with a built-in default
 * text, and resets the title instead when both are empty. The default texts and two Player method
 * names checked by the constructor are stored as Base64 DES ciphertext; the static block fills
 * that table and a() decrypts an entry on first use and caches it. Each string lookup goes through
 * a MutableCallSite made by the bootstrap method c and kept in its own Linkage cell, so linking
 * happens once and a linking failure is cached and rethrown on every later call.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class TitleSender implements ConnectionVerifier {

    /**
     * All numeric fields here are assigned only in the static block; the int ones come from
     * Integer.reverse, e.g. reverse(1073741824) moves bit 30 to bit 1 and gives 2.
     */
    private static int mainIndex;
    private static long desSeedHigh;
    /**
     * reverse(-1) is -1 with all bits set, so the constructor's mainIndex & maskIndex stays equal
     * to mainIndex, 0.
     */
    private static int maskIndex;
    private static int paramTypeCount;
    private static int idxString0;
    private static int idxString1;
    private static int idxInt0;
    private static int idxInt1;
    private static int idxInt2;
    private static int resetIndex;
    private static long resetSeed;
    private static long resetKey;
    private static int noParamCount;
    private static int titleIndex;
    private static long subtitleSeedA;
    private static long subtitleSeedB;
    private static int subtitleIndex;
    private static long titleSeed;
    private static int cacheSize;
    private static int encryptedCount;
    private static long desKeySeed;
    /**
     * Per-index cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per index, written once by initEncryptedStrings; a() reads it only while
     * its cache slot is still null.
     */
    private static String[] encryptedStrings;

    /**
     * Resolves a string through call-site cell 3: the first call links the site via the c
     * bootstrap, later calls reuse it, and a failure stored in the cell is rethrown on every call.
     */
    private static String decryptPlayerMethod(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The name argument reaches c only for its error message; the linked target must
                // have exactly siteType() or Linkage.site rejects it.
                linked = Linkage.keep(3, Linkage.site(getIndyCallback(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The String cast fixes invokeExact's call type to (int,long)String; without it the
            // call type would not match the target and invokeExact would throw
            // WrongMethodTypeException.
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Finds the static method c with the bootstrap type once and caches the handle, or the mapped
     * linkage error, in cell 1.
     */
    private static MethodHandle getIndyCallback() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TitleSender.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure such as a missing c becomes the matching LinkageError
                // through failure, e.g. NoSuchMethodException to NoSuchMethodError, and the cell
                // keeps rethrowing it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object: the exact parameter list c must have for
     * findStatic to locate it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the shape of every string lookup; Linkage.site compares the
     * linked target against this type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Call-site bootstrap, looked up by its name "c"; binds the string decryptor "a".
    @SuppressWarnings({"unused"})
    private static Object c(MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
        try {
            // Builds the target's name and descriptor at run time, resolves that static method in
            // this class through the caller's lookup, adapts it with asType to the requested type
            // and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(TitleSender.class, new java.lang.String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(com.prisarel.antibot.CipherTextDecoder.decryptB("\u00d3\u00f5\u00f7\u00d7\u00fb\u011a\u0112\u0128\u0114\u00e3\u0121\u0117\u0125\u011f\u00e8\u010d\u012f\u012e\u0126\u012c\u0126\u00fb", (byte) 22, 66), TitleSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any resolution failure becomes a RuntimeException carrying name and type;
            // Linkage.site then wraps it in BootstrapMethodError, which the calling method caches
            // as its cell's failure.
            throw new RuntimeException(LinkErrorDecoder.decryptB("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u047c\u047f\u047e\u047f\u0484\u047d\u0477\u048c\u0100", (byte) 22, 66)
                    + name + LinkErrorPartDecoder.decryptC("\u0431", (byte) 22, 67) + type.toString(), e);
        }
    }

    /**
     * Checks that Player has two methods whose names are decrypted here: one taking two Strings
     * and three ints, the shape handleJoin passes to sendTitle, and one taking no parameters. If
     * either is missing, NoSuchMethodException aborts construction; the returned Method objects
     * are discarded.
     */
    public TitleSender() throws NoSuchMethodException {
        Player.class.getMethod(decryptPlayerMethod(mainIndex & maskIndex, desSeedHigh), new Class[]{java.lang.String.class, java.lang.String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
        // new Class[noParamCount] is a zero-length array, so this looks up a no-argument method;
        // its key is resetSeed ^ resetKey.
        Player.class.getMethod(decryptResetMethod(resetIndex, resetSeed ^ resetKey), new Class[noParamCount]);
    }

    /**
     * Same cached-link pattern as decryptPlayerMethod, held in cell 4.
     */
    private static String decryptResetMethod(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(getIndyCallback(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 0; handleJoin calls this only when the given title is empty.
     */
    private static String decryptTitle(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(getIndyCallback(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Cell 2; handleJoin calls this only when the given subtitle is empty.
     */
    private static String decryptSubtitle(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(getIndyCallback(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (java.lang.String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    static {
        // Order matters: cacheSize and encryptedCount must be set before the arrays are allocated,
        // and the arrays must exist before initEncryptedStrings writes into them.
        mainIndex = 0;
        desSeedHigh = Long.reverse(-4573940688195149231L);
        maskIndex = Integer.reverse(-1);
        paramTypeCount = 5;
        idxString0 = 0;
        idxString1 = 1;
        // reverse(1073741824) is 2, and reverse(-1073741824), with bits 31 and 30 set, is 3.
        idxInt0 = Integer.reverse(1073741824);
        idxInt1 = Integer.reverse(-1073741824);
        idxInt2 = 4;
        resetIndex = 1;
        resetSeed = Long.reverse(2055357963294220881L);
        resetKey = Long.reverse(-2594073385365405696L);
        noParamCount = 0;
        // The title default reads index 2 and the subtitle default index 3; the title key repeats
        // the reset key's two values and the subtitle key repeats desSeedHigh's value.
        titleIndex = Integer.reverse(1073741824);
        subtitleSeedA = Long.reverse(2055357963294220881L);
        subtitleSeedB = Long.reverse(-2594073385365405696L);
        subtitleIndex = Integer.reverse(-1073741824);
        titleSeed = Long.reverse(-4573940688195149231L);
        // reverse(536870912) moves bit 29 to bit 2, giving 4, the same size as the encrypted
        // table.
        cacheSize = Integer.reverse(536870912);
        encryptedCount = 4;
        decryptedStrings = new java.lang.String[cacheSize];
        encryptedStrings = new java.lang.String[encryptedCount];
        initEncryptedStrings();
    }

    // Decrypts and caches the string at the given index; bound by name through the bootstrap c.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller passes its own key; only this value, XORed with two constants, becomes the
        // DES key.
        long j1 = j ^ 0x3bL ^ 0x288fa406124b53L;
        // A filled slot is returned as it is, so later calls skip the cipher work; i outside 0 to
        // 3 throws ArrayIndexOutOfBoundsException.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher transformation and the key algorithm names are both built from byte
                // arrays read as UTF-8.
                byte[] keyAlgo = new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103};
                cipher = Cipher.getInstance(new java.lang.String(keyAlgo, StandardCharsets.UTF_8));

                byte[] algo = new byte[]{68, 69, 83};
                keyFactory = SecretKeyFactory.getInstance(new java.lang.String(algo, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decryptB("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0480\u0483\u0482\u0483\u0488\u0481\u047b\u0490", (byte) 24, 66));
            }

            // Spreads the 64-bit key into 8 bytes, most significant first: bytes[i] is (j1 << 8i)
            // >>> 56, e.g. for j1 = 0x0102030405060708, bytes[1] is 0x02.
            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(j1 >>> 56));

            for(int i1 = 1; i1 < 8; ++i1) {
                bytes[i1] = (byte)((int)(j1 << i1 * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, used with an 8-byte IV of zeros; DESKeySpec reads its
            // key from the 8 bytes just built.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8; bad
            // padding or a wrong key surfaces as one of the checked exceptions a() declares.
            decryptedStrings[i] = new java.lang.String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Runs once from the static block; any failure is rethrown unchecked, so class initialization
     * fails and the class cannot be used.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = -8483596348386942664L;
            // Derives the key the same way a() does, XORing desKeySeed with the same constant and
            // spreading it into 8 bytes most significant first.
            long key = desKeySeed ^ 0x288fa406124b53L;
            Cipher cipher = Cipher.getInstance(new java.lang.String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new java.lang.String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // count is 1, so the loop runs only index 0 and case 0 fills all four slots; slots 2
            // and 3 pass the same input to two different decoders.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB.decryptC("\u0474\u048f\u0457\u0462\u04a7\u049c\u0469\u049f\u0476\u04a3\u047a\u04a3\u0484\u047c\u04a9\u046d\u04ae\u04aa\u04aa\u0491\u04a3\u04b6\u047d\u047e", (byte) 39, 67);
                        encryptedStrings[1] = StringDecoder22.decryptD("\u0461\u0478\u04a5\u04a7\u0476\u04a9\u04a3\u048a\u0480\u0477\u049d\u0482\u0461\u046e\u047f\u04b1\u0473\u048c\u047e\u048a\u0493\u04a6\u047d\u047e", (byte) 39, 68);
                        encryptedStrings[2] = StringDecoder7.decryptA("\u0120\u0119\u0103\u0115\u0135\u0108\u0139\u0141\u0120\u011e\u0142\u0115", (byte) 39, 65);
                        encryptedStrings[3] = StringDecoderC3.decryptA("\u0120\u0119\u0103\u0115\u0135\u0108\u0139\u0141\u0120\u011e\u0142\u0115", (byte) 39, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decryptC("\u0474\u048f\u0457\u0462\u04a7\u049c\u0469\u049f\u0476\u04a3\u047c\u04a2\u048f\u0484\u04a4\u048b\u0492\u04a6\u048c\u04ab\u048e\u0480\u047d\u047e", (byte) 39, 67);
                        encryptedStrings[1] = EncodedStringDecoder.decryptC("\u0461\u0478\u04a5\u04a7\u0476\u04a9\u04a3\u048a\u0480\u0477\u049b\u0466\u0467\u048f\u0492\u04ad\u048d\u046e\u0467\u04aa\u04a4\u04b6\u047d\u047e", (byte) 39, 67);
                        encryptedStrings[2] = StringDecoder7.decryptC("\u0491\u046d\u045c\u04a0\u0482\u047d\u0487\u0475\u047b\u047a\u0464\u0472", (byte) 39, 67);
                        encryptedStrings[3] = ReflectionUtil.decryptD("\u04a1\u0493\u0499\u0471\u0460\u0477\u04aa\u04a7\u0468\u0465\u0479\u0472", (byte) 39, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsH.decryptF("\u0558\u0535\u0530\u0552\u0512\u053a\u0519\u051b\u0543\u055a\u055b\u0547\u0550\u0538\u0543\u056c\u0541\u052d\u054b\u0542\u052e\u056f\u0536\u0537", (byte) 39, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder8.decryptA("\u011d\u011b\u0121\u0108\u014b\u0147\u0124\u011d\u011b\u0117\u013e\u0115", (byte) 39, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased, so the original Throwable propagates unwrapped even when it is
     * checked; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * When both texts are empty the title is reset and nothing is sent; otherwise each empty part
     * gets its decrypted default and the title is sent with the given fade-in, stay and fade-out
     * ticks. E.g. title "" and subtitle "Hi" sends the index-2 default over "Hi". A null title or
     * subtitle throws NullPointerException at isEmpty.
     */
    @Override
    public void handleJoin(Player player, java.lang.String title, java.lang.String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title.isEmpty() && subtitle.isEmpty()) {
            this.verifyPlayer(player);
        } else {
            if (title.isEmpty()) {
                title = decryptTitle(titleIndex, subtitleSeedA ^ subtitleSeedB);
            }

            if (subtitle.isEmpty()) {
                subtitle = decryptSubtitle(subtitleIndex, titleSeed);
            }

            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Clears the player's title through Bukkit's resetTitle; handleJoin also calls this when both
     * texts are empty.
     */
    @Override
    public void verifyPlayer(Player player) {
        player.resetTitle();
    }

    // Lazily linked call sites, cached per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Five slots: 0 title, 1 bootstrap handle, 2 subtitle, 3 player method name, 4 reset
         * method name; a null slot means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        /**
         * Holds either the linked object or the failure; get() checks the failure first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so when threads race the first result wins and
         * every caller gets the stored one, cached failures included.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call, the same instance each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), so arguments[2] must be the MethodType,
         * then requires a CallSite whose target has exactly that type; ClassCastException and
         * WrongMethodTypeException, like any other non-Error, come out as BootstrapMethodError,
         * while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then converts its
         * result to the class in arguments[2] through an identity handle, so a wrong result type
         * fails as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, e.g. NoSuchMethodException
         * with no cause becomes NoSuchMethodError caused by it; a LinkageError cause is returned
         * directly, and any other type defaults to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Uses the wrapped cause when there is one, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as sneakyThrow; the string lookups use it so checked
         * exceptions from the linked target reach their caller unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
