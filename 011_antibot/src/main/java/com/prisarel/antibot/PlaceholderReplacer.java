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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

public final class PlaceholderReplacer {

    private static final Pattern placeholderPattern;
    private static final String serverPackage;
    private static final String normalizedPackage;
    private static final String shortPackage;
    private static final String cleanedPackage;
    private static final String[] encodedStrings;
    private static final String[] decryptedCache;
    private static long seedValue;

    static {
        decryptedCache = new String[16];
        encodedStrings = new String[16];
        initEncodedStrings();
        placeholderPattern = Pattern.compile(decodeSite0(7, Long.reverse(2667567986271609800L)));
        // Get the server package name
        String bukkitPackage = Bukkit.getServer().getClass().getPackage().getName();
        serverPackage = bukkitPackage;
        normalizedPackage = serverPackage.replace(decodeSite1(8, Long.reverse(2667567986271609800L)),
                decodeSite2(9, Long.reverse(2667567986271609800L)));
        shortPackage = serverPackage.replace(decodeSite3(10, Long.reverse(2667567986271609800L)),
                decodeSite4(11, Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L)));
        cleanedPackage = serverPackage.replace(
                decodeSite7(12, Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L)),
                decodeSite8(13, Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L)))
                .replace(decodeSite5(14, Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L)),
                        decodeSite6(15, Long.reverse(2667567986271609800L)));
    }

    @Generated
    private PlaceholderReplacer() {}

    public static String replacePlaceholders(String text) {
        StringBuffer buffer = new StringBuffer();
        Matcher m = placeholderPattern.matcher(text);
        while (m.find()) {
            String name = m.group(1);
            decodeSite9(0, Long.reverse(2667567986271609800L));
            int k = -1;
            switch (name.hashCode()) {
                case 3519:
                    if (name.equals(decodeSite10(2,
                            Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L)))) {
                        k = 1;
                    }
                    break;
                case 109204:
                    if (name.equals(decodeSite11(1, Long.reverse(2667567986271609800L)))) {
                        k = 0;
                    }
                    break;
                case 109808:
                    if (name.equals(decodeSite12(3,
                            Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L)))) {
                        k = 2;
                    }
                    break;
                case 351608024:
                    if (name.equals(decodeSite13(4, Long.reverse(2667567986271609800L)))) {
                        k = 3;
                    }
                    break;
                default:
            }
            String value;
            switch (k) {
                case 0:
                    value = normalizedPackage;
                    break;
                case 1:
                    value = shortPackage;
                    break;
                case 2:
                    value = serverPackage;
                    break;
                case 3:
                    value = cleanedPackage;
                    break;
                default:
                    throw new IllegalArgumentException(
                            decodeSite14(5, Long.reverse(-7132264802886589496L) ^ Long.reverse(-5188146770730811392L))
                                    + name);
            }
            int endPos = m.end();
            if (!value.isEmpty() && endPos < text.length()) {
                char nextChar = text.charAt(endPos);
                if (nextChar != '.') {
                    value += decodeSite15(6, Long.reverse(2667567986271609800L));
                }
            }
            m.appendReplacement(buffer, Matcher.quoteReplacement(value));
        }
        m.appendTail(buffer);
        return buffer.toString();
    }

    // Decrypts and caches one entry of the string table; the bootstrap method binds it by its name
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        seed ^= 0x1D ^ 0x65F37D90B9025D2L;
        if (decryptedCache[index] == null) { // Check cache first
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {
                }, java.nio.charset.StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[] {
                        }, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderD2.recover("",
                                (byte) 53, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static String decodeSite0(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle getHandle_0() {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(1,
                        MethodHandles.lookup().findStatic(PlaceholderReplacer.class, "", getMethodType_0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.translateLookupError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.resolve();
    }

    private static MethodType getMethodType_0() {
        Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType getDecodeMethodType() {
        Class[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite2(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite3(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite4(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(5,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite5(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(6,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite6(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(7,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite7(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(8,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite8(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(9,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite9(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(10,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite10(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(11,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite11(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(12,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite12(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(13,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite13(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(14,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite14(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(15,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite15(int edgeValue, long key) {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(16,
                        CallSiteLinkage.invoke(getHandle_0(), MethodHandles.lookup(), "", getDecodeMethodType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(edgeValue, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static void initEncodedStrings() {
        try {
            seedValue = 1424887753620365497L;
            long key = seedValue ^ 0x65F37D90B9025D2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {
            }, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[] { }, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoderAmber.fetch("", (byte) 35, 67);
                        encodedStrings[1] = StringDecoderAzure.lookup("", (byte) 35, 65);
                        encodedStrings[2] = StringDecoderCoral.lookup("", (byte) 35, 65);
                        encodedStrings[3] = StringDecoderCrimson.resolve("", (byte) 35, 66);
                        encodedStrings[4] = StringDecoderIvory.lookup("", (byte) 35, 65);
                        encodedStrings[5] = StringDecoderCoral.fetch("", (byte) 35, 67);
                        encodedStrings[6] = StringDecoderJade.extract("", (byte) 35, 70);
                        encodedStrings[7] = StringDecoderOlive.read("", (byte) 35, 68);
                        encodedStrings[8] = StringDecoderCrimson.resolve("", (byte) 35, 66);
                        encodedStrings[9] = StringDecoderAzure.fetch("", (byte) 35, 67);
                        encodedStrings[10] = StringDecoderOnyx.read("", (byte) 35, 68);
                        encodedStrings[11] = StringDecoderPearl.fetch("", (byte) 35, 67);
                        encodedStrings[12] = StringDecoderOlive.recover("", (byte) 35, 69);
                        encodedStrings[13] = StringDecoderC2.resolve("", (byte) 35, 66);
                        encodedStrings[14] = StringDecoderRuby.extract("", (byte) 35, 70);
                        encodedStrings[15] = StringDecoderSable.read("", (byte) 35, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder14.lookup("", (byte) 35, 65);
                        encodedStrings[1] = StringDecoderAmber.lookup("", (byte) 35, 65);
                        encodedStrings[2] = StringDecoderOnyx.read("", (byte) 35, 68);
                        encodedStrings[3] = StringDecoderSlate.read("", (byte) 35, 68);
                        encodedStrings[4] = StringDecoderOnyx.lookup("", (byte) 35, 65);
                        encodedStrings[5] = StringDecoderD2.recover("", (byte) 35, 69);
                        encodedStrings[6] = StringDecoderPearl.read("", (byte) 35, 68);
                        encodedStrings[7] = StringDecoderTeal.resolve("", (byte) 35, 66);
                        encodedStrings[8] = StringDecoderTeal.read("", (byte) 35, 68);
                        encodedStrings[9] = StringDecoderG.fetch("", (byte) 35, 67);
                        encodedStrings[10] = StringDecoderTopaz.read("", (byte) 35, 68);
                        encodedStrings[11] = StringDecoderUmber.fetch("", (byte) 35, 67);
                        encodedStrings[12] = StringDecoderG.recover("", (byte) 35, 69);
                        encodedStrings[13] = StringDecoderC2.recover("", (byte) 35, 69);
                        encodedStrings[14] = StringDecoderViolet.resolve("", (byte) 35, 66);
                        encodedStrings[15] = StringDecoderPearl.resolve("", (byte) 35, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderTopaz.read("", (byte) 35, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderIndigo.extract("", (byte) 35, 70);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(PlaceholderReplacer.class, new String(new byte[] {
                    97
            }, java.nio.charset.StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderG.lookup("",
                                    (byte) 17, 65),
                            PlaceholderReplacer.class.getClassLoader()))
                    .asType(callSiteType);
            return new MutableCallSite(methodHandle);
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC2.resolve("",
                    (byte) 17, 66) + name
                    + StringDecoder14.fetch("",
                            (byte) 17, 67)
                    + callSiteType.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> sites = new AtomicReferenceArray<CallSiteLinkage>(
                17);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int slot, Object value, LinkageError error) {
            sites.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return sites.get(slot);
        }

        Object resolve() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object invoke(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object invokeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                Object result = MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError translateLookupError(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
