/*
 * Encodes and decodes a list of entries as a packet, where each entry is an address plus an
 * optional user string. read takes an unsigned 16-bit count and then each entry, and write emits
 * the count and each entry's address and label. The user string is on the wire only at protocol
 * version 3 or later. The exception text in write comes from two encrypted strings, fetched
 * through lazily linked call sites whose bootstrap c binds them to a, which DES-decrypts and
 * caches each one. The static initializer loads the Base64 ciphertexts that a later reads by
 * index.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class EntryListPacket implements Message2 {

    /**
     * Stays null after the no-argument constructor until read fills it, and write dereferences it.
     */
    private BotMessage[] entries;

    /**
     * Stores the given array reference itself, with no copy.
     */
    public EntryListPacket(BotMessage[] entries) {
        this.entries = entries;
    }

    public EntryListPacket() {
    }

    /**
     * Returns the internal array, so changes made by a caller are seen by a later write.
     */
    public BotMessage[] getEntries() {
        return entries;
    }

    /**
     * Largest count that fits the unsigned 16-bit prefix; write rejects longer lists.
     */
    private static int maxEntries = 65535;
    private static int maxEntryCount = 1;
    private static int maxTextLength = 1;
    private static int maxChars = 65534;
    private static int startIndex = 0;
    /**
     * write gates on minVersion and read gates on versionThreshold; both are 3, so the two sides
     * agree on whether the user string is present.
     */
    private static int minVersion = 3;
    private static int versionThreshold = 3;

    /**
     * xorKeyBase and xorKeyHigh come from the same literal, as do xorKeyMask and xorKeyLow, so
     * both sites receive the same XORed key.
     */
    private static long xorKeyBase = Long.reverse(8404207026609937202L);
    private static long xorKeyMask = Long.reverse(1008806316530991104L);

    private static long xorKeyHigh = Long.reverse(8404207026609937202L);
    private static long xorKeyLow = Long.reverse(1008806316530991104L);

    /**
     * Two slots each, for indexes 0 and 1, matching the two strings set in loadEncodedStrings.
     */
    private static int decodedCacheSize = 2;
    private static int encodedCacheSize = 2;
    /**
     * Index passed to the first site; the second site gets maxEntryCount, which is 1.
     */
    private static int decodedStringCount = 0;

    /**
     * Set in loadEncodedStrings, where it is XORed with the same constant that a uses.
     */
    private static long cipherSeed;

    /**
     * Filled lazily by a; encodedStrings holds the Base64 ciphertexts set at class load.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    @Override
    public void read(ByteBuf in, int version) {
        // Read as unsigned, so the count is 0 to 65535; zero gives an empty array and the loop
        // does not run.
        int entries = in.readUnsignedShort();
        this.entries = new BotMessage[entries];
        // startIndex is 0, so every slot is filled.
        for (int e = startIndex; e < entries; ++e) {
            IpAddress2 address = IpAddress2.read(in, version);
            // Below version 3 no string is read and the entry gets a null user.
            String user = version >= versionThreshold ? ByteBufCodec2.readString(in) : null;
            this.entries[e] = new BotMessage(address, user);
        }
    }

    @Override
    public void write(ByteBuf out, int version) {
        // A list longer than this would not fit the short written below; for example, 65536
        // entries would be written as 0.
        if (this.entries.length > maxEntries) {
            // The message joins the decrypted text from both sites with the actual length and the
            // limits.
            throw new IllegalArgumentException(decodeViaFirstSite(decodedStringCount, xorKeyBase ^ xorKeyMask) + this.entries.length
                    + decodeViaSecondSite(maxEntryCount, xorKeyHigh ^ xorKeyLow) + maxChars + maxTextLength);
        }
        // writeShort keeps the low 16 bits, which read takes back as unsigned.
        out.writeShort(this.entries.length);
        for (BotMessage entry : this.entries) {
            // Address then label, in the same order read expects.
            entry.context.writeAddress(out, version);
            if (version >= minVersion) {
                ByteBufCodec2.writeString(out, entry.label);
            }
        }
    }

    // Looked up by name from the bootstrap method c; decrypts and caches an encoded string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before it is split into DES key bytes.
        long mixedKey = key ^ 0x70L ^ 0x29b736e454ac04f3L;
        // Decrypts only once per index; later calls return the cached text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                // A failed algorithm lookup is wrapped unchecked.
                throw new RuntimeException(StringVault.decode("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u07ea\u07e3\u07d0\u07e0\u07ea\u07e1\u07c9\u07f2\u07f0\u07f4\u07e3\u07f7\u07e6\u07fc",
                        (byte) 32, 68));
            }
            // Splits mixedKey into 8 bytes, most significant first: byte 0 is bits 63..56, and for
            // shift 1 the left shift by 8 drops the top byte, so >>>56 yields bits 55..48,
            // continuing up to shift 7.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int shift = 1; shift < 8; ++shift) {
                keyBytes[shift] = (byte) (mixedKey << shift * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the result depends only on the key and the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64 text, and the plaintext bytes are read as UTF-8 into the
            // cache slot.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites: binds them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // Finds a by name and adapts it with asType to the type the site asked for; Linkage.site
        // then checks that the target type matches.
        try {
            return new MutableCallSite(lookup.findStatic(EntryListPacket.class,
                    "a",
                    MethodType.fromMethodDescriptorString(StringStore.decipher("\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519",
                            (byte) 13, 70), EntryListPacket.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception ex) {
            // Any lookup failure becomes unchecked, with the method name and type appended to the
            // message.
            throw new RuntimeException(StringTable.unmask("\u00fc\u0109\u0108\u00cb\u010b\u0107\u0102\u010b\u0116\u0105\u00d2\u0105\u0113\u011a\u0110\u010a\u0118\u011e\u00da\u046e\u0467\u0454\u0464\u046e\u0465\u044d\u0476\u0474\u0478\u0467\u047b\u046a\u0480\u00f4",
                    (byte) 13, 65) + methodName + StringPool.decipher("\u0503", (byte) 13, 70)
                    + methodType.toString(), ex);
        }
    }

    static {
        // The arrays must exist before loadEncodedStrings writes into them.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            cipherSeed = 5537940893559784750L;
            long key = cipherSeed ^ 0x29b736e454ac04f3L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in a.
            keyBytes[0] = (byte) (key >>> 56);
            for (int shift = 1; shift < 8; ++shift) {
                keyBytes[shift] = (byte) (key << shift * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first case runs.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Slots 0 and 1 receive the Base64 texts that a later decrypts.
                        encodedStrings[0] = StringSource.unscramble("\u04df\u04d8\u051b\u04da\u051b\u050e\u0504\u0511\u04df\u04e6\u0505\u04fd\u04e9\u04f8\u04ff\u052d\u04ec\u0531\u0510\u050e\u0526\u0501\u051f\u052d\u04f6\u0505\u0525\u0532\u04f9\u0510\u053f\u052d\u051a\u050c\u0524\u0502\u0545\u0532\u0542\u04fe\u0515\u0523\u0539\u0510",
                                (byte) 81, 67);
                        encodedStrings[1] = StringRegistry.decipher("\u0566\u0544\u0585\u055a\u055a\u0574\u0575\u0547\u0563\u0579\u055c\u0555",
                                (byte) 81, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringArchive.unmask("\u0158\u0151\u0194\u0153\u0194\u0187\u017d\u018a\u0158\u015f\u017e\u0176\u0162\u0171\u0178\u01a6\u0165\u01aa\u0189\u0187\u019f\u017a\u0198\u01a6\u016f\u017e\u019e\u01ab\u0172\u0189\u01b8\u01a6\u018f\u01bc\u018e\u01ac\u01b5\u0178\u0192\u017c\u0195\u01b9\u017b\u0189",
                                (byte) 81, 65);
                        encodedStrings[1] = StringArchive.decode("\u0521\u0500\u04ff\u0510\u04df\u0518\u0513\u051d\u0509\u04e5\u0515\u04f0",
                                (byte) 81, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringRegistry.decode("\u04ea\u04eb\u0518\u050e\u04fd\u050e\u0504\u0505\u0502\u04dc\u050a\u04ff\u0519\u0529\u052f\u0509\u051c\u04ff\u0534\u0502\u051d\u0534\u04fb\u04fc",
                                (byte) 81, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringCatalog.decipher("\u053e\u057b\u0575\u0583\u055e\u0556\u0589\u0547\u057e\u0548\u057e\u0563\u054a\u0582\u058a\u0586\u058c\u0598\u0551\u0590\u0551\u0563\u0560\u0561",
                                (byte) 81, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so class initialization fails with it.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to E is erased, so the throwable passes through unwrapped even when checked; the
     * return type lets callers write throw rethrow(...).
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable err) throws E {
        throw (E) err;
    }

    /**
     * Cell 0 caches this site, bootstrapped on first use through c with type (int, long) to
     * String. A LinkageError is cached as well, so later calls rethrow it instead of relinking.
     */
    private static String decodeViaFirstSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) String shape, which decodeType supplies
            // and site verifies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes on whatever the target threw, including checked exceptions from a, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c; failure turns reflective errors into LinkageErrors before
     * they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EntryListPacket.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as the first site but uses cell 2 and its own name, so it gets a separate call site.
     */
    private static String decodeViaSecondSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, caching either the result or the linkage error.
    private static final class Linkage {
        /**
         * Cell 0 holds the first site, cell 1 the bootstrap handle and cell 2 the second site;
         * null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result, so a racing thread gets back that
         * result rather than its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals arguments[2]. Errors pass through as they are, and anything else is wrapped in
         * BootstrapMethodError.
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
         * Requires at least two bootstrap parameters with Lookup first, then passes the bootstrap
         * result through identity on the class in arguments[2], which casts it to that class.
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
         * Returns the cause if it is already a LinkageError; otherwise picks an error by exception
         * kind, defaulting to IncompatibleClassChangeError.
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
            // The cause is the original's cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
