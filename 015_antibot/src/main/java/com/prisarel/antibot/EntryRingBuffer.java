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

/**
 * A fixed-capacity ring buffer of {@link ConnectionAttempt} objects.
 *
 * <p>When the buffer is full, {@link #push} overwrites the oldest entry. If the
 * newest entry already has the pushed name, its attempt count is incremented
 * instead of adding a new entry.
 */
public class EntryRingBuffer {

    private static int capacity;
    private static int cacheSize;
    private static int encodedCount;
    private static String[] plainCache;
    private static String[] encodedTexts;
    private static int offset;
    private static int matched;
    private static int stride;
    private static int startIndex;
    private static int tag;
    private static int added;
    private static int offsetBase;
    private static long offsetKey;
    private static int indexMask;
    private static int indexMaskShift;
    private static long lengthKey;
    private static int lengthBase;
    private static long suffixKey;
    private static long suffixMask;
    private static int suffixBase;
    private static int suffixShift;
    private static long suffixLong;
    private static int headOffset;
    private static int probeIndex;
    private static int emptySize;
    private static int tailOffset;
    private static int baseCount;
    private static int scanStart;
    private static int copyStart;
    private static long keySeed;

    private final ConnectionAttempt[] entries = new ConnectionAttempt[capacity];
    private volatile int head;

    static {
        capacity = 10;
        offset = 1;
        matched = 0;
        stride = 1;
        startIndex = 0;
        tag = 1;
        added = 1;
        offsetBase = 0;
        offsetKey = Long.reverse(-5333413374904212535L);
        indexMask = 1;
        indexMaskShift = -1;
        lengthKey = Long.reverse(-5333413374904212535L);
        lengthBase = 2;
        suffixKey = Long.reverse(-6774565255662771255L);
        suffixMask = Long.reverse(1441151880758558720L);
        suffixBase = 3;
        suffixShift = -1;
        suffixLong = Long.reverse(-5333413374904212535L);
        headOffset = 1;
        probeIndex = 0;
        emptySize = 0;
        tailOffset = 1;
        baseCount = 0;
        scanStart = 0;
        copyStart = 0;
        keySeed = -7798509211161731195L;
        cacheSize = 4;
        encodedCount = 4;
        plainCache = new String[cacheSize];
        encodedTexts = new String[encodedCount];
        initEncodedTexts();
    }

    @Generated
    public EntryRingBuffer() {}

    private static void initEncodedTexts() {
        try {
            long key = keySeed ^ 0x52011389EDBB458AL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int k = 0; k < 1; k++) {
                switch (k) {
                    case 0:
                        encodedTexts[0] = StringDecoder11.decodeF("", (byte) 87, 70);
                        encodedTexts[1] = CipherStringHelper.decodeD("", (byte) 87, 68);
                        encodedTexts[2] = ByteStringHelper.decodeB("", (byte) 87, 66);
                        encodedTexts[3] = ChunkStringHelper.decodeB("", (byte) 87, 66);
                        break;
                    case 1:
                        encodedTexts[0] = StringDecoder14.decodeE("", (byte) 87, 69);
                        encodedTexts[1] = StringCrypt.decodeF("", (byte) 87, 70);
                        encodedTexts[2] = ErrorMessages.decodeB("", (byte) 87, 66);
                        encodedTexts[3] = StringDecoder19.decodeB("", (byte) 87, 66);
                        break;
                    case 2:
                        encodedTexts[0] = StringCrypt.decodeE("", (byte) 87, 69);
                        break;
                    case 4:
                        encodedTexts[0] = ByteStringHelper.decodeC("", (byte) 87, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    // Looked up by its name "a" from bootstrapStatic.
    private static String a(int index, long keyMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = (keyMask ^ 0x28L) ^ 0x52011389EDBB458AL;
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherStringHelper.decodeF("", (byte) 53, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    public synchronized int size() {
        if (entries[probeIndex] == null) {
            return emptySize;
        }
        if (entries[entries.length - tailOffset] != null) {
            return entries.length;
        }
        int count = baseCount;
        ConnectionAttempt[] snapshot = entries;
        int length = snapshot.length;
        for (int i = scanStart; i < length && snapshot[i] != null; i++) {
            count++;
        }
        return count;
    }

    public synchronized ConnectionAttempt[] toArray() {
        int size = size();
        ConnectionAttempt[] out = new ConnectionAttempt[size];
        for (int newest = copyStart; newest < size; newest++) {
            out[newest] = entryAt(newest);
        }
        return out;
    }

    public synchronized boolean push(String username) {
        ConnectionAttempt lastEntry = entries[((head == 0 ? entries.length : head) - offset)];
        if (lastEntry != null
                && lastEntry.getName().equals(username)) {
            lastEntry.incrementAttempts();
            return matched != 0;
        }
        int i = head;
        head = i + stride;
        if (i >= entries.length) {
            head = i = startIndex;
        }
        entries[i] = new ConnectionAttempt(Instant.now().toEpochMilli(), username, tag);
        return added != 0;
    }

    private static Object bootstrapStatic(MethodHandles.Lookup caller, String dynamicName, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EntryRingBuffer.class,
                    new String(new byte[] {
                        97
                    }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringHelper.decodeB("", (byte) 56, 66), EntryRingBuffer.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(DecryptionErrors.decodeC("", (byte) 56, 67) + dynamicName + ByteStringHelper.decodeA("", (byte) 56, 65) + type.toString(), exception);
        }
    }

    public synchronized ConnectionAttempt entryAt(int newest) {
        if (newest < 0) {
            throw new ArrayIndexOutOfBoundsException(linkText0(offsetBase, offsetKey) + newest);
        }
        if (newest >= entries.length) {
            throw new ArrayIndexOutOfBoundsException(linkText1(indexMask & indexMaskShift, lengthKey) + newest + linkText2(lengthBase, suffixKey ^ suffixMask) + entries.length + linkText3(suffixBase
                    & suffixShift, suffixLong));
        }
        int idx = head - headOffset - newest;
        return idx >= 0 ? entries[idx] : entries[(entries.length + idx)];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static String linkText0(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable __finalError) {
            throw CallSiteLinkage.pass(__finalError);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EntryRingBuffer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        Class<?>[] parameters = {
            int.class, long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkText1(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable __finalError) {
            throw CallSiteLinkage.pass(__finalError);
        }
    }

    private static String linkText2(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable __finalError) {
            throw CallSiteLinkage.pass(__finalError);
        }
    }

    private static String linkText3(int arg0, long arg1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable __finalError) {
            throw CallSiteLinkage.pass(__finalError);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(failure.getMessage());
            }
            mapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
