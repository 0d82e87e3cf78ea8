package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public class ResourceVerifier {
    private final String basePath;
    private final String hostName;
    private final String userName;
    private final String pathName;
    private final String versionName;
    private final String tokenName;

    @Getter
    private String lastResult;

    @Getter
    private boolean verified;

    // key passed to a(int, long) for every encrypted string of this class
    private static final long STRING_KEY = 0x0DFA8E4970BFA285L;

    private static String[] decodedCache = new String[18];
    private static String[] encodedStrings = new String[18];
    private static long initKey;

    static {
        initStrings();
    }

    @SneakyThrows
    public void verify(String input, MemClassLoader memClassLoader) {
        String value = resolveEntries(input, memClassLoader.getParent());
        if (value != null) {
            ActionLog.log(a(0, STRING_KEY));
            ActionLog.log(a(1, STRING_KEY));
            ActionLog.log(a(2, STRING_KEY) + input + a(3, STRING_KEY) + value + a(4, STRING_KEY));
            ActionLog.log(a(5, STRING_KEY));
            ActionLog.log(a(6, STRING_KEY));
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // set once a resource is missing or does not match its expected hash
            verified = true;
            lastResult = value;
        }
    }

    // args holds pairs of resource name and expected hash; returns a message for the first failing pair, or null
    @SneakyThrows
    private String findResourceName(ClassLoader classLoader, String... args) {
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException(a(12, STRING_KEY));
        }

        for (int i = 0; i < args.length; i+=2) {
            String repoPath = args[i];
            String resourceName = (basePath + a(13, STRING_KEY) + repoPath).replace('.', '/') + a(14, STRING_KEY);
            String expectedHash = args[i+1];
            try (InputStream resource = classLoader.getResourceAsStream(resourceName)) {
                if (resource == null) {
                    return a(15, STRING_KEY) + repoPath + a(16, STRING_KEY);
                }
                if (!Checksums.checksum.matches(resource, expectedHash)) {
                    return a(17, STRING_KEY) + (i / 2);
                }
            }
        }
        return null;
    }

    // call site bootstrap resolving to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
        try {
            MethodHandle handle = callerClass.findStatic(ResourceVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringReserve.unwrap("", (byte) 70, 68), ResourceVerifier.class.getClassLoader()));
            return new MutableCallSite(handle.asType(dynMethodType));
        } catch (Exception e) {
            throw new RuntimeException(StringStore.unpack("", (byte) 70, 67) + dynMethodName + StringRegistry.unscramble("", (byte) 70, 69) + dynMethodType.toString(), e);
        }
    }

    // decrypts and caches the string at the given index; looked up by name in bootstrap
    private static String a(int number, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x79L ^ 0xc9b1557f4b7af1edL;
        if (decodedCache[number] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringBank.unscramble("", (byte) 98, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < keyBytes.length; i ++) {
                keyBytes[i] = (byte)(desKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[number] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[number])), StandardCharsets.UTF_8);
        }
        return decodedCache[number];
    }

    // fills the table of encrypted strings
    @SneakyThrows
    private static void initStrings() {
        initKey = 1007273912746091260L;
        long decodedKey = initKey ^ 0xc9b1557f4b7af1edL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(decodedKey >>> 56);
        for (int i = 1; i < keyBytes.length; i ++) {
            keyBytes[i] = (byte)(decodedKey << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for (int index = 0; index < 1; index ++) {
            switch (index) {
                case 0: {
                    encodedStrings[0] = StringTable.decode("", (byte) 66, 65);
                    encodedStrings[1] = StringPool.reveal("", (byte) 66, 70);
                    encodedStrings[2] = StringVault.decode("", (byte) 66, 65);
                    encodedStrings[3] = StringStore.unpack("", (byte) 66, 67);
                    encodedStrings[4] = StringTable.decode("", (byte) 66, 65);
                    encodedStrings[5] = StringBank.decode("", (byte) 66, 65);
                    encodedStrings[6] = StringCache.unwrap("", (byte) 66, 68);
                    encodedStrings[7] = StringStore.decode("", (byte) 66, 65);
                    encodedStrings[8] = StringBank.unwrap("", (byte) 66, 68);
                    encodedStrings[9] = StringArchive.unmask("", (byte) 66, 66);
                    encodedStrings[10] = StringRegistry.unpack("", (byte) 66, 67);
                    encodedStrings[11] = StringCatalog.reveal("", (byte) 66, 70);
                    encodedStrings[12] = StringBank.unmask("", (byte) 66, 66);
                    encodedStrings[13] = StringLedger.unwrap("", (byte) 66, 68);
                    encodedStrings[14] = StringDepot.reveal("", (byte) 66, 70);
                    encodedStrings[15] = StringReserve.decode("", (byte) 66, 65);
                    encodedStrings[16] = StringStash.unscramble("", (byte) 66, 69);
                    encodedStrings[17] = StringHoard.unmask("", (byte) 66, 66);
                    break;
                }
                case 1: {
                    encodedStrings[0] = StringRegistry.unwrap("", (byte) 66, 68);
                    encodedStrings[1] = StringVault.unmask("", (byte) 66, 66);
                    encodedStrings[2] = StringBank.reveal("", (byte) 66, 70);
                    encodedStrings[3] = StringArchive.unpack("", (byte) 66, 67);
                    encodedStrings[4] = StringLibrary.unwrap("", (byte) 66, 68);
                    encodedStrings[5] = StringRepository.unwrap("", (byte) 66, 68);
                    encodedStrings[6] = StringCollection.reveal("", (byte) 66, 70);
                    encodedStrings[7] = StringCatalog.unmask("", (byte) 66, 66);
                    encodedStrings[8] = StringCollection.unscramble("", (byte) 66, 69);
                    encodedStrings[9] = StringBundle.unmask("", (byte) 66, 66);
                    encodedStrings[10] = StringBundle.unpack("", (byte) 66, 67);
                    encodedStrings[11] = StringLibrary.reveal("", (byte) 66, 70);
                    encodedStrings[12] = StringPack.unpack("", (byte) 66, 67);
                    encodedStrings[13] = StringStash.unmask("", (byte) 66, 66);
                    encodedStrings[14] = StringChest.decode("", (byte) 66, 65);
                    encodedStrings[15] = StringPool.unpack("", (byte) 66, 67);
                    encodedStrings[16] = StringLocker.reveal("", (byte) 66, 70);
                    encodedStrings[17] = StringBank.unpack("", (byte) 66, 67);
                    break;
                }
                case 2: {
                    encodedStrings[0] = StringLedger.unscramble("", (byte) 66, 69);
                    break;
                }
                case 4: {
                    encodedStrings[0] = StringSafe.reveal("", (byte) 66, 70);
                }
                default: {
                    break;
                }
            }
        }
    }

    // builds the pairs of resource name and expected hash checked by findResourceName
    @SneakyThrows
    private String resolveEntries(String version, ClassLoader parentClassLoader) {
        String[] results = new String[10];

        results[0] = a(7, STRING_KEY);
        results[1] = hostName;
        results[2] = a(8, STRING_KEY);
        results[3] = userName;
        results[4] = a(9, STRING_KEY);
        results[5] = pathName;
        results[6] = String.format(a(10, STRING_KEY), version);
        results[7] = versionName;
        results[8] = String.format(a(11, STRING_KEY), version);
        results[9] = tokenName;
        return findResourceName(parentClassLoader, results);
    }
}
