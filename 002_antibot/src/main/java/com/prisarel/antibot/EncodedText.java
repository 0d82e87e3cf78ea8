/*
 * Builds the result of toString from three encrypted string constants placed around the held
 * context and tag. At class load the static block sizes two three-slot arrays, and initTables
 * fills the table of encoded entries. Each toString call goes through three lazily linked call
 * sites. Their bootstrap c binds them to a, which derives a DES key from its seed argument,
 * decrypts the table entry for its index and caches the plaintext. The nested Linkage class stores
 * each call site and the bootstrap handle in one shared atomic array, so linking happens once and
 * any linkage failure is rethrown on every later call.
 */
package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncodedText {

    /**
     * Plaintext cache, indexed like tableStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] textCache;
    /**
     * Integer.reverse moves the top two set bits of 0xC0000000 to the bottom, giving 3, one slot
     * per table entry.
     */
    private static int cacheSize = Integer.reverse(-1073741824);
    /**
     * Evaluates to 0, the index toString passes for its first piece.
     */
    private static int shift = 0 >>> 122 | 0 << -122;
    /**
     * toString XORs this with seedHigh to form the seed for entry 0, and a mixes that seed into
     * its key.
     */
    private static long seedTwo = Long.reverse(-1538521772451159779L);
    private static long seedHigh = Long.reverse(2017612633061982208L);

    /**
     * The seed passed with index 1 in toString; it holds the same value as seedMid.
     */
    private static long seedTail = Long.reverse(-673830643996024547L);

    /**
     * Shift distances are taken mod 32, so this is 8192 >>> 13 | 8192 << 19, which is 1 | 0 = 1,
     * the index of the middle piece.
     */
    private static int maskLow = 8192 >>> 237 | 8192 << -237;

    private static long seedMid = Long.reverse(-673830643996024547L);
    /**
     * Reversing bit 30 lands it on bit 1, giving 2, the index of the last piece.
     */
    private static int cellCount = Integer.reverse(1073741824);
    /**
     * Holds Base64 ciphertexts filled by initTables and decrypted on demand by a.
     */
    private static String[] tableStrings;

    /**
     * The shifts reduce mod 32 to 12 >>> 2 | 12 << 30. Since 12 << 30 overflows to 0, the table
     * holds 3 entries.
     */
    private static int tableSize = 12 >>> 34 | 12 << -34;
    /**
     * Assigned only inside initTables; a does not read it and builds its key from its seed
     * argument instead.
     */
    private static long keySeed;

    static {
        // Static fields above are set in source order before this block runs, so both sizes are
        // already 3 here. The arrays must exist before initTables writes into tableStrings.
        textCache = new String[cacheSize];
        tableStrings = new String[tableSize];
        initTables();
    }

    /**
     * toString prints this between the first and second decrypted pieces.
     */
    final ElementReader context;

    /**
     * May be null; string concatenation in toString then appends the text null.
     */
    @Nullable
    final String tag;

    public ElementReader getContext() {
        return context;
    }

    // Decrypts the table entry at the given index once and caches the result; looked up by name from c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 56 and then with a fixed 64-bit constant, so each seed maps to
        // its own 64-bit key value.
        long xor = 56L ^ seed;
        long key = 0x8020008b0450d8cdL ^ xor;
        // The cache is keyed by index only, so once an entry is decrypted, later calls return it
        // whatever seed they pass.
        if (textCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (22 + 46), (byte) (24 + 45), (byte) (66 + 17),
                (byte) (43 + 4), (byte) (58 + 9), (byte) (33 + 33), (byte) (6 + 61), (byte) (42 + 5),
                (byte) (45 + 35), (byte) (56 + 19), (byte) (30 + 37), (byte) (28 + 55), (byte) (41 + 12),
                (byte) (55 + 25), (byte) (47 + 50), (byte) (85 + 15), (byte) (78 + 22), (byte) (4 + 101), (byte) (14 + 96), (byte) (95 + 8)}, UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (4 + 64), (byte) (60 + 9), (byte) (22 + 61)}, UTF_8));
            } catch (Exception e) {
                // A failed cipher or key factory lookup becomes an unchecked exception whose
                // message comes from CipherFailureText; the caught exception is not attached as
                // its cause.
                throw new RuntimeException(CipherFailureText.decode("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u084d\u083e\u0829\u083a\u0838\u0855\u084c\u0856",
                        (byte) 68, 68));
            }
            // Splits the 64-bit key into eight bytes, most significant first. For key
            // 0x0102030405060708 the first byte is 0x01, from the shift by 56. At i = 3 the left
            // shift by 24 brings 0x04 to the top, and the unsigned shift by 56 yields it.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (8 * i)) >>> 56);
            }
            DESKeySpec desKeySpec;
            desKeySpec = new DESKeySpec(keyBytes);
            // DESKeySpec reads these eight bytes, and the factory turns them into the secret key
            // the cipher is initialized with.
            Key dKey = skf.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, dKey, iv);
            
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // Any decrypt failure propagates as one of the checked exceptions in the throws
            // clause, and the slot stays null, so a later call tries again.
            textCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(tableStrings[index])), UTF_8);
        }
        return textCache[index];
    }

    // Bootstrap for the toString call sites; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class from a descriptor decoded at runtime and resolved
        // with this class's loader. asType adapts it to the requested type, and the result is
        // wrapped in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(
            EncodedText.class, new String(new byte[] { 97}, UTF_8),
            MethodType.fromMethodDescriptorString(StringDecoderD2.decodeText("\u04e8\u050a\u050c\u04ec\u0510\u052f\u0527\u053d\u0529\u04f8\u0536\u052c\u053a\u0534\u04fd\u0522\u0544\u0543\u053b\u0541\u053b\u0510",
                    (byte) 4, 69), EncodedText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the site name and type appended to
            // a decoded message and the original exception as its cause; c reads the name only
            // here.
            throw new RuntimeException(LinkFailureText.decode("\u00ea\u00f7\u00f6\u00b9\u00f9\u00f5\u00f0\u00f9\u0104\u00f3\u00c0\u00f3\u0101\u0108\u00fe\u00f8\u0106\u010c\u00c8\u0453\u0444\u042f\u0440\u043e\u045b\u0452\u045c\u00dc",
                    (byte) 4, 66) + name + BlockDecoder.decodeText("\u04fa", (byte) 4, 69) + type.toString(), e);
        }
    }

    public EncodedText(ElementReader context, @Nullable String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // Calls the three pieces with indexes 0, 1 and 2, the values of shift, maskLow and
        // cellCount, and places context and tag between them. A null context or tag prints as
        // null.
        return linkedText0(shift, seedTwo ^ seedHigh) + getContext() + linkedText1(maskLow, seedTail) + getTag() + linkedText2(cellCount, seedMid);
    }

    private static void initTables() {
        try {
            // The seed is stored in the static field before the key is derived; the XOR uses the
            // same constant as a.
            keySeed = -5150961774534040233L;
            long key = keySeed ^ 0x8020008b0450d8cdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (49 + 19), 69, (byte) (47 + 36),
            (byte) (43 + 4), (byte) (42 + 25), (byte) (38 + 28), (byte) (20 + 47), (byte) (46 + 1),
            (byte) (51 + 29), (byte) (60 + 15), (byte) (5 + 62), (byte) (7 + 76), 53,
            (byte) (66 + 14), (byte) (56 + 41), (byte) (70 + 30), (byte) (73 + 27), (byte) (69 + 36), (byte) (55 + 55), (byte) (77 + 26)}, UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (39 + 30), 83}, UTF_8));
            // Uses the same most-significant-first byte split as a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (8 * i)) >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            Key dKey = skf.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, dKey, iv);
            
            // Each case fills table slots with strings decoded by helper classes; the stored
            // values are Base64 ciphertexts that a later decodes and decrypts.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Slots 0, 1 and 2 match the indexes toString passes, so each piece of
                        // text comes from one of these entries.
                        tableStrings[0] = AlgorithmStrings.decodeText("\u0581\u0581\u0589\u0571\u0598\u0588\u0572\u0587\u056a\u056d\u058c\u0594\u056e\u057a\u0581\u0596\u0575\u0594\u059c\u0598\u0575\u05a8\u0588\u059d\u0582\u058e\u0571\u0570\u05b3\u05a4\u0588\u0588\u05b6\u05a6\u05af\u05b9\u05bd\u05a8\u057d\u059d\u0577\u057e\u05b8\u057a\u05ae\u0582\u05a4\u05af\u05a1\u0595\u0595\u05b5\u0587\u05cb\u0592\u0593",
                                (byte) 99, 69);
                        tableStrings[1] = TableDecoder.decodeText("\u01a6\u01ad\u018d\u01c2\u017a\u01ac\u0181\u017b\u0194\u019f\u01c4\u0187\u0194\u018b\u01a5\u01cd\u01a2\u01cf\u01bd\u01c0\u01a8\u01d1\u0198\u0199",
                                (byte) 99, 66);
                        tableStrings[2] = StringDecoderD2.decode("\u0194\u01b1\u019e\u01a0\u0193\u01b3\u0193\u0196\u0199\u019c\u0198\u018d",
                                (byte) 99, 66);
                        break;
                    case 1:
                        tableStrings[0] = StringDecoderF2.decode("\u0540\u0540\u0548\u0530\u0557\u0547\u0531\u0546\u0529\u052c\u054b\u0553\u052d\u0539\u0540\u0555\u0534\u0553\u055b\u0557\u0534\u0567\u0547\u055c\u0541\u054d\u0530\u052f\u0572\u0563\u0547\u0547\u0575\u0565\u056e\u0578\u057c\u0567\u053c\u055c\u0536\u053d\u057a\u0558\u0540\u0584\u057f\u0570\u055f\u0587\u057c\u0562\u054b\u058a\u0551\u0552",
                                (byte) 99, 68);
                        tableStrings[1] = StringDecoderJ.decodeText("\u01a6\u01ad\u018d\u01c2\u017a\u01ac\u0181\u017b\u0194\u019f\u01c4\u0188\u0188\u019e\u01ac\u0186\u01ce\u018d\u019f\u01c9\u01a0\u01d1\u0198\u0199",
                                (byte) 99, 66);
                        tableStrings[2] = StringDecoderC.decode("\u018d\u017e\u01b5\u01b1\u01aa\u01ad\u01c0\u0195\u0194\u01bc\u0198\u018d",
                                (byte) 99, 65);
                        break;
                    case 2:
                        tableStrings[0] = ErrorStrings.decodeText("\u017c\u017a\u01ba\u0191\u01bc\u017c\u01b2\u0183\u01c3\u0194\u01b2\u018d",
                                (byte) 99, 65);
                        break;
                    case 4:
                        tableStrings[0] = CipherStrings.decodeText("\u0193\u018a\u01a1\u01bd\u017c\u0180\u01b7\u01b2\u01af\u01bc\u0181\u01ba\u0189\u01a2\u01bc\u0189\u0180\u01c6\u01a3\u01a4\u01c0\u0191\u01be\u0194\u01d5\u01a4\u0197\u01ad\u01a6\u01ce\u01b1\u0199",
                                (byte) 99, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // The failure is rethrown unchanged. The JVM wraps any non-Error throwable from class
            // initialization in ExceptionInInitializerError, and later uses of the class then fail
            // with NoClassDefFoundError.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is, even when checked. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    private static String linkedText0(int p0, long p1) {
        // Cell 0 holds the call site for the first piece. If two threads link at once, keep lets
        // the first stored result win, and both threads use it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a site name that c uses only in error messages,
                // and the (int, long) String type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                // A failed link is stored too, so each later call rethrows the same LinkageError
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match. Linkage.site has already checked that the
            // target is (int, long) String, and the int and long arguments with the String cast
            // match it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Throwables from the target, including the checked crypto exceptions of a, escape
            // unwrapped through pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all three call sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EncodedText.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns a reflection error into the matching LinkageError subtype, so get
                // can rethrow it as stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of c: lookup, site name and requested type, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        // The (int, long) String shape of each piece, used both as the type the bootstrap is asked
        // for and in the site check.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedText1(int p0, long p1) {
        // Follows the same steps as linkedText0 but uses cell 2 and its own site name.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedText2(int p0, long p1) {
        // Follows the same steps again with cell 3 for the last piece.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links and caches the call sites and the bootstrap handle, remembering any linkage failure
    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 hold the call sites and 1 holds the bootstrap handle; a null cell
         * has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        /**
         * Non-null only when linking failed, in which case value is null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, and the re-read returns whichever
            // Linkage won, so a losing thread's result is discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrows the stored failure on every access, so a failed link stays failed.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the expected MethodType, so
                // arguments[2] is the type the result must have.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is checked against the class in arguments[2] by an identity handle of that
                // class.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                // A cause that is already a LinkageError is returned directly.
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks override earlier ones, so the default IncompatibleClassChangeError
            // remains only for other reflective failures, such as ClassNotFoundException.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the cause of the caught exception when it has one,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Uses the same erased-cast rethrow as the outer rethrow method.
            throw (T) thrown;
        }
    }

}
