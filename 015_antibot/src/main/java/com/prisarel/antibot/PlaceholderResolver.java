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

public final class PlaceholderResolver {

    // Keys passed along with a string index when resolving an encrypted string.
    private static final long DIRECT_KEY = Long.reverse(-6134278251574842170L);
    private static final long SPLIT_KEY = Long.reverse(-2243168173526733626L) ^ Long.reverse(5332261958806667264L);

    private static final Pattern PLACEHOLDER;

    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static long cipherSeed;

    // Resolved by name ("a") from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x52L ^ 0xbcc8ec97522c41b7L;
        if (decodedStrings[idx] == null) {
            String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(transformation);
                factory = SecretKeyFactory.getInstance(algorithm);
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder17.decodeE("", (byte) 35, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(derivedKey << (i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey key2 = factory.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key2, iv);
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[idx]);
            byte[] decrypted = cipher.doFinal(decoded);
            decodedStrings[idx] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    private static void initEncodedStrings() {
        try {
            cipherSeed = 7148442594766584583L;
            long derivedKey = cipherSeed ^ 0xbcc8ec97522c41b7L;
            String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(derivedKey << (i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0 -> {
                        encodedStrings[0] = CipherErrorStrings.decodeC("", (byte)6, 67);
                        encodedStrings[1] = ChunkStringHelper.decodeC("", (byte)6, 67);
                        encodedStrings[2] = DigestStringHelper.decodeE("", (byte)6, 69);
                        encodedStrings[3] = StringDecoder10.decodeF("", (byte)6, 70);
                        encodedStrings[4] = CipherStringHelper.decodeD("", (byte)6, 68);
                        encodedStrings[5] = KeyStrings.decodeB("", (byte)6, 66);
                        encodedStrings[6] = StringDecoder1.decodeA("", (byte)6, 65);
                        encodedStrings[7] = ErrorMessages.decodeD("", (byte)6, 68);
                        encodedStrings[8] = StringDecryptorB.decodeB("", (byte)6, 66);
                        encodedStrings[9] = DescriptorDecoder.decodeA("", (byte)6, 65);
                        encodedStrings[10] = StringDecoder13.decodeA("", (byte)6, 65);
                        encodedStrings[11] = ExceptionMessages.decodeC("", (byte)6, 67);
                        encodedStrings[12] = ArrayStringHelper.decodeD("", (byte)6, 68);
                        encodedStrings[13] = StringDecoder14.decodeE("", (byte)6, 69);
                        encodedStrings[14] = CipherErrorStrings.decodeC("", (byte)6, 67);
                        encodedStrings[15] = StringDecoder23.decodeA("", (byte)6, 65);
                    }
                    case 1 -> {
                        encodedStrings[0] = CipherErrorStrings.decodeA("", (byte)6, 65);
                        encodedStrings[1] = ErrorMessages.decodeE("", (byte)6, 69);
                        encodedStrings[2] = StringDecoder13.decodeE("", (byte)6, 69);
                        encodedStrings[3] = DescriptorDecoder.decodeC("", (byte)6, 67);
                        encodedStrings[4] = DecryptionErrors.decodeD("", (byte)6, 68);
                        encodedStrings[5] = StringDecoder13.decodeC("", (byte)6, 67);
                        encodedStrings[6] = StringDecoder23.decodeB("", (byte)6, 66);
                        encodedStrings[7] = ArrayStringHelper.decodeC("", (byte)6, 67);
                        encodedStrings[8] = KeyStrings.decodeD("", (byte)6, 68);
                        encodedStrings[9] = ChunkStringHelper.decodeE("", (byte)6, 69);
                        encodedStrings[10] = StringDecoder4.decodeB("", (byte)6, 66);
                        encodedStrings[11] = ArrayStringHelper.decodeF("", (byte)6, 70);
                        encodedStrings[12] = ErrorMessages.decodeC("", (byte)6, 67);
                        encodedStrings[13] = StringDecoder11.decodeC("", (byte)6, 67);
                        encodedStrings[14] = StringDecoder14.decodeF("", (byte)6, 70);
                        encodedStrings[15] = StringCrypt.decodeE("", (byte)6, 69);
                    }
                    case 2 -> encodedStrings[0] = DescriptorDecoder.decodeB("", (byte)6, 66);
                    case 4 -> encodedStrings[0] = StringCrypt.decodeE("", (byte)6, 69);
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PlaceholderResolver.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeC("", (byte)4, 67),
                            PlaceholderResolver.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.decodeD("", (byte)4, 68) + name
                    + StringDecoder13.decodeC("", (byte)4, 67) + type.toString(), e);
        }
    }

    private static final String serverPackage;
    private static final String packagePath;
    private static final String packageUnderscore;
    private static final String packageFlat;

    static {
        decodedStrings = new String[16];
        encodedStrings = new String[16];
        initEncodedStrings();
        PLACEHOLDER = Pattern.compile(linkedString0(7, SPLIT_KEY));
        serverPackage = Bukkit.getServer().getClass().getPackage().getName();
        packagePath = serverPackage.replace(linkedString1(8, SPLIT_KEY), linkedString2(9, SPLIT_KEY));
        packageUnderscore = serverPackage.replace(linkedString3(10, SPLIT_KEY), linkedString4(11, DIRECT_KEY));
        packageFlat = serverPackage.replace(linkedString7(12, SPLIT_KEY), linkedString8(13, DIRECT_KEY))
                .replace(linkedString5(14, SPLIT_KEY), linkedString6(15, DIRECT_KEY));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(PlaceholderResolver.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException re) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(re));
            }
            catch (LinkageError le) {
                linked = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType siteType() {
        return MethodType.methodType(
                        String.class,
                        new Class<?>[] { int.class, long.class });
    }

    private static String linkedString1(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString2(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString3(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString4(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString5(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString6(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString7(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString8(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString9(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString10(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString11(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString12(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString13(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString14(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString15(int id, long mix) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mix);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteCache keep(int id, Object v, LinkageError e) {
            cells.compareAndSet(id, null, new CallSiteCache(v, e));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException re) {
            Throwable cause = re.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError)cause;
            }
            LinkageError le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                le = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(re.getMessage());
            }
            le.initCause(cause == null ? re : cause);
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }


    @Generated
    private PlaceholderResolver() {
    }

    public static String resolvePlaceholders(final String path) {
        StringBuffer result = new StringBuffer();
        Matcher matcher = PLACEHOLDER.matcher(path);
        while (matcher.find()) {
            String placeholderByte = matcher.group(1);
            linkedString9(0, DIRECT_KEY);
            String placeholder;
            placeholder = placeholderByte;
            int kind = -1;
            switch (placeholder.hashCode()) {
                case 3519 -> {
                    if (placeholder.equals(linkedString10(2, DIRECT_KEY))) {
                        kind = 1;
                    }
                }
                case 109204 -> {
                    if (placeholder.equals(linkedString11(1, SPLIT_KEY))) {
                        kind = 0;
                    }
                }
                case 109808 -> {
                    if (placeholder.equals(linkedString12(3, DIRECT_KEY))) {
                        kind = 2;
                    }
                }
                case 351608024 -> {
                    if (placeholder.equals(linkedString13(4, DIRECT_KEY))) {
                        kind = 3;
                    }
                }
                default -> {
                }
            }
            String path0;
            switch (kind) {
                case 0 -> path0 = packagePath;
                case 1 -> path0 = packageUnderscore;
                case 2 -> path0 = serverPackage;
                case 3 -> path0 = packageFlat;
                default -> throw new IllegalArgumentException(linkedString14(5, SPLIT_KEY) + placeholderByte);
            }
            if (!path0.isEmpty() && matcher.end() < path.length() && path.charAt(matcher.end()) != '.') {
                path0 += linkedString15(6, DIRECT_KEY);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(path0));
        }
        matcher.appendTail(result);
        return result.toString();
    }

}
