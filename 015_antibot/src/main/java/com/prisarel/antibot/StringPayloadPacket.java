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

import lombok.Generated;

public class StringPayloadPacket implements PacketCodec {

    private final String text;
    private final byte[] payload;

    private static long matchKey = Long.reverse(3551761712173834893L);
    private static int replacementIndex = (67108864 >>> 90 | 67108864 << -90) & ~0;
    private static long keyBits;

    private static String[] decodedStringCache;
    private static String[] encodedStrings;
    private static int plainCacheSize = (16777216 >>> 55 | 16777216 << ~55 + 1) & ~0;
    private static int encodedCacheSize = (8388608 >>> 182 | 8388608 << ~182 + 1) & ~0;

    private static int seedIndex = 0 >>> 4 | 0 << 28;
    private static long replacementKey = Long.reverse(5569374345235817101L);
    private static long replacementMask = Long.reverse(8935141660703064064L);

    @Override
    public void write(ByteBuf buf, PacketContext2 context) {
        String linkedText = context.matches(PacketContext2.REFERENCE) && linkedMatchText(seedIndex, matchKey).equals(this.text)
            ? linkedReplacementText(replacementIndex, replacementKey ^ replacementMask)
            : this.text;
        BufferCodec.writeString(buf, linkedText);
        buf.writeBytes(this.payload);
    }

    static {
        decodedStringCache = new String[plainCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
    }

    // Fills the encoded string table; entries are decrypted lazily by a(int, long).
    private static void initStrings() {
        try {
            keyBits = -5672794790204910926L;
            long key = keyBits ^ 0x3b1f030f15cfe001L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (38 + 31), 83,
                    (byte) (28 + 19), (byte) (28 + 39), (byte) (39 + 27), (byte) (57 + 10), (byte) (35 + 12),
                    (byte) (22 + 58), (byte) (50 + 25), (byte) (10 + 57), (byte) (68 + 15), 53, (byte) (27 + 53),
                    (byte) (20 + 77), (byte) (94 + 6), (byte) (31 + 69), (byte) (85 + 20), (byte) (75 + 35),
                    (byte) (87 + 16)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (38 + 30), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoder.decode("\u0554\u056d\u0574\u0551\u0538\u0578\u0576\u057d\u0557\u055f\u0546\u0552\u055c\u0552\u056c\u0544\u0586\u0585\u0561\u054a\u0569\u055a\u0557\u0558",
                                (byte) 72, 70);
                        encodedStrings[1] = StringCipher.decode("\u057e\u0555\u0569\u054c\u056c\u057a\u0577\u053f\u0582\u0544\u0539\u0548\u057f\u055f\u0543\u0580\u056e\u0577\u054f\u056d\u0591\u0580\u0557\u0558",
                                (byte) 72, 70);
                        break;
                    case 1:
                        encodedStrings[0] = TextDecoder.decode("\u015f\u0178\u017f\u015c\u0143\u0183\u0181\u0188\u0162\u016a\u0148\u0153\u0183\u0160\u018e\u0189\u0166\u014f\u0191\u0177\u016a\u018b\u0162\u0163",
                                (byte) 72, 65);
                        encodedStrings[1] = TextCipher.decode("\u0507\u04de\u04f2\u04d5\u04f5\u0503\u0500\u04c8\u050b\u04cd\u04d0\u050d\u0508\u050c\u0515\u04e7\u0510\u04ec\u0519\u0517\u0502\u0517\u04e4\u0506\u04ea\u04f5\u04fa\u04ee\u051f\u04d9\u0514\u04ef",
                                (byte) 72, 68);
                        break;
                    case 2:
                        encodedStrings[0] = TextDecoder.unmask("\u04dc\u04be\u04f9\u04d9\u04ff\u0507\u04e7\u04fd\u04e5\u04dc\u04c6\u04f1\u04d0\u04ea\u04fc\u04ff\u04e3\u04e2\u04d3\u0508\u050b\u04e3\u04e0\u04e1",
                                (byte) 72, 67);
                        break;
                    case 4:
                        encodedStrings[0] = CharDecoder.decode("\u0167\u0157\u0153\u015e\u015e\u0143\u018e\u016e\u015a\u016d\u0171\u0160\u018f\u016b\u0194\u0155\u016d\u018e\u0190\u016d\u0158\u0175\u018a\u0169\u0152\u0197\u01a1\u017b\u0174\u01a3\u0197\u017e",
                                (byte) 72, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the linked call sites; every site is bound to the static method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringPayloadPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharCipher.decode("\u0419\u043b\u043d\u041d\u0441\u0460\u0458\u046e\u045a\u0429\u0467\u045d\u046b\u0465\u042e\u0453\u0475\u0474\u046c\u0472\u046c\u0441",
                    (byte) 20, 67), StringPayloadPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringUnmasker.decode("\u0454\u0461\u0460\u0423\u0463\u045f\u045a\u0463\u046e\u045d\u042a\u045d\u046b\u0472\u0468\u0462\u0470\u0476\u0432\u07ba\u07b7\u07c0\u07cf\u07bb\u07ba\u07d3\u07c2\u07c6\u07ad\u07ae\u0449",
                    (byte) 20, 67) + name + TextUnmasker.decode("\u00e1", (byte) 20, 65)
                    + type.toString(), e);
        }
    }

    @Override
    public PacketType2 getMode() {
        return PacketType2.STRING_PAYLOAD;
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x3eL ^ 0x3b1f030f15cfe001L;
        if (decodedStringCache[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (5 + 63), (byte) (41 + 28), (byte) (66 + 17),
                        (byte) (27 + 20), (byte) (31 + 36), 66, (byte) (11 + 56), (byte) (13 + 34), (byte) (61 + 19),
                        (byte) (4 + 71), (byte) (31 + 36), (byte) (27 + 56), 53, (byte) (6 + 74), (byte) (79 + 18),
                        (byte) (46 + 54), (byte) (89 + 11), (byte) (71 + 34), (byte) (49 + 61), (byte) (30 + 73)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (59 + 10), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(KeyedDecoder.decode("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u085c\u0859\u0862\u0871\u085d\u085c\u0875\u0864\u0868\u084f\u0850",
                        (byte) 74, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStringCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedMatchText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringPayloadPacket.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedReplacementText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @Generated
    public StringPayloadPacket(String text, byte[] payload) {
        this.text = text;
        this.payload = payload;
    }

    // Caches each lazily linked call site, or the error raised while linking it.
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
