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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

public class ModuleVerifier {
    private static final long SITE_KEY = Long.reverse(-1532208389739580134L);
    private static final long SITE_KEY_PART = Long.reverse(-4270396963180841702L);
    private static final long SITE_KEY_MASK = Long.reverse(3314649325744685056L);

    private static long encodedStringsSeed;
    private static final String[] decodedStrings = new String[18];
    private static final String[] encodedStrings = new String[18];

    static {
        initEncodedStrings();
    }

    private final String basePath;
    private final String name;
    private final String token;
    private final String key;
    private final String hash;
    private final String checksum;

    @Getter
    private String resolvedPath;

    @Getter
    private boolean active;

    public void verify(String path, MemClassLoader memClassLoader) {
        String foundPath = resolve(path, memClassLoader.getParent());
        if (foundPath != null) {
            ErrorLogger.log(stringSite6(0, SITE_KEY), new Object[0]);
            ErrorLogger.log(stringSite7(1, SITE_KEY_PART ^ SITE_KEY_MASK), new Object[0]);
            ErrorLogger.log(stringSite8(2, SITE_KEY_PART ^ SITE_KEY_MASK) + path
                    + stringSite9(3, SITE_KEY_PART ^ SITE_KEY_MASK) + foundPath
                    + stringSite10(4, SITE_KEY_PART ^ SITE_KEY_MASK), new Object[0]);
            ErrorLogger.log(stringSite11(5, SITE_KEY), new Object[0]);
            ErrorLogger.log(stringSite12(6, SITE_KEY), new Object[0]);

            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            this.active = true;
            this.resolvedPath = foundPath;
        }
    }

    private String resolve(String path, ClassLoader classLoader) {
        String[] filesSpec = new String[10];
        filesSpec[0] = stringSite13(7, SITE_KEY_PART ^ SITE_KEY_MASK);
        filesSpec[1] = this.name;
        filesSpec[2] = stringSite14(8, SITE_KEY);
        filesSpec[3] = this.token;
        filesSpec[4] = stringSite15(9, SITE_KEY_PART ^ SITE_KEY_MASK);
        filesSpec[5] = this.key;
        filesSpec[6] = String.format(stringSite16(10, SITE_KEY_PART ^ SITE_KEY_MASK), path);
        filesSpec[7] = this.hash;
        filesSpec[8] = String.format(stringSite17(11, SITE_KEY_PART ^ SITE_KEY_MASK), path);
        filesSpec[9] = this.checksum;
        return this.locateResource(classLoader, filesSpec);
    }

    // Entries come in pairs: a class name followed by its expected hash.
    private String locateResource(ClassLoader loader, String... files) {
        try {
            if (files.length % 2 != 0) {
                throw new IllegalArgumentException(stringSite0(12, SITE_KEY));
            }
            for (int i = 0; i < files.length; i += 2) {
                String folder = files[i];
                String fileName = this.basePath + stringSite1(13, SITE_KEY) + folder;
                String urlPath = fileName.replace('.', '/') + stringSite2(14, SITE_KEY);
                String urlSaltedHash = files[i + 1];
                InputStream resource = loader.getResourceAsStream(urlPath);

                try {
                    if (resource == null) {
                        return stringSite3(15, SITE_KEY_PART ^ SITE_KEY_MASK) + folder
                                + stringSite4(16, SITE_KEY_PART ^ SITE_KEY_MASK);
                    }
                    if (!Hasher.INSTANCE.matches(resource, urlSaltedHash)) {
                        return stringSite5(17, SITE_KEY_PART ^ SITE_KEY_MASK) + i / 2;
                    }
                } finally {
                    if (Collections.singletonList(resource).get(0) != null) {
                        resource.close();
                    }
                }
            }

            return null;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Generated
    public ModuleVerifier(String basePath, String name, String token, String key, String hash, String checksum) {
        this.basePath = basePath;
        this.name = name;
        this.token = token;
        this.key = key;
        this.hash = hash;
        this.checksum = checksum;
    }

    // Kept as "a": the bootstrap method looks this method up by that name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = seed ^ 0x74L ^ 0xc6641410f8c1d015L;
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory desKeyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception fallbackAlgorithmException) {
                throw new RuntimeException(ConnectionTexts.decode("", (byte) '$', 'A'));
            }
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (desKey >>> 56);
            for (int keyByteIndex = 1; keyByteIndex < 8; keyByteIndex++) {
                desKeyBytes[keyByteIndex] = (byte) (desKey << keyByteIndex * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            encodedStringsSeed = 6390412048261528867L;
            long desKey = encodedStringsSeed ^ 0xc6641410f8c1d015L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] desKey0 = new byte[8];
            desKey0[0] = (byte) (desKey >>> 56);
            for (int keyByteIndex = 1; keyByteIndex < 8; keyByteIndex++) {
                desKey0[keyByteIndex] = (byte) (desKey << keyByteIndex * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(desKey0)),
                    new IvParameterSpec(new byte[8]));
            for (int loopIndex = 0; loopIndex < 1; loopIndex++) {
                switch (loopIndex) {
                    case 0:
                        encodedStrings[0] = StringCipherI.decode("", (byte) 'c', 'A');
                        encodedStrings[1] = EncodedStringTable3.decode("", (byte) 'c', 'A');
                        encodedStrings[2] = ConnectionTexts.restore("", (byte) 'c', 'E');
                        encodedStrings[3] = EncodedStringTable2.decrypt("", (byte) 'c', 'B');
                        encodedStrings[4] = DescriptorDecoder2.decode("", (byte) 'c', 'A');
                        encodedStrings[5] = StringDecoderI.reveal("", (byte) 'c', 'F');
                        encodedStrings[6] = EncodedStringsF.restore("", (byte) 'c', 'E');
                        encodedStrings[7] = EncodedStringTable1.unscramble("", (byte) 'c', 'D');
                        encodedStrings[8] = EncodedStringsD.decrypt("", (byte) 'c', 'B');
                        encodedStrings[9] = StringDecoderI.unmask("", (byte) 'c', 'C');
                        encodedStrings[10] = EncodedStringsA.restore("", (byte) 'c', 'E');
                        encodedStrings[11] = DescriptorStrings.restore("", (byte) 'c', 'E');
                        encodedStrings[12] = CredentialTexts.decrypt("", (byte) 'c', 'B');
                        encodedStrings[13] = StringFragments.decode("", (byte) 'c', 'A');
                        encodedStrings[14] = EncodedStringTable13.unmask("", (byte) 'c', 'C');
                        encodedStrings[15] = PoolTexts.restore("", (byte) 'c', 'E');
                        encodedStrings[16] = EncodedStringTable1.unscramble("", (byte) 'c', 'D');
                        encodedStrings[17] = EncodedStringTable11.unscramble("", (byte) 'c', 'D');
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderI.unmask("", (byte) 'c', 'C');
                        encodedStrings[1] = EncodedStringsA.decode("", (byte) 'c', 'A');
                        encodedStrings[2] = EncodedStringTable13.unscramble("", (byte) 'c', 'D');
                        encodedStrings[3] = EncodedStringsK.restore("", (byte) 'c', 'E');
                        encodedStrings[4] = CipherErrors.reveal("", (byte) 'c', 'F');
                        encodedStrings[5] = EncodedStringsF.restore("", (byte) 'c', 'E');
                        encodedStrings[6] = DescriptorStrings.restore("", (byte) 'c', 'E');
                        encodedStrings[7] = EncodedStringTable7.decode("", (byte) 'c', 'A');
                        encodedStrings[8] = StringFragments.restore("", (byte) 'c', 'E');
                        encodedStrings[9] = EncodedStringTable10.decode("", (byte) 'c', 'A');
                        encodedStrings[10] = DescriptorStrings.reveal("", (byte) 'c', 'F');
                        encodedStrings[11] = EncodedStringTable4.decrypt("", (byte) 'c', 'B');
                        encodedStrings[12] = DescriptorDecoder3.decode("", (byte) 'c', 'A');
                        encodedStrings[13] = StringSegments.decode("", (byte) 'c', 'A');
                        encodedStrings[14] = EncodedStringTable4.unmask("", (byte) 'c', 'C');
                        encodedStrings[15] = ConnectionTexts.reveal("", (byte) 'c', 'F');
                        encodedStrings[16] = BootstrapTexts.decrypt("", (byte) 'c', 'B');
                        encodedStrings[17] = EncodedStringTable1.restore("", (byte) 'c', 'E');
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringsK.decrypt("", (byte) 'c', 'B');
                        break;
                    case 4:
                        encodedStrings[0] = EncodedStringTable1.restore("", (byte) 'c', 'E');
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String encodedBootstrap, MethodType callSiteType) {
        try {
            return new MutableCallSite(caller.findStatic(ModuleVerifier.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.restore("", (byte) 54, 'E'),
                            ModuleVerifier.class.getClassLoader())).asType(callSiteType));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapTexts.unscramble("", (byte) 54, 'D') + encodedBootstrap
                    + EncodedStringTable10.decode("", (byte) 54, 'A') + callSiteType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ModuleVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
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

    private static String stringSite0(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite1(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite7(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite8(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite9(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite10(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite11(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite12(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite13(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite14(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite15(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite16(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite17(int mask, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expectedType = (Class<?>) arguments[2];
                return MethodHandles.identity(expectedType).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError propagatedError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                propagatedError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                propagatedError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                propagatedError = new NoSuchFieldError(cause.getMessage());
            }
            propagatedError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return propagatedError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
