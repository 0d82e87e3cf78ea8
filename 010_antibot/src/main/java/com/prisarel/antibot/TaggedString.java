/*
 * Holds a prefix and suffix pair and renders it with label strings that are decrypted on first
 * use. The static initializer loads five Base64 texts. Each accessor, such as prefixLabel, links a
 * call site through the bootstrap c. That site's target a(int, long) derives a DES key from its
 * long argument, decrypts the slot named by its int argument and caches the text. Linked call
 * sites and the bootstrap handle live in CachedCallSite cells, so a linkage failure is recorded
 * once and rethrown on later calls. create rewrites the prefix by replacing the slot 0 text with
 * the slot 1 text.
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

import lombok.Getter;

public class TaggedString {

    /**
     * Base64 ciphertexts filled by initStrings, one per slot; a() decrypts slot i on demand.
     */
    private static String[] encodedStrings;
    /**
     * Plain texts cached by a(); a null entry means that slot has not been decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Integer.reverse of 0xA0000000 moves bits 31 and 29 to bits 0 and 2, giving 5, so both arrays
     * hold slots 0 to 4, which are the ones initStrings fills.
     */
    private static int encodedCacheSize = Integer.reverse(-1610612736);
    private static int decodedCacheSize = Integer.reverse(-1610612736);
    /**
     * Both shifts of 0 yield 0 and valueMask is reverse(-1) = -1, so keyMask & valueMask is 0 and
     * create searches for the slot 0 text.
     */
    private static int keyMask = (0 >>> 109 | 0 << -109) & ~0;
    private static int valueMask = Integer.reverse(-1);
    /**
     * reverse(MIN_VALUE) is 1, so replacementText decrypts slot 1.
     */
    private static int replacementSeed = Integer.reverse(Integer.MIN_VALUE);
    private static long replacementKey = Long.reverse(-4678840221321480300L);
    private static long replacementMask = Long.reverse(5188146770730811392L);
    private static long replaceTarget = Long.reverse(-643614955197515884L);
    /**
     * Shift distances use only their low five bits: 2^20 >>> 19 is 2 and 2^20 << 13 overflows int
     * to 0, so prefixSeed is 2.
     */
    private static int prefixSeed = (1048576 >>> 19 | 1048576 << -19) & ~0;
    private static long prefixKey = Long.reverse(-643614955197515884L);
    /**
     * A distance of 64 reduces to 0 on both sides, giving 3; masking with suffixMask (-1) keeps 3.
     */
    private static int suffixSeed = (3 >>> 64 | 3 << -64) & ~0;
    private static int suffixMask = Integer.reverse(-1);
    private static long suffixKey = Long.reverse(-643614955197515884L);
    /**
     * 224 and -224 both reduce to a shift of 0, so tailSeed is 4, the last slot.
     */
    private static int tailSeed = (4 >>> 224 | 4 << ~224 + 1) & ~0;
    private static long tailKey = Long.reverse(-4678840221321480300L);
    private static long tailMask = Long.reverse(5188146770730811392L);

    static {
        // Allocation must come before initStrings, which writes into encodedStrings; the size
        // fields are already set because static initializers run in textual order.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
    }

    // Bootstrap for the string call sites; binds them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts a(int, long) to the requested type, and the MutableCallSite wrapper
            // lets CachedCallSite.site check and invoke its target.
            return new MutableCallSite(lookup.findStatic(
                    TaggedString.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.decode("\u0506\u0528\u052a\u050a\u052e\u054d\u0545\u055b\u0547\u0516\u0554\u054a\u0558\u0552\u051b\u0540\u0562\u0561\u0559\u055f\u0559\u052e", (byte) 34, 69), TaggedString.class.getClassLoader())
            ).asType(type));
        } catch (Exception ex) {
            // A lookup or type failure becomes a RuntimeException carrying the requested name and
            // type, which CachedCallSite.site then wraps in BootstrapMethodError.
            throw new RuntimeException(DetailMessageDecoder.decode("\u047e\u048b\u048a\u044d\u048d\u0489\u0484\u048d\u0498\u0487\u0454\u0487\u0495\u049c\u0492\u048c\u049a\u04a0\u045c\u07c2\u07e2\u07d8\u07ee\u07f4\u07fa\u07ed\u07e9\u07f0\u07fb\u07fa\u07ee\u07fc\u0475", (byte) 34, 67) + name + StringDecoder04.decode("\u0518", (byte) 34, 69) + type.toString(), ex);
        }
    }

    /**
     * Lombok generates getPrefix and getSuffix, which toString reads.
     */
    @Getter
    private final String prefix;
    @Getter
    private final String suffix;

    public TaggedString(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Arguments arrive as (suffix, prefix) and reach the constructor as (prefix, suffix); every
     * occurrence of the slot 0 text in prefix is replaced by the slot 1 text first.
     */
    public static TaggedString create(String suffix, String prefix) {
        return new TaggedString(prefix.replace(searchText(keyMask & valueMask, replaceTarget), replacementText(replacementSeed, replacementKey ^ replacementMask)), suffix);
    }

    @Override
    public String toString() {
        // Joins slot 2, prefix, slot 3, suffix and slot 4 in that order; the first call of each
        // label links its call site and decrypts its slot.
        return prefixLabel(prefixSeed, prefixKey) + getPrefix() + suffixLabel(suffixSeed & suffixMask, suffixKey) + getSuffix() + closingLabel(tailSeed, tailKey ^ tailMask);
    }

    /**
     * Declared after the static block but without an initializer, so the value set during
     * initStrings is not reset afterwards.
     */
    private static long desKey;

    // Looked up by name from the call-site bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site key is mixed with two constants here; index must lie in 0 to 4 or the
        // array accesses throw.
        long xor = key ^ 0x12L ^ 0x826e66e51ae97dc5L;
        // Decryption runs once per slot; later calls return the cached string.
        if (decodedCache[index] == null) {
            Cipher decipher;
            SecretKeyFactory skf;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (47 + 22),
                        (byte) (60 + 23), (byte) (24 + 23), (byte) (11 + 56), (byte) (28 + 38), (byte) (52 + 15),
                        (byte) (2 + 45), (byte) (74 + 6), (byte) (30 + 45), (byte) (50 + 17), (byte) (57 + 26), 53,
                        (byte) (47 + 33), 97, (byte) (62 + 38), (byte) (33 + 67), (byte) (29 + 76), (byte) (62 + 48),
                        (byte) (54 + 49)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (13 + 56), 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain either the cipher or the key factory is reported as a
                // RuntimeException without the original cause.
                throw new RuntimeException(BootstrapErrorPrefix.decode("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u07ef\u080f\u0805\u081b\u0821\u0827\u081a\u0816\u081d\u0828\u0827\u081b\u0829", (byte) 49, 68));
            }
            // The eight DES key bytes are xor in big-endian order, with byte i taken from bits
            // 63-8i down to 56-8i, so xor 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (xor >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (xor << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so only the key derived from the argument varies between
            // slots.
            decipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded to bytes, decrypted and read as UTF-8 before being
            // cached.
            decodedCache[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initStrings() {
        try {
            // desKey is set here; the key bytes below use the same big-endian layout as in a().
            desKey = 3021153310457891069L;
            long xor = desKey ^ 0x826e66e51ae97dc5L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), 69, (byte) (73 + 10),
                    (byte) (13 + 34), 67, (byte) (38 + 28), (byte) (42 + 25), (byte) (3 + 44), (byte) (51 + 29),
                    (byte) (28 + 47), (byte) (17 + 50), (byte) (44 + 39), (byte) (7 + 46), (byte) (9 + 71),
                    (byte) (62 + 35), (byte) (33 + 67), (byte) (95 + 5), (byte) (34 + 71), (byte) (12 + 98),
                    (byte) (10 + 93)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (3 + 65), 69, (byte) (46 + 37)}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (xor >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (xor << i * 8 >>> 56);
            }
            decipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The loop runs only with i = 0, so case 0 fills all five slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Each slot value comes from a static decode helper given a char string, a
                        // byte and an int.
                        encodedStrings[0] = ErrorMessageDecoder.decode("\u043a\u042f\u043c\u040e\u0432\u0421\u043f\u043a\u0423\u0407\u0434\u040f", (byte) 6, 67);
                        encodedStrings[1] = DescriptorDecoder2.decodeAlternate("\u040a\u03fd\u03ff\u0403\u0445\u0444\u0402\u0411\u0418\u0419\u0416\u040f", (byte) 6, 67);
                        encodedStrings[2] = CipherErrorMessages.decode("\u0103\u00f0\u00dd\u00bd\u0107\u010a\u00fc\u00c2\u00e3\u0105\u0103\u00fd\u00cf\u00fe\u00cd\u00e8\u00e9\u00ff\u0101\u00e7\u0103\u00ef\u010a\u00f4\u0119\u00e6\u00f4\u0109\u00f0\u0117\u00f4\u011c", (byte) 6, 66);
                        encodedStrings[3] = DescriptorDecoder.decode("\u00f2\u00c4\u00e6\u00dc\u0101\u00e0\u0108\u00fe\u00f4\u00bf\u0105\u00dd\u0102\u00d9\u0105\u00df\u010c\u00d0\u00e8\u00f8\u0102\u0117\u010a\u00d3\u00f4\u00fa\u00d7\u0117\u00e9\u011f\u00fd\u011c", (byte) 6, 65);
                        encodedStrings[4] = ErrorStringDecoder.decode("\u0411\u03fa\u042e\u0424\u043f\u042f\u043f\u0418\u03fa\u0406\u0440\u040f", (byte) 6, 67);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorFactory.decode("\u0508\u04f7\u050f\u051a\u0517\u050c\u0533\u051a\u0536\u053b\u0525\u050a", (byte) 6, 69);
                        encodedStrings[1] = StringDecoder10.decode("\u0433\u0417\u0415\u0444\u0431\u0430\u03fc\u0414\u0438\u0427\u0401\u040f", (byte) 6, 67);
                        encodedStrings[2] = ErrorMessageDecoder.decodeAlternate("\u0103\u00f0\u00dd\u00bd\u0107\u010a\u00fc\u00c2\u00e3\u0105\u0103\u00fd\u00cf\u00fe\u00cd\u00e8\u00e9\u00ff\u0101\u00e7\u0103\u00e4\u00e6\u0106\u00fb\u0109\u0112\u0108\u00e8\u00f6\u00f8\u00ef", (byte) 6, 65);
                        encodedStrings[3] = ActionStrings.decode("\u0529\u04fb\u051d\u0513\u0538\u0517\u053f\u0535\u052b\u04f6\u053c\u0514\u0539\u0510\u053c\u0516\u0543\u0507\u051f\u052f\u0539\u050f\u0523\u051b\u052d\u0529\u052f\u0535\u0551\u0514\u0514\u052c", (byte) 6, 70);
                        encodedStrings[4] = BootstrapErrorPrefix.decode("\u03fd\u042b\u041e\u0440\u0437\u0419\u043f\u041c\u0432\u043f\u0422\u040f", (byte) 6, 68);
                        break;
                    case 2:
                        encodedStrings[0] = DebugTextDecoder.decode("\u0511\u051a\u0532\u04f0\u0538\u0535\u0522\u053b\u052b\u0538\u0503\u051d\u0530\u0539\u0507\u0548\u052c\u0504\u0507\u054b\u054d\u0524\u051c\u054f\u050c\u053f\u051f\u053e\u052c\u0526\u0521\u0556", (byte) 6, 70);
                        break;
                    case 4:
                        encodedStrings[0] = FailureTextDecoder.decode("\u00f4\u0101\u00fb\u00d2\u00ba\u00c7\u00dc\u00d9\u00e7\u0101\u0104\u00d3", (byte) 6, 65);
                        break;
                }
            }
        } catch (RuntimeException ex) {
            // Runtime exceptions pass through unchanged; any other throwable, such as a checked
            // crypto exception, is rethrown unwrapped by rethrow.
            throw ex;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Casting to the type parameter T lets a checked throwable be thrown without declaring or
     * wrapping it; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Matches c's signature, (Lookup, String, MethodType) returning Object, so findStatic can
     * locate it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; the first stored lookup result, handle or error, is
        // reused by every later call.
        CachedCallSite callSite = CachedCallSite.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CachedCallSite.keep(1, MethodHandles.lookup().findStatic(TaggedString.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so get() can
                // rethrow them later.
                callSite = CachedCallSite.keep(1, null, CachedCallSite.failure(ex));
            } catch (LinkageError ex) {
                callSite = CachedCallSite.keep(1, null, ex);
            }
        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Gives (int, long) returning String, the type of a; site() requires the linked target to have
     * exactly this type.
     */
    private static MethodType concatType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String prefixLabel(int value1, long value2) {
        // Cell 0 caches the linked call site; CachedCallSite.site invokes c with the lookup, the
        // name and concatType.
        CachedCallSite callSite = CachedCallSite.cells.get(0);
        if (callSite == null) {
            try {
                // The name string only appears in c's error message.
                callSite = CachedCallSite.keep(0, CachedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError ex) {
                callSite = CachedCallSite.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which site() verified; value1
            // picks the slot (2 here) and value2 feeds the key.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(value1, value2);
        } catch (Throwable t) {
            // pass rethrows whatever a() threw, checked crypto exceptions included, without
            // wrapping.
            throw CachedCallSite.pass(t);
        }
    }

    private static String suffixLabel(int seed, long key) {
        // Same linking pattern as prefixLabel, using cell 2; toString calls it with index 3.
        CachedCallSite callSite = CachedCallSite.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CachedCallSite.keep(2, CachedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError ex) {
                callSite = CachedCallSite.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CachedCallSite.pass(t);
        }
    }

    private static String closingLabel(int seed1, long seed2) {
        // Cell 3; toString calls it with index 4 and key tailKey ^ tailMask.
        CachedCallSite callSite = CachedCallSite.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CachedCallSite.keep(3, CachedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", concatType()), null);
            } catch (LinkageError ex) {
                callSite = CachedCallSite.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(seed1, seed2);
        } catch (Throwable t) {
            throw CachedCallSite.pass(t);
        }
    }

    private static String searchText(int value, long key_) {
        // Cell 4; create calls it with index 0 to get the text to search for.
        CachedCallSite callSite = CachedCallSite.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CachedCallSite.keep(4, CachedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError ex) {
                callSite = CachedCallSite.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(value, key_);
        } catch (Throwable t) {
            throw CachedCallSite.pass(t);
        }
    }

    private static String replacementText(int initialSeed, long reverseEncoded) {
        // Cell 5; create calls it with index 1 to get the replacement text.
        CachedCallSite callSite = CachedCallSite.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CachedCallSite.keep(5, CachedCallSite.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError ex) {
                callSite = CachedCallSite.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(initialSeed, reverseEncoded);
        } catch (Throwable t) {
            throw CachedCallSite.pass(t);
        }
    }

    private static final class CachedCallSite {

        /**
         * Index 1 holds the bootstrap handle, and indexes 0, 2, 3, 4 and 5 hold the call sites of
         * the label methods.
         */
        static final AtomicReferenceArray<CachedCallSite> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CachedCallSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CachedCallSite keep(int index, Object value, LinkageError error) {
            // Only the first entry stored at an index survives; a thread that loses the race
            // returns the winner, so all callers share one call site or one error.
            cells.compareAndSet(index, null, new CachedCallSite(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on each call instead of retrying the link.
                throw error;
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type); the result must be a CallSite whose target type
                // equals args[2], otherwise the exception thrown here is wrapped below.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through an identity handle for the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                Class<?>[] parameterTypes = bootstrap.type().parameterArray();
                if (parameterTypes.length < 2 || parameterTypes[0] != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
            // IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
    }
}
