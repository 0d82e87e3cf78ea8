package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BotResourceVerifier {

    @Getter private String result;
    @Getter private boolean verified;

    private final String resourcePrefix;
    private final String hostLabel;
    private final String pathLabel;
    private final String userLabel;
    private final String keyLabel;
    private final String tokenLabel;
    private final String suffixLabel;

    private static long decodeSeed;

    private static String[] decodedCache;

    private static String[] encodedTable;

    static {
        decodedCache = new String[19];
        encodedTable = new String[19];
        initTables();
    }

    public void verify(String secret, MemClassLoader resolver) {
        String resourcePath = resolveResource(secret, resolver.getParentLoader());
        if (resourcePath != null) {
            Logger.log(linkedDecode0(0, Long.reverse(5168979963253288228L)), new Object[0]);
            Logger.log(linkedDecode1(1, Long.reverse(5168979963253288228L)), new Object[0]);
            Logger.log(linkedDecode2(2, Long.reverse(5168979963253288228L)) + secret
                    + linkedDecode3(3, Long.reverse(-8233732527801307868L) ^ Long.reverse(-3891110078048108544L))
                    + resourcePath
                    + linkedDecode4(4, Long.reverse(-8233732527801307868L) ^ Long.reverse(-3891110078048108544L)),
                    new Object[0]);
            Logger.log(linkedDecode5(5, Long.reverse(5168979963253288228L)), new Object[0]);
            Logger.log(linkedDecode6(6, Long.reverse(5168979963253288228L)), new Object[0]);

            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            verified = true;
            result = resourcePath;
        }
    }

    private String resolveResource(String secret, ClassLoader classLoader) {
        String[] info = {
                linkedDecode7(7, Long.reverse(5168979963253288228L)),
                hostLabel,
                linkedDecode8(8, Long.reverse(5168979963253288228L)),
                pathLabel,
                linkedDecode9(9, Long.reverse(5168979963253288228L)),
                userLabel,
                linkedDecode10(10, Long.reverse(-8233732527801307868L) ^ Long.reverse(-3891110078048108544L)),
                keyLabel,
                String.format(linkedDecode11(11, Long.reverse(5168979963253288228L)), secret),
                tokenLabel,
                String.format(linkedDecode12(12, Long.reverse(-8233732527801307868L)
                        ^ Long.reverse(-3891110078048108544L)), secret),
                suffixLabel
        };

        return findTamperedPath(classLoader, info);
    }

    // The name is fixed: the bootstrap method looks this decoder up as "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = seed ^ 0x53L ^ 0xCDA252E1E9CD07C2L;
        if (decodedCache[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsB.thirdPart("", (byte)54, 67));
            }
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuffer[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBuffer);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivParamSpec = new IvParameterSpec(new byte[8]);
            desCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);
            decodedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private String findTamperedPath(ClassLoader classLoader, String... info) {
        try {
            if (info.length % 2 != 0) {
                throw new IllegalArgumentException(linkedDecode13(13, Long.reverse(-8233732527801307868L)
                        ^ Long.reverse(-3891110078048108544L)));
            } else for (int i = 0; i < info.length; i += 2) {
                String name = info[i];
                String path = (resourcePrefix + linkedDecode14(14, Long.reverse(-8233732527801307868L)
                        ^ Long.reverse(-3891110078048108544L)) + name)
                        .replace((char) 46, (char) 47) + linkedDecode15(15, Long.reverse(5168979963253288228L));
                String expectedHash = info[i + 1];
                try (InputStream is = classLoader.getResourceAsStream(path)) {
                    if (is == null) {
                        return linkedDecode16(16, Long.reverse(-8233732527801307868L) ^ Long.reverse(-3891110078048108544L))
                                + name
                                + linkedDecode17(17, Long.reverse(-8233732527801307868L) ^ Long.reverse(-3891110078048108544L));
                    } else {
                        if (!HashVerifier.instance.matches(is, expectedHash)) {
                            return linkedDecode18(18, Long.reverse(5168979963253288228L)) + (i / 2);
                        }
                    }
                }
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Bootstrap for the decoder call sites; it links them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return
                    new MutableCallSite(lookup.findStatic(BotResourceVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(AddressFilter.sixthPart("", (byte)28, 70), BotResourceVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MethodDescriptorDecoder.sixthPart("", (byte)28, 70) + name + StringDecoder7.fourthPart("", (byte)28, 68) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(20);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static void initTables() {
        try {
            decodeSeed = 2645665802894171569L;
            long mixedKey = decodeSeed ^ 0xCDA252E1E9CD07C2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (mixedKey >>> 56);
            for (int b = 1; b < 8; ++b) {
                keyData[b] = (byte) (mixedKey << (b * 8) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyData));
            IvParameterSpec ivParamSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);
            int chunkCount = 1;
            int cursor = 0;
            while (cursor < chunkCount) {
                switch (cursor) {
                    case 0:
                        encodedTable[0] = EncodedStringDecoder2.fifthPart("", (byte)42, 69);
                        encodedTable[1] = MessageSender.sixthPart("", (byte)42, 70);
                        encodedTable[2] = StringDecoderB.fifthPart("", (byte)42, 69);
                        encodedTable[3] = AddressFilter.thirdPart("", (byte)42, 67);
                        encodedTable[4] = ConnectionLimiter.secondPart("", (byte)42, 66);
                        encodedTable[5] = EncodedStringDecoder.thirdPart("", (byte)42, 67);
                        encodedTable[6] = ChannelStringsE.fifthPart("", (byte)42, 69);
                        encodedTable[7] = ChannelStringsH.sixthPart("", (byte)42, 70);
                        encodedTable[8] = ConnectionLimiter.firstPart("", (byte)42, 65);
                        encodedTable[9] = ConnectionLimiter.fourthPart("", (byte)42, 68);
                        encodedTable[10] = ChannelStringsA.fourthPart("", (byte)42, 68);
                        encodedTable[11] = MessageSender.sixthPart("", (byte)42, 70);
                        encodedTable[12] = ChannelStringsA.secondPart("", (byte)42, 66);
                        encodedTable[13] = ConnectionLimiter.firstPart("", (byte)42, 65);
                        encodedTable[14] = EncodedStringDecoder2.secondPart("", (byte)42, 66);
                        encodedTable[15] = CipherTextDecoder.fourthPart("", (byte)42, 68);
                        encodedTable[16] = StringDecoderB.fourthPart("", (byte)42, 68);
                        encodedTable[17] = StringDecoder7.sixthPart("", (byte)42, 70);
                        encodedTable[18] = MethodDescriptorDecoder.fourthPart("", (byte)42, 68);
                        break;
                    case 1:
                        encodedTable[0] = StringDecoder8.sixthPart("", (byte)42, 70);
                        encodedTable[1] = ErrorMessageDecoder.thirdPart("", (byte)42, 67);
                        encodedTable[2] = ChannelStringsA.firstPart("", (byte)42, 65);
                        encodedTable[3] = StringDecoder8.thirdPart("", (byte)42, 67);
                        encodedTable[4] = ChannelStringsD.thirdPart("", (byte)42, 67);
                        encodedTable[5] = ChannelStringsC.fourthPart("", (byte)42, 68);
                        encodedTable[6] = StringDecoderC.secondPart("", (byte)42, 66);
                        encodedTable[7] = ChannelStringsG.sixthPart("", (byte)42, 70);
                        encodedTable[8] = KeyedTextDecoder.thirdPart("", (byte)42, 67);
                        encodedTable[9] = StringDecoderA.fifthPart("", (byte)42, 69);
                        encodedTable[10] = ErrorMessageDecoder.fifthPart("", (byte)42, 69);
                        encodedTable[11] = StringDecoder8.firstPart("", (byte)42, 65);
                        encodedTable[12] = StringDecoderD.thirdPart("", (byte)42, 67);
                        encodedTable[13] = EncodedStringDecoder2.fourthPart("", (byte)42, 68);
                        encodedTable[14] = MessageSender.fourthPart("", (byte)42, 68);
                        encodedTable[15] = StringDecoderE.fifthPart("", (byte)42, 69);
                        encodedTable[16] = StringDecoderB.secondPart("", (byte)42, 66);
                        encodedTable[17] = StringDecoderD.thirdPart("", (byte)42, 67);
                        encodedTable[18] = ChallengeStore.firstPart("", (byte)42, 65);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoder8.firstPart("", (byte)42, 65);
                        break;
                    case 4:
                        encodedTable[0] = ChallengeStore.firstPart("", (byte)42, 65);
                        break;
                    default:
                        break;
                }
                ++cursor;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static String linkedDecode0(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BotResourceVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(cause));
            } catch (LinkageError cause) {
                linked = CallSiteLinker.keep(1, null, cause);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = { int.class, long.class, };
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkedDecode1(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode2(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode3(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode4(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode5(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode6(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode7(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode8(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode9(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode10(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode11(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode12(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode13(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode14(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode15(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode16(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode17(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedDecode18(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
