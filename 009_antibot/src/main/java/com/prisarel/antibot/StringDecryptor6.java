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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class StringDecryptor6 {
    // String indices and decryption keys passed to the call sites below.
    private static long keySeed;
    private static int notStartedIndex;
    private static int indexTokenMask;
    private static int formatArgCount;
    private static int separatorIndex;
    private static String[] encryptedStrings;
    private static long alreadyStartedMask;
    private static long separatorKey;
    private Long startTime;
    private static long durationTokenMask;
    private static int indexTokenIndex;
    private static long startTokenMask;
    private static long durationTokenKey;
    private static long endTokenMask;
    private static int durationTokenIndex;
    private static long notStartedMask;
    private static int endTokenIndex;
    private static int decryptedCapacity;
    private static int startTokenIndex;
    private static String[] decryptedStrings;
    private static long endTokenKey;
    private int index;
    private static int formatArgIndex;
    private static int firstEntry;
    private final LabeledRange[] entries;
    private static int emptyIndex;
    private long startNanos;
    private static int encryptedCapacity;
    private static long indexTokenKey;
    private static long labelTokenKey;
    private static long alreadyStartedKey;
    private static long notStartedKey;
    private static long emptyKey;
    private static int indexStep;
    private final Options options;
    private static long formatPrefixKey;
    private static int initialIndex = 0 >>> 29 | 0 << ~29 + 1;
    private static int alreadyStartedIndex = Integer.reverse(0);
    private static int formatPrefixIndex;
    private static long startTokenKey;
    private static int labelTokenIndex;
    private static long labelTokenMask;

    static {
        alreadyStartedKey = Long.reverse(-7561085700118413550L);
        alreadyStartedMask = Long.reverse(4467570830351532032L);
        notStartedIndex = Integer.reverse(Integer.MIN_VALUE);
        notStartedKey = Long.reverse(-7561085700118413550L);
        notStartedMask = Long.reverse(4467570830351532032L);
        indexStep = (65536 >>> 240 | 65536 << ~240 + 1) & ~0;
        emptyIndex = Integer.reverse(1073741824);
        emptyKey = Long.reverse(-6264049007435710702L);
        firstEntry = Integer.reverse(0);
        separatorIndex = Integer.reverse(-1073741824);
        separatorKey = Long.reverse(-6264049007435710702L);
        indexTokenIndex = Integer.reverse(536870912);
        indexTokenMask = -1 >>> 82 | -1 << ~82 + 1;
        indexTokenKey = Long.reverse(-6264049007435710702L);
        labelTokenIndex = Integer.reverse(-1610612736);
        labelTokenKey = Long.reverse(-7561085700118413550L);
        labelTokenMask = Long.reverse(4467570830351532032L);
        startTokenIndex = Integer.reverse(1610612736);
        startTokenKey = Long.reverse(-7561085700118413550L);
        startTokenMask = Long.reverse(4467570830351532032L);
        endTokenIndex = Integer.reverse(-536870912);
        endTokenKey = Long.reverse(-7561085700118413550L);
        endTokenMask = Long.reverse(4467570830351532032L);
        durationTokenIndex = Integer.reverse(268435456);
        durationTokenKey = Long.reverse(-7561085700118413550L);
        durationTokenMask = Long.reverse(4467570830351532032L);
        formatPrefixIndex = Integer.reverse(-1879048192);
        formatPrefixKey = Long.reverse(-6264049007435710702L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgIndex = Integer.reverse(0);
        decryptedCapacity = (-1610612736 >>> 60 | -1610612736 << ~60 + 1) & ~0;
        encryptedCapacity = Integer.reverse(1342177280);
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        initStrings();
    }

    // Looked up reflectively by name in bootstrap.
    private static String a(int keyIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = key ^ 0x7cL ^ 0x56328dfbd4125dd7L;
        if (decryptedStrings[keyIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher10.F("", (byte) 90, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyValue << i * 8) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));

            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyIndex])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[keyIndex];
    }

    private static void initStrings() {
        try {
            keySeed = 5260173706101360873L;
            long seed = keySeed ^ 0x56328dfbd4125dd7L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
            }
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, key, new IvParameterSpec(new byte[8]));

            for (int fieldType = 0; fieldType < 1; ++fieldType) {
                switch (fieldType) {
                    case 0:
                        encryptedStrings[0] = Cipher20.A("", (byte) 42, 65);
                        encryptedStrings[1] = Cipher24.A("", (byte) 42, 65);
                        encryptedStrings[2] = ErrorTextDecoder.D("", (byte) 42, 68);
                        encryptedStrings[3] = Cipher15.E("", (byte) 42, 69);
                        encryptedStrings[4] = ProtocolStrings.A("", (byte) 42, 65);
                        encryptedStrings[5] = Cipher10.D("", (byte) 42, 68);
                        encryptedStrings[6] = ErrorTextDecoder.C("", (byte) 42, 67);
                        encryptedStrings[7] = Cipher22.A("", (byte) 42, 65);
                        encryptedStrings[8] = StringDecoderE.E("", (byte) 42, 69);
                        encryptedStrings[9] = StringDecoderE.A("", (byte) 42, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = Cipher8.D("", (byte) 42, 68);
                        encryptedStrings[1] = StringDecoderF.F("", (byte) 42, 70);
                        encryptedStrings[2] = Cipher16.B("", (byte) 42, 66);
                        encryptedStrings[3] = Cipher2.D("", (byte) 42, 68);
                        encryptedStrings[4] = MessageKeys.C("", (byte) 42, 67);
                        encryptedStrings[5] = StringDecoderB2.B("", (byte) 42, 66);
                        encryptedStrings[6] = ErrorTextDecoder.F("", (byte) 42, 70);
                        encryptedStrings[7] = DebugMessages.A("", (byte) 42, 65);
                        encryptedStrings[8] = ProtocolTextDecoder.A("", (byte) 42, 65);
                        encryptedStrings[9] = StringDecoderB.B("", (byte) 42, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = Cipher22.E("", (byte) 42, 69);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB2.D("", (byte) 42, 68);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public StringDecryptor6(int size) {
        this(size, System.nanoTime());
    }

    public void reset() {
        this.startNanos = System.nanoTime();
        this.index = initialIndex;
        this.startTime = null;
    }

    public StringDecryptor6(int size, long startNanos) {
        this(size, startNanos, Options.DEFAULT);
    }

    public StringDecryptor6(int size, long startNanos, Options options) {
        this.startNanos = startNanos;
        this.entries = new LabeledRange[size];
        this.options = options;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String implName, MethodType methodType) {
        MethodHandle target;
        try {
            MethodHandle implHandle = lookup.findStatic(StringDecryptor6.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Cipher2.B("", (byte) 49, 66), StringDecryptor6.class.getClassLoader()));
            target = implHandle.asType(methodType);
        } catch (Exception e) {
            throw new RuntimeException(Cipher13.D("", (byte) 49, 68) + implName + StringDecoderB2.F("", (byte) 49, 70) + methodType.toString(), e);
        }
        return new MutableCallSite(target);
    }

    public <T> T measure(String label, Callable<T> callable) {
        T result;
        try {
            begin();
            try {
                result = callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            end(label);
        }
        return result;
    }

    @Override
    public String toString() {
        if (this.entries.length == 0) {
            return emptyMessage(emptyIndex, emptyKey);
        } else {
            StringBuilder sb = new StringBuilder();
            ElapsedTimer timer = ElapsedTimer.startingAt(this.startNanos);

            for (int i = firstEntry; i < this.entries.length; ++i) {
                LabeledRange entry = this.entries[i];
                if (entry == null) {
                    break;
                }

                if (sb.length() > 0) {
                    sb.append(separator(separatorIndex, separatorKey));
                }

                sb.append(this.options.key.replace(indexToken(indexTokenIndex & indexTokenMask, indexTokenKey), Integer.toString(i)).replace(labelToken(labelTokenIndex, labelTokenKey ^ labelTokenMask), entry.label).replace(startToken(startTokenIndex, startTokenKey ^ startTokenMask), timer.formatElapsed(this.options.unit, entry.lowBound, this.options.retries)).replace(endToken(endTokenIndex, endTokenKey ^ endTokenMask), timer.formatElapsed(this.options.unit, entry.highBound, this.options.retries)).replace(durationToken(durationTokenIndex, durationTokenKey ^ durationTokenMask), ElapsedTimer.startingAt(entry.lowBound).formatElapsed(this.options.unit, entry.highBound, this.options.retries)));
            }

            if (this.options.label != null) {
                sb.append(formatPrefix(formatPrefixIndex, formatPrefixKey));
                String format = this.options.label;
                Object[] args = new Object[formatArgCount];
                args[formatArgIndex] = timer.formatElapsed(this.options.unit, this.options.retries);
                sb.append(String.format(format, args));
            }

            return sb.toString();
        }
    }

    @Generated
    public LabeledRange[] getEntries() {
        return this.entries;
    }

    public void lap(String label) {
        this.end(label);
        this.startTime = System.nanoTime();
    }

    public void end(String label) {
        if (this.startTime == null) {
            throw new IllegalArgumentException(notStartedMessage(notStartedIndex, notStartedKey ^ notStartedMask));
        } else {
            int slot = this.index;
            this.index = slot + indexStep;
            this.entries[slot] = new LabeledRange(label, this.startTime, System.nanoTime());
            this.startTime = null;
        }
    }

    public void begin() {
        if (this.startTime != null) {
            throw new IllegalArgumentException(alreadyStartedMessage(alreadyStartedIndex, alreadyStartedKey ^ alreadyStartedMask));
        } else {
            this.startTime = System.nanoTime();
        }
    }

    public void measureRun(String label, Runnable runnable) {
        try {
            this.begin();
            runnable.run();
        } finally {
            this.end(label);
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String emptyMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor6.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] bootstrapParameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapParameterTypes);
    }

    private static MethodType siteType() {
        Class[] linkParameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, linkParameterTypes);
    }

    private static String separator(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String durationToken(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String endToken(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String startToken(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String labelToken(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String indexToken(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String formatPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String notStartedMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String alreadyStartedMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<StringDecryptor6.CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static StringDecryptor6.CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new StringDecryptor6.CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle target = MethodHandles.identity((Class) args[2]);
                    return target.invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                LinkageError e = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    e = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(failure.getMessage());
                }

                ((Error) e)
                        .initCause(failure.getCause() == null ? failure : failure.getCause());
                return (LinkageError) e;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
