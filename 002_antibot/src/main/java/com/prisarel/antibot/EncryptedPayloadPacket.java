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

/**
 * Play-state packet that writes a name string followed by the raw payload bytes, and can swap the
 * name for another stored string.
 */
public class EncryptedPayloadPacket implements Packet {

    private static long tagKeyA;
    private static int tagOffset;
    private static String[] encodedStrings;
    private static int encodedCount;
    private static long tagKeyB;
    private static long tagKeyC;
    private static long cipherKey;
    private final String name;
    /**
     * Rotating zero by any distance gives zero, so this is always 0.
     */
    private static int tagIndex = (0 >>> 10 | 0 << ~10 + 1) & ~0;
    private static int cacheSize;
    private final byte[] payload;
    private static String[] decodedStrings;
    private static long tagKeyD;

    static {
        // A equals C and B equals D, so both lookups in encode receive the same key.
        tagKeyA = Long.reverse(2853382730811632876L);
        tagKeyB = Long.reverse(-2882303761517117440L);
        // Java masks int shift distances to five bits: 108 gives 12 and -108 gives 20. So 4096 >>>
        // 12 is 1, 4096 << 20 overflows to 0, and the result is 1.
        tagOffset = (4096 >>> 108 | 4096 << ~108 + 1) & ~0;
        tagKeyC = Long.reverse(2853382730811632876L);
        tagKeyD = Long.reverse(-2882303761517117440L);
        // Same rotation by 12: 8192 >>> 12 is 2 and 8192 << 20 overflows to 0, so this is 2.
        cacheSize = (8192 >>> 44 | 8192 << ~44 + 1) & ~0;
        // 47 masks to 15 and -47 to 17. So 65536 >>> 15 is 2, 65536 << 17 overflows to 0, and both
        // arrays have length 2.
        encodedCount = 65536 >>> 47 | 65536 << -47;
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Runs after both arrays are allocated because it writes into encodedStrings.
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = 3978721860144765412L;
            // The same constant is XORed in again by a(), so both derivations must change
            // together.
            long key = cipherKey ^ 0xb402541ec47ae525L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (61 + 7), (byte) (30 + 39),
                    (byte) (42 + 41), (byte) (11 + 36), (byte) (17 + 50), (byte) (64 + 2), (byte) (56 + 11),
                    (byte) (18 + 29), (byte) (29 + 51), (byte) (69 + 6), (byte) (12 + 55), (byte) (71 + 12),
                    (byte) (3 + 50), (byte) (65 + 15), 97, (byte) (10 + 90), (byte) (70 + 30), (byte) (60 + 45),
                    (byte) (96 + 14), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14), 69, 83},
                    StandardCharsets.UTF_8));
            // Split the 64-bit key into eight bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int step = 0; step < i; step++) {
                switch (step) {
                    case 0:
                        // Slots written here must stay below encodedCount (2), or the store throws
                        // ArrayIndexOutOfBoundsException.
                        encodedStrings[0] = StringDecoderD.decode("\u01c6\u01d6\u01c2\u01ed\u01c9\u01de\u01ed\u01db\u01db\u01e0\u01ae\u01ec\u01f7\u01d8\u01c0\u01e4\u01b8\u01d1\u01da\u01fa\u01ee\u01ed\u01c4\u01c5",
                                (byte) 121, 66);
                        encodedStrings[1] = StringDecoderC.decode("\u01ca\u01d9\u01b7\u01e9\u01c5\u01a5\u01ee\u01c8\u01c0\u01eb\u01ef\u01f6\u01c0\u01d3\u01e1\u01ef\u01d3\u01c5\u01d6\u01b3\u01f3\u01c7\u01c4\u01c5",
                                (byte) 121, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decode("\u01c6\u01d6\u01c2\u01ed\u01c9\u01de\u01ed\u01db\u01db\u01e0\u01ad\u01f0\u01b0\u01c0\u01d3\u01ed\u01d4\u01d4\u01da\u01f7\u01cb\u01d7\u01c4\u01c5",
                                (byte) 121, 65);
                        encodedStrings[1] = StringDecoderC2.decode("\u0579\u0588\u0566\u0598\u0574\u0554\u059d\u0577\u056f\u059a\u059d\u055c\u05a5\u05a7\u056f\u0586\u0569\u0580\u0562\u0579\u05a9\u058c\u05a9\u0589\u056e\u05ac\u056c\u05a0\u0591\u0575\u0587\u0575",
                                (byte) 121, 68);
                        break;
                    case 2:
                        encodedStrings[0] = BlockDecryptor.decrypt("\u05a4\u0566\u05a9\u05a7\u057c\u05a5\u059e\u056e\u05ac\u058a\u05ad\u05af\u05b4\u05bc\u056e\u05bd\u05b5\u059f\u057d\u059c\u05ab\u05ad\u05b9\u05c1\u058f\u0597\u0597\u0592\u05a9\u05a0\u05aa\u0585",
                                (byte) 121, 70);
                        break;
                    case 4:
                        encodedStrings[0] = BlockDecryptor.decode("\u0556\u057a\u0594\u0595\u058c\u0559\u0572\u055a\u0590\u058d\u0571\u0573\u058f\u059f\u057e\u05a8\u0564\u0593\u059a\u0565\u05a1\u059d\u057c\u059e\u057c\u056c\u056c\u058f\u05ab\u058c\u05a0\u05b7",
                                (byte) 121, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Checked crypto exceptions leave the static initializer unchanged, which fails class
            // initialization.
            throw rethrow(t);
        }
    }

    @Override
    public ConnectionState getKind() {
        return ConnectionState.PLAY;
    }

    public EncryptedPayloadPacket(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }

    // Bootstrap that binds a call site to the string decryption method
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType expectedMethodType) {
        try {
            // asType adapts the found method to the type requested at the call site; a mismatch
            // throws and is reported with the method name and type.
            return new MutableCallSite(lookup.findStatic(EncryptedPayloadPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decode("\u0537\u0559\u055b\u053b\u055f\u057e\u0576\u058c\u0578\u0547\u0585\u057b\u0589\u0583\u054c\u0571\u0593\u0592\u058a\u0590\u058a\u055f",
                    (byte) 83, 69), EncryptedPayloadPacket.class.getClassLoader()))
                    .asType(expectedMethodType));
        } catch (Exception e) {
            throw new RuntimeException(Base64TextDecoder.decode("\u0188\u0195\u0194\u0157\u0197\u0193\u018e\u0197\u01a2\u0191\u015e\u0191\u019f\u01a6\u019c\u0196\u01a4\u01aa\u0166\u04fb\u0502\u04f6\u04ec\u04d0\u0505\u0500\u04d3\u04e0\u04e1\u04e2\u04f5\u04e4\u0503\u0504\u0181",
                    (byte) 83, 65) + methodName + StringDecoderD3.decode("\u0549", (byte) 83, 69)
                    + expectedMethodType.toString(), e);
        }
    }

    // Lazily decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR is its own inverse, so callers must pass a key built from the same two constants.
        long derivedKey = key ^ 0x1bL ^ 0xb402541ec47ae525L;
        // There is no lock: racing threads may each decrypt and store the same text, which is
        // harmless.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (68 + 1), (byte) (62 + 21),
                        (byte) (31 + 16), (byte) (33 + 34), (byte) (52 + 14), (byte) (20 + 47), (byte) (17 + 30),
                        (byte) (47 + 33), (byte) (37 + 38), (byte) (60 + 7), (byte) (40 + 43), (byte) (18 + 35),
                        (byte) (66 + 14), (byte) (7 + 90), (byte) (41 + 59), (byte) (37 + 63), 105, (byte) (60 + 50),
                        (byte) (77 + 26)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (3 + 66), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07ca\u07d1\u07c5\u07bb\u079f\u07d4\u07cf\u07a2\u07af\u07b0\u07b1\u07c4\u07b3\u07d2\u07d3",
                        (byte) 21, 68));
            }
            // Same most-significant-first split as the initializer; keys must match byte for byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // index must be 0 or 1, and that slot must already be filled by the initializer.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void encode(ByteBuf buf, PacketContext bufferType) {
        // The name is replaced only when the context reaches the threshold and the name equals the
        // first stored string. Otherwise it is written unchanged.
        BufferCodec.writeString(buf,
                bufferType.isAtLeast(PacketContext.RENAME_THRESHOLD)
                && decryptSiteA(tagIndex, tagKeyA ^ tagKeyB).equals(name) ? decryptSiteB(tagOffset, tagKeyC ^ tagKeyD) : name);
        buf.writeBytes(payload);
    }

    /**
     * The unchecked cast lets checked throwables escape undeclared. The return type lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSiteA(int index, long key) {
        // Cell 0 holds this call site, cell 1 the bootstrap handle and cell 2 the second site. A
        // cached failure is rethrown on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String. The String cast and
            // argument types form that signature, so altering them throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EncryptedPayloadPacket.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the LinkageError the JVM would raise during
                // linking.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteB(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

    // Caches linked call sites and handles, or the error raised while linking them
    private static final class Linkage {
        /**
         * One slot per cached site or handle; a null slot means it is not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins, and later callers get it even if their own attempt
            // succeeded or failed differently.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link keeps failing with the same error instead of retrying.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must match the requested type exactly, as the JVM requires for
                // invokedynamic.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused directly. Otherwise the most specific subtype wins,
            // because later checks overwrite earlier ones.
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
            // Keeps the underlying cause when present, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
