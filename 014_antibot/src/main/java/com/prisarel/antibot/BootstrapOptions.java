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

public class BootstrapOptions {
    private static long thirdNameKey;
    private static int fifthNameId;
    private static int thirdNameId;
    private static int line1ArgCount;
    private final String firstHash;
    private static int line2Id;
    private static long line2KeyMask;
    private static int matchCloseSlot;
    private static int errorCloseSlot;
    private static int fifthNameSlot;
    private static int oddLengthIdMask;
    private static long line1Key;
    private static long separatorKeyMask;
    private static int fourthFormatArgCount;
    private static int packageSeparator;
    private static int fifthHashSlot;
    private static int oddLengthId;
    private static int entryCount;
    private static int fourthNameId;
    private static int line1Id;
    private static int missingStartId;
    private static long alertDelay;
    private static int separatorId;
    private static long firstNameKey;
    private static long line4Key;
    private static long missingEndKeyMask;
    private static int hashOffset;
    private static int line3Id;
    private static long line1KeyMask;
    private static int line2MiddleId;
    private final String fourthHash;
    private static long line2MiddleKeyMask;
    private static long line2MiddleKey;
    private final String basePackage;
    private static int extensionId;
    private static long fifthNameKey;
    private static long missingStartKeyMask;
    private static long secondNameKeyMask;
    private static int fourthHashSlot;
    private static int mismatchCloseSlot;
    private static long separatorKey;
    private static long fourthNameKey;
    private static int decryptedCount;
    private static int flagValue;
    private String failureMessage;
    private static long line2Key;
    private static long line2EndKey;
    private static int line3ArgCount;
    private final String fifthHash;
    private static int encryptedCount;
    private static long firstNameKeyMask;
    private static int fourthNameIdMask;
    private static int thirdNameSlot;
    private static long missingStartKey;
    private static long line3Key;
    private static int line0ArgCount;
    private static long seed;
    private static int line4ArgCount;
    private static int mismatchId;
    private static long missingEndKey;
    private static int secondNameSlot;
    private static long line0Key;
    private static long mismatchKey;
    private static int fourthFormatArgSlot;
    private static int secondHashSlot;
    private static int firstNameSlot;
    private static int pairDivisor;
    private static long thirdNameKeyMask;
    private static int fifthFormatArgSlot;
    private static int firstEntry;
    private static int line2EndId;
    private static int line4Id;
    private static int firstNameId;
    private final String thirdHash;
    private static int fifthNameIdMask;
    private static int thirdHashSlot;
    private static String[] encrypted;
    private static int line2ArgCount;
    private static int missingEndId;
    private static int fifthFormatArgCount;
    private static long oddLengthKey;
    private static int pairSize;
    private static int extensionIdMask;
    private boolean verified;
    private static int pathSeparator;
    private static int secondNameId;
    private static long secondNameKey;
    private static int line4IdMask;
    private static String[] decrypted;
    private final String secondHash;
    private static int missingCloseSlot;
    private static int firstHashSlot;
    private static int fourthNameSlot;
    private static long extensionKey;
    private static int line0Id = (0 >>> 166 | 0 << -166) & ~0;

    static {
        line0Key = Long.reverse(2318636342112791270L);
        line0ArgCount = (0 >>> 204 | 0 << ~204 + 1) & ~0;
        line1Id = (2048 >>> 11 | 2048 << ~11 + 1) & ~0;
        line1Key = Long.reverse(-3734201557073155354L);
        line1KeyMask = Long.reverse(-1441151880758558720L);
        line1ArgCount = 0 >>> 17 | 0 << ~17 + 1;
        line2Id = Integer.reverse(1073741824);
        line2Key = Long.reverse(-3734201557073155354L);
        line2KeyMask = Long.reverse(-1441151880758558720L);
        line2MiddleId = (6 >>> 161 | 6 << ~161 + 1) & ~0;
        line2MiddleKey = Long.reverse(-3734201557073155354L);
        line2MiddleKeyMask = Long.reverse(-1441151880758558720L);
        line2EndId = Integer.reverse(536870912);
        line2EndKey = Long.reverse(2318636342112791270L);
        line2ArgCount = (0 >>> 131 | 0 << ~131 + 1) & ~0;
        line3Id = Integer.reverse(-1610612736);
        line3Key = Long.reverse(2318636342112791270L);
        line3ArgCount = 0 >>> 113 | 0 << ~113 + 1;
        line4Id = (50331648 >>> 247 | 50331648 << ~247 + 1) & ~0;
        line4IdMask = Integer.reverse(-1);
        line4Key = Long.reverse(2318636342112791270L);
        line4ArgCount = (0 >>> 37 | 0 << -37) & ~0;
        alertDelay = Long.reverse(2562548187973812224L);
        flagValue = Integer.reverse(Integer.MIN_VALUE);
        entryCount = Integer.reverse(1342177280);
        firstNameSlot = 0 >>> 169 | 0 << -169;
        firstNameId = Integer.reverse(-536870912);
        firstNameKey = Long.reverse(-3734201557073155354L);
        firstNameKeyMask = Long.reverse(-1441151880758558720L);
        firstHashSlot = 134217728 >>> 59 | 134217728 << ~59 + 1;
        secondNameSlot = Integer.reverse(1073741824);
        secondNameId = Integer.reverse(268435456);
        secondNameKey = Long.reverse(-3734201557073155354L);
        secondNameKeyMask = Long.reverse(-1441151880758558720L);
        secondHashSlot = Integer.reverse(-1073741824);
        thirdNameSlot = Integer.reverse(536870912);
        thirdNameId = (294912 >>> 239 | 294912 << ~239 + 1) & ~0;
        thirdNameKey = Long.reverse(-3734201557073155354L);
        thirdNameKeyMask = Long.reverse(-1441151880758558720L);
        thirdHashSlot = (80 >>> 36 | 80 << ~36 + 1) & ~0;
        fourthNameSlot = (12288 >>> 107 | 12288 << -107) & ~0;
        fourthNameId = (80 >>> 227 | 80 << ~227 + 1) & ~0;
        fourthNameIdMask = -1 >>> 126 | -1 << -126;
        fourthNameKey = Long.reverse(2318636342112791270L);
        fourthFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
        fourthFormatArgSlot = Integer.reverse(0);
        fourthHashSlot = 469762048 >>> 26 | 469762048 << -26;
        fifthNameSlot = Integer.reverse(268435456);
        fifthNameId = Integer.reverse(-805306368);
        fifthNameIdMask = Integer.reverse(-1);
        fifthNameKey = Long.reverse(2318636342112791270L);
        fifthFormatArgCount = Integer.reverse(Integer.MIN_VALUE);
        fifthFormatArgSlot = (0 >>> 21 | 0 << -21) & ~0;
        fifthHashSlot = Integer.reverse(-1879048192);
        pairSize = 134217728 >>> 58 | 134217728 << -58;
        oddLengthId = Integer.reverse(805306368);
        oddLengthIdMask = Integer.reverse(-1);
        oddLengthKey = Long.reverse(2318636342112791270L);
        firstEntry = 0 >>> 214 | 0 << -214;
        separatorId = (1664 >>> 103 | 1664 << ~103 + 1) & ~0;
        separatorKey = Long.reverse(-3734201557073155354L);
        separatorKeyMask = Long.reverse(-1441151880758558720L);
        packageSeparator = Integer.reverse(1946157056);
        pathSeparator = (48128 >>> 234 | 48128 << ~234 + 1) & ~0;
        extensionId = (1835008 >>> 177 | 1835008 << ~177 + 1) & ~0;
        extensionIdMask = (-1 >>> 240 | -1 << ~240 + 1) & ~0;
        extensionKey = Long.reverse(2318636342112791270L);
        hashOffset = 2097152 >>> 245 | 2097152 << ~245 + 1;
        missingStartId = Integer.reverse(-268435456);
        missingStartKey = Long.reverse(-3734201557073155354L);
        missingStartKeyMask = Long.reverse(-1441151880758558720L);
        missingEndId = Integer.reverse(134217728);
        missingEndKey = Long.reverse(-3734201557073155354L);
        missingEndKeyMask = Long.reverse(-1441151880758558720L);
        missingCloseSlot = Integer.reverse(0);
        mismatchId = 142606336 >>> 247 | 142606336 << ~247 + 1;
        mismatchKey = Long.reverse(2318636342112791270L);
        pairDivisor = Integer.reverse(1073741824);
        mismatchCloseSlot = 0 >>> 236 | 0 << ~236 + 1;
        matchCloseSlot = (0 >>> 66 | 0 << -66) & ~0;
        errorCloseSlot = (0 >>> 170 | 0 << ~170 + 1) & ~0;
        decryptedCount = (18874368 >>> 180 | 18874368 << ~180 + 1) & ~0;
        encryptedCount = (9 >>> 223 | 9 << ~223 + 1) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadStrings();
    }

    @Generated
    public boolean isVerified() {
        return verified;
    }

    private static void loadStrings() {
        try {
            seed = 7446015304197387315L;
            long key = seed ^ 0xac8b825986d178b0L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = CipherText.decrypt("",
                                (byte) 72, 65);
                        encrypted[1] = SecretText.restore("",
                                (byte) 72, 70);
                        encrypted[2] = HiddenText.restore("",
                                (byte) 72, 70);
                        encrypted[3] = TextVault.decode("",
                                (byte) 72, 66);
                        encrypted[4] = StringVault.unscramble("",
                                (byte) 72, 69);
                        encrypted[5] = SecretText.decrypt("",
                                (byte) 72, 65);
                        encrypted[6] = StringStore.reveal("",
                                (byte) 72, 68);
                        encrypted[7] = HiddenText.decrypt("",
                                (byte) 72, 65);
                        encrypted[8] = ScrambledText.restore("",
                                (byte) 72, 70);
                        encrypted[9] = MaskedText.decrypt("",
                                (byte) 72, 65);
                        encrypted[10] = ScrambledText.unmask("",
                                (byte) 72, 67);
                        encrypted[11] = SecretText.decode("",
                                (byte) 72, 66);
                        encrypted[12] = EncodedText.reveal("",
                                (byte) 72, 68);
                        encrypted[13] = StringStore.reveal("",
                                (byte) 72, 68);
                        encrypted[14] = TextVault.reveal("",
                                (byte) 72, 68);
                        encrypted[15] = SealedText.reveal("",
                                (byte) 72, 68);
                        encrypted[16] = SealedText.unmask("",
                                (byte) 72, 67);
                        encrypted[17] = HiddenText.restore("",
                                (byte) 72, 70);
                        break;
                    case 1:
                        encrypted[0] = LockedText.decrypt("",
                                (byte) 72, 65);
                        encrypted[1] = KeyedText.decode("",
                                (byte) 72, 66);
                        encrypted[2] = StringVault.restore("",
                                (byte) 72, 70);
                        encrypted[3] = CryptText.decrypt("",
                                (byte) 72, 65);
                        encrypted[4] = CryptText.decode("",
                                (byte) 72, 66);
                        encrypted[5] = PackedText.unscramble("",
                                (byte) 72, 69);
                        encrypted[6] = HiddenText.restore("",
                                (byte) 72, 70);
                        encrypted[7] = ObscuredText.restore("",
                                (byte) 72, 70);
                        encrypted[8] = MaskedText.decrypt("",
                                (byte) 72, 65);
                        encrypted[9] = ShieldedText.decrypt("",
                                (byte) 72, 65);
                        encrypted[10] = GuardedText.decode("",
                                (byte) 72, 66);
                        encrypted[11] = VeiledText.decrypt("",
                                (byte) 72, 65);
                        encrypted[12] = HiddenText.unmask("",
                                (byte) 72, 67);
                        encrypted[13] = WrappedText.reveal("",
                                (byte) 72, 68);
                        encrypted[14] = SealedText.decode("",
                                (byte) 72, 66);
                        encrypted[15] = CryptText.unmask("",
                                (byte) 72, 67);
                        encrypted[16] = ObscuredText.reveal("",
                                (byte) 72, 68);
                        encrypted[17] = TextVault.unscramble("",
                                (byte) 72, 69);
                        break;
                    case 2:
                        encrypted[0] = GuardedText.restore("",
                                (byte) 72, 70);
                        break;
                    case 4:
                        encrypted[0] = CipherText.reveal("",
                                (byte) 72, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void verify(String name, MemClassLoader loader) {
        String failure = checkIntegrity(name, loader.getParent());
        if (failure != null) {
            Logger2.log(linkedCall0(line0Id, line0Key), new Object[line0ArgCount]);
            Logger2.log(linkedCall1(line1Id,
                    BootstrapOptions.line1Key ^ line1KeyMask), new Object[line1ArgCount]);
            Logger2.log(linkedCall2(line2Id, line2Key ^ line2KeyMask) + name
                    + linkedCall3(line2MiddleId, line2MiddleKey ^ line2MiddleKeyMask) + failure
                    + linkedCall4(line2EndId, line2EndKey), new Object[line2ArgCount]);
            Logger2.log(linkedCall5(line3Id, line3Key),
                    new Object[BootstrapOptions.line3ArgCount]);
            Logger2.log(linkedCall6(line4Id & line4IdMask, line4Key), new Object[line4ArgCount]);
            try {
                Thread.sleep(alertDelay);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            verified = flagValue != 0;
            failureMessage = failure;
        }
    }

    // Decrypts and caches the string at the given index; bound by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x37L ^ 0xac8b825986d178b0L;
        if (decrypted[index] == null) {
            Cipher instance;
            SecretKeyFactory keyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextVault.restore("",
                        (byte) 37, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(instance.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Generated
    public String getFailureMessage() {
        return failureMessage;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BootstrapOptions.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(VeiledText.decrypt("",
                    (byte) 52, 65), BootstrapOptions.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ShieldedText.decode("",
                    (byte) 52, 66) + name + CodedText.restore("", (byte) 52, 70)
                    + type.toString(), e);
        }
    }

    private String checkIntegrity(String name, ClassLoader loader) {
        String[] entries = new String[entryCount];
        entries[firstNameSlot] = linkedCall7(firstNameId, firstNameKey ^ firstNameKeyMask);
        entries[firstHashSlot] = firstHash;
        entries[secondNameSlot] = linkedCall8(secondNameId, secondNameKey ^ secondNameKeyMask);
        entries[secondHashSlot] = secondHash;
        entries[thirdNameSlot] = linkedCall9(thirdNameId, thirdNameKey ^ thirdNameKeyMask);
        entries[thirdHashSlot] = thirdHash;
        int fourthSlot = BootstrapOptions.fourthNameSlot;
        String fourthFormat = linkedCall10(fourthNameId & fourthNameIdMask, fourthNameKey);
        Object[] fourthArgs = new Object[fourthFormatArgCount];
        fourthArgs[fourthFormatArgSlot] = name;
        entries[fourthSlot] = String.format(fourthFormat, fourthArgs);
        entries[fourthHashSlot] = fourthHash;
        int fifthSlot = BootstrapOptions.fifthNameSlot;
        String fifthFormat = linkedCall11(fifthNameId & fifthNameIdMask, fifthNameKey);
        Object[] fifthArgs = new Object[fifthFormatArgCount];
        fifthArgs[fifthFormatArgSlot] = name;
        entries[fifthSlot] = String.format(fifthFormat, fifthArgs);
        entries[fifthHashSlot] = fifthHash;
        return checkHashes(loader, entries);
    }

    @Generated
    public BootstrapOptions(String basePackage, String firstHash, String secondHash, String thirdHash,
            String fourthHash, String fifthHash) {
        this.basePackage = basePackage;
        this.firstHash = firstHash;
        this.secondHash = secondHash;
        this.thirdHash = thirdHash;
        this.fourthHash = fourthHash;
        this.fifthHash = fifthHash;
    }

    // Entries come in pairs of resource name and expected hash; returns a failure message or null.
    private String checkHashes(ClassLoader loader, String... entries) {
        try {
            if (entries.length % pairSize != 0) {
                throw new IllegalArgumentException(linkedCall12(oddLengthId & oddLengthIdMask, oddLengthKey));
            }
            int index = BootstrapOptions.firstEntry;
            while (index < entries.length) {
                String resourceName = entries[index];
                String resourcePath = (basePackage + linkedCall13(separatorId, separatorKey ^ separatorKeyMask)
                        + resourceName).replace((char) packageSeparator, (char) pathSeparator)
                        + linkedCall14(extensionId & extensionIdMask, extensionKey);
                String expectedHash = entries[index + hashOffset];
                InputStream resourceAsStream = loader.getResourceAsStream(resourcePath);
                String missingMessage;
                missing: {
                    matched: {
                        String mismatch;
                        try {
                            if (resourceAsStream == null) {
                                missingMessage = linkedCall15(missingStartId, missingStartKey ^ missingStartKeyMask)
                                        + resourceName + linkedCall16(missingEndId, missingEndKey ^ missingEndKeyMask);
                                break missing;
                            }
                            if (ResourceHash.VERIFIER.matches(resourceAsStream, expectedHash)) {
                                break matched;
                            }
                            mismatch = linkedCall17(mismatchId, mismatchKey) + index / pairDivisor;
                        } catch (Throwable e) {
                            if (Collections.singletonList(resourceAsStream).get(errorCloseSlot) != null) {
                                resourceAsStream.close();
                            }
                            throw e;
                        }
                        if (Collections.singletonList(resourceAsStream).get(mismatchCloseSlot) != null) {
                            resourceAsStream.close();
                        }
                        return mismatch;
                    }
                    if (Collections.singletonList(resourceAsStream).get(matchCloseSlot) != null) {
                        resourceAsStream.close();
                    }
                    index += 2;
                    continue;
                }
                if (Collections.singletonList(resourceAsStream).get(missingCloseSlot) != null) {
                    resourceAsStream.close();
                }
                return missingMessage;
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedCall0(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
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
                        .findStatic(BootstrapOptions.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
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

    private static String linkedCall1(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall2(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall3(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall4(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall5(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall6(int id, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall7(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall8(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall9(int id, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall10(int id, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall11(int id, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall12(int id, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall13(int id, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall14(int id, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall15(int id, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall16(int id, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall17(int id, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Links each call site once and caches either its result or its linkage error.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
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
