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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class RecentEntryRing {
    private static int flag = Integer.reverse(0);
    private static int startIndex = 0 >>> 7 | 0 << ~7 + 1;
    private static int closingMessageId = Integer.reverse(-1073741824);
    private static long lengthMessageKey = Long.reverse(-944322264912258673L);
    private static int negativeIndexMessageId = (0 >>> 39 | 0 << -39) & ~0;
    private static int zeroIndex = Integer.reverse(0);
    private static int capacity = 20480 >>> 171 | 20480 << ~171 + 1;
    private final RecentEntry[] entries = new RecentEntry[capacity];
    private static long negativeIndexMessageMask = Long.reverse(6052837899185946624L);
    private static long negativeIndexMessageKey = Long.reverse(-6420699411794781809L);
    private static int readOffset = 4 >>> 2 | 4 << -2;
    private static int probeIndex = (0 >>> 178 | 0 << ~178 + 1) & ~0;
    private static int baseCount = 0 >>> 67 | 0 << -67;
    private static long rangeMessageKey = Long.reverse(-6420699411794781809L);
    private static long rangeMessageMask = Long.reverse(6052837899185946624L);
    private static int rangeMessageId = Integer.reverse(Integer.MIN_VALUE);
    private static int emptySize = Integer.reverse(0);
    private static int tailOffset = Integer.reverse(Integer.MIN_VALUE);
    private static long closingMessageKey = Long.reverse(-6420699411794781809L);
    private static int lengthMessageId = (512 >>> 200 | 512 << -200) & ~0;
    private static long closingMessageMask = Long.reverse(6052837899185946624L);
    private static int stepSize = 65536 >>> 112 | 65536 << ~112 + 1;
    private volatile int cursor;
    private static int wrapIndex = 0 >>> 174 | 0 << ~174 + 1;
    private static int encryptedCapacity = (536870912 >>> 251 | 536870912 << -251) & ~0;
    private static int entryTag = Integer.reverse(Integer.MIN_VALUE);
    private static int cursorOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int decryptedCapacity = (256 >>> 134 | 256 << ~134 + 1) & ~0;
    private static String[] decryptedStrings = new String[decryptedCapacity];
    private static String[] encryptedStrings = new String[encryptedCapacity];
    private static long encryptionSeed;
    private static int addedFlag = Integer.reverse(Integer.MIN_VALUE);

    static {
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            encryptionSeed = -1037632775921293467L;
            long l = encryptionSeed ^ 0xac07a602af1b33b2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    default: {
                        continue;
                    }
                    case 0: {
                        RecentEntryRing.encryptedStrings[0] = MessageDecoder1.reveal("", (byte)56, 67);
                        RecentEntryRing.encryptedStrings[1] = DecoderEleven.unmask("", (byte)56, 66);
                        RecentEntryRing.encryptedStrings[2] = MessageDecoder1.reveal("", (byte)56, 67);
                        RecentEntryRing.encryptedStrings[3] = DecoderTwo.restore("", (byte)56, 68);
                        continue;
                    }
                    case 1: {
                        RecentEntryRing.encryptedStrings[0] = DecoderTwelve.decode("", (byte)56, 69);
                        RecentEntryRing.encryptedStrings[1] = DecoderTen.decode("", (byte)56, 69);
                        RecentEntryRing.encryptedStrings[2] = MessageDecoder6.decode("", (byte)56, 69);
                        RecentEntryRing.encryptedStrings[3] = MessageDecoder7.recover("", (byte)56, 70);
                        continue;
                    }
                    case 2: {
                        RecentEntryRing.encryptedStrings[0] = MessageDecoder8.reveal("", (byte)56, 67);
                        continue;
                    }
                    case 4: 
                }
                RecentEntryRing.encryptedStrings[0] = DecoderSeven.decode("", (byte)56, 69);
            }
            return;
        }
        catch (Throwable thrown) {
            throw RecentEntryRing.rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given slot; looked up by name from the bootstrap method
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        l = l ^ 42 ^ 0xac07a602af1b33b2L;
        if (RecentEntryRing.decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(DecoderTen.recover("", (byte)66, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            RecentEntryRing.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(RecentEntryRing.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return RecentEntryRing.decryptedStrings[n];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MutableCallSite mutableCallSite = new MutableCallSite(lookup.findStatic(RecentEntryRing.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder7.decode("", (byte)43, 69), RecentEntryRing.class.getClassLoader())).asType(methodType));
            return mutableCallSite;
        }
        catch (Exception e) {
            throw new RuntimeException(MessageDecoder10.reveal("", (byte)43, 67) + string + DecoderFour.decode("", (byte)43, 69) + methodType.toString(), e);
        }
    }

    // Index 0 is the most recently recorded entry
    public synchronized RecentEntry entryAt(int n) {
        if (n < 0) {
            throw new ArrayIndexOutOfBoundsException(RecentEntryRing.negativeIndexText(negativeIndexMessageId, negativeIndexMessageKey ^ negativeIndexMessageMask) + n);
        }
        if (n > this.entries.length) {
            throw new ArrayIndexOutOfBoundsException(RecentEntryRing.rangeText(rangeMessageId, rangeMessageKey ^ rangeMessageMask) + n + RecentEntryRing.lengthText(lengthMessageId, lengthMessageKey) + this.entries.length + RecentEntryRing.closingText(closingMessageId, closingMessageKey ^ closingMessageMask));
        }
        int n2 = this.cursor - readOffset - n;
        return n2 >= 0 ? this.entries[n2] : this.entries[this.entries.length + n2];
    }

    // Repeats of the latest name only bump its attempts; new names take the next slot, wrapping around
    public synchronized boolean record(String string) {
        RecentEntry recentEntry = this.entries[(this.cursor == 0 ? this.entries.length : this.cursor) - cursorOffset];
        if (recentEntry != null && recentEntry.getName().equals(string)) {
            recentEntry.incrementAttempts();
            return flag != 0;
        }
        int n = this.cursor;
        this.cursor = n + stepSize;
        if (n >= this.entries.length) {
            n = wrapIndex;
            this.cursor = n + stepSize;
        }
        this.entries[n] = new RecentEntry(Instant.now().toEpochMilli(), string, entryTag);
        return addedFlag != 0;
    }

    @Generated
    public RecentEntryRing() {
    }

    public synchronized int size() {
        if (this.entries[probeIndex] == null) {
            return emptySize;
        }
        if (this.entries[this.entries.length - tailOffset] != null) {
            return this.entries.length;
        }
        int count = baseCount;
        RecentEntry[] slots = this.entries;
        int length = slots.length;
        int index = zeroIndex;
        while (index < length) {
            if (slots[index] == null) break;
            ++count;
            ++index;
        }
        return count;
    }

    public synchronized RecentEntry[] snapshot() {
        int size = this.size();
        RecentEntry[] result = new RecentEntry[size];
        int index = startIndex;
        while (index < size) {
            result[index] = this.entryAt(index);
            ++index;
        }
        return result;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String negativeIndexText(int messageId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(messageId, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RecentEntryRing.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decodeType() {
        Class<?>[] arrclass = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static String rangeText(int messageId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(messageId, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lengthText(int messageId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(messageId, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String closingText(int messageId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(messageId, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError possible = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                possible = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                possible = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                possible = new NoSuchFieldError(error.getMessage());
            }
            possible.initCause(error.getCause() == null ? error : error.getCause());
            return possible;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
