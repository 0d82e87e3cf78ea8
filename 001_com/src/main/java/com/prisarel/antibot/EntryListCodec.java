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

public class EntryListCodec implements PacketPart {
    private static long encodedKeyMask = Long.reverse(2882303761517117440L);
    private static long encodedKeyBase = Long.reverse(6668746993910087282L);
    private static int maxEntries = Integer.reverse(1073741824);
    private static int listLimitCheck = Integer.reverse(0);
    private static int bitMaskAll = Integer.reverse(-1);
    private static int versionHigh = Integer.reverse(2147418112);
    /**
     * Rotating 2097120 right by 165 (165 mod 32 = 5) gives 65535, the largest count the
     * unsigned-short prefix can carry.
     */
    private static int maxEntryCount = (2097120 >>> 165 | 2097120 << -165) & ~0;
    private static int versionLow = Integer.reverse(Integer.MIN_VALUE);
    private static int stringThreshold = Integer.reverse(-1073741824);
    private static int cacheSize = (67108864 >>> 57 | 67108864 << -57) & ~0;
    private static int stringVersionMin = Integer.reverse(-1073741824);
    private static long keySeed = 5656361906540392762L;
    /**
     * Static initializers run in textual order, so cacheSize and maxEntries must stay declared
     * above these arrays; otherwise their length is read as 0.
     */
    private static String[] encodedStrings = new String[cacheSize];
    private EncryptedStringHolder2[] entries;
    private static long versionSeed = Long.reverse(8398129250820357746L);
    private static String[] decodedStrings = new String[maxEntries];
    private static int stringVersionMax = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Evaluates to 0, so the init loop below runs only once, with i = 0.
     */
    private static int zeroIndex = (0 >>> 13 | 0 << ~13 + 1) & ~0;
    private static int zeroCount = Integer.reverse(0);

    @Override
    public void readEntries(ByteBuf byteBuf, int protocol) {
        // The count is an unsigned 16-bit prefix (0 to 65535), and the array is sized from it
        // before any entry is read.
        int length = byteBuf.readUnsignedShort();
        this.entries = new EncryptedStringHolder2[length];
        for (int i = EntryListCodec.zeroIndex; i < length; ++i) {
            IpAddress keySupplier = IpAddress.read(byteBuf, protocol);
            // stringVersionMin is 3. Below protocol 3 no string is on the wire and the label stays
            // null; this must match stringThreshold in writeEntries.
            String string = protocol >= EntryListCodec.stringVersionMin ? ByteBufCodec.readDefaultString(byteBuf) : null;
            this.entries[i] = new EncryptedStringHolder2(keySupplier, string);
        }
    }

    /**
     * Stores the given array as is; getEntries hands back that same array.
     */
    public EntryListCodec(EncryptedStringHolder2[] entries) {
        this.entries = entries;
    }

    @Override
    public void writeEntries(ByteBuf byteBuf, int i) {
        // writeShort keeps only the low 16 bits, so a count above 65535 would be written wrong and
        // the reader would lose its place. It is rejected here instead.
        if (this.entries.length > EntryListCodec.maxEntryCount) {
            throw new IllegalArgumentException(lookupStringA(EntryListCodec.listLimitCheck, EntryListCodec.encodedKeyBase ^ EntryListCodec.encodedKeyMask) + this.entries.length + lookupStringB(EntryListCodec.stringVersionMax & EntryListCodec.bitMaskAll, EntryListCodec.versionSeed) + EntryListCodec.versionHigh + EntryListCodec.versionLow);
        }
        // entries is null after the no-argument constructor until readEntries runs, so writing
        // first throws a NullPointerException.
        byteBuf.writeShort(this.entries.length);
        EncryptedStringHolder2[] encryptedStringHolder2Array = this.entries;
        int n = encryptedStringHolder2Array.length;
        for (int j = EntryListCodec.zeroCount; j < n; ++j) {
            EncryptedStringHolder2 entry = encryptedStringHolder2Array[j];
            entry.owner.writeTo(byteBuf, i);
            // stringThreshold is 3, the same cut-off readEntries uses, so both sides agree on
            // whether a label follows each entry.
            if (i >= EntryListCodec.stringThreshold) {
                ByteBufCodec.writeString(byteBuf, entry.label);
            }
        }
    }

    public EncryptedStringHolder2[] getEntries() {
        return this.entries;
    }

    public EntryListCodec() {
    }

    /**
     * Runs from the static block. Any failure propagates out of class initialization, so the class
     * fails to load.
     */
    private static void initEncodedStrings() {
        try {
            long l = EntryListCodec.keySeed ^ 0x3411b69f30d0ba5aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (36 + 33), (byte) (37 + 46), (byte) (24 + 23), (byte) (45 + 22), (byte) (13 + 53), (byte) (22 + 45), (byte) (33 + 14), (byte) (17 + 63), 75, (byte) (4 + 63), 83, (byte) (3 + 50), (byte) (36 + 44), (byte) (53 + 44), (byte) (23 + 77), (byte) (19 + 81), (byte) (52 + 53), (byte) (66 + 44), (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (58 + 10), 69, (byte) (67 + 16)}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            // Packs the 64-bit key into 8 bytes, most significant byte first. For example, l << 8
            // >>> 56 yields the second-highest byte.
            arrby[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // Only i = 0 runs, and case 0 fills both slots that a() reads (indices 0 and 1).
            for (int i = 0; i < EntryListCodec.zeroIndex + 1; ++i) {
                switch (i) {
                    case 1:
                        EntryListCodec.encodedStrings[0] = MessageBundleSeven.decode("\u0563\u058d\u0556\u056a\u0576\u056d\u0590\u0597\u0593\u059b\u0579\u056f\u057b\u059c\u0561\u055f\u05a4\u0583\u05a0\u0589\u059c\u05a3\u0584\u059f\u0592\u057f\u0587\u05b4\u057e\u0586\u0588\u0587\u05aa\u05ad\u05a6\u0578\u0587\u058c\u0597\u05a0\u057b\u05b1\u05ad\u0588", (byte) 100, 70);
                        EntryListCodec.encodedStrings[1] = DescriptorStrings.decode("\u0524\u051b\u053c\u0526\u0533\u0560\u0519\u0555\u0556\u0555\u0562\u0529", (byte) 100, 67);
                        continue;
                    case 2:
                        EntryListCodec.encodedStrings[0] = EncodedTextE.decode("\u055b\u0534\u0552\u051d\u0516\u053c\u051f\u0552\u0533\u053a\u051d\u0524\u0518\u0547\u051f\u0548\u0555\u0563\u0564\u0548\u055f\u0547\u0534\u0535", (byte) 100, 68);
                        continue;
                    case 0:
                        EntryListCodec.encodedStrings[0] = EncodedTextD.decode("\u018a\u01b4\u017d\u0191\u019d\u0194\u01b7\u01be\u01ba\u01c2\u01a0\u0196\u01a2\u01c3\u0188\u0186\u01cb\u01aa\u01c7\u01b0\u01c3\u01ca\u01ab\u01c6\u01b9\u01a6\u01ae\u01db\u01a5\u01ad\u01af\u01ae\u01de\u01b0\u01e3\u01d2\u01b8\u01bf\u01a1\u01c6\u01e4\u01a0\u01ba\u01af", (byte) 100, 66);
                        EntryListCodec.encodedStrings[1] = HintText.decode("\u058f\u0592\u0557\u056a\u056e\u058b\u0578\u0594\u055e\u055c\u0573\u0568", (byte) 100, 70);
                        continue;
                    case 4:
                        EntryListCodec.encodedStrings[0] = EncodedTextE.decodeSecond("\u0194\u018f\u01b4\u019b\u01a2\u019b\u01be\u0185\u01bf\u0182\u01c2\u01cc\u01bb\u017f\u01c7\u01a2\u019f\u0199\u01c9\u01cb\u01ae\u01ad\u019a\u019b", (byte) 100, 65);
                }
            }
        } catch (Throwable throwable) {
            // Throws the original exception unwrapped, checked or not.
            throw EntryListCodec.rethrowUnchecked(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap for the string call sites; found by the name "c" in bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the call-site type, which lookupStringA and
            // lookupStringB then invoke with invokeExact.
            return new MutableCallSite(lookup.findStatic(EntryListCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.decode("\u0535\u0557\u0559\u0539\u055d\u057c\u0574\u058a\u0576\u0545\u0583\u0579\u0587\u0581\u054a\u056f\u0591\u0590\u0588\u058e\u0588\u055d", (byte) 81, 70), EntryListCodec.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(EncodedTextP.decode("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u087d\u0876\u0863\u0873\u087d\u0874\u085c\u0885\u0883\u0887\u0876\u088a\u0879\u088f\u0503", (byte) 81, 68) + name + EncodedTextL.decode("\u0547", (byte) 81, 70) + type.toString(), exception);
        }
    }

    // Decrypts and caches a string; the bootstrap method looks it up by the name "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Must combine with the key the same way initEncodedStrings does, or the derived DES key
        // differs and doFinal fails.
        long l = key ^ 0x14L ^ 0x3411b69f30d0ba5aL;
        // Each slot is decrypted at most once per successful call; later calls return the cached
        // text. Only indices 0 and 1 exist.
        if (EntryListCodec.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (44 + 25), (byte) (22 + 61), (byte) (24 + 23), (byte) (19 + 48), (byte) (61 + 5), (byte) (6 + 61), (byte) (40 + 7), (byte) (52 + 28), (byte) (40 + 35), (byte) (57 + 10), (byte) (43 + 40), (byte) (18 + 35), (byte) (22 + 58), (byte) (8 + 89), (byte) (10 + 90), 100, 105, (byte) (74 + 36), (byte) (72 + 31)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (38 + 31), 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(EncodedTextD.decodeMessage("\u04f9\u0506\u0505\u04c8\u0508\u0504\u04ff\u0508\u0513\u0502\u04cf\u0502\u0510\u0517\u050d\u0507\u0515\u051b\u04d7\u086b\u0864\u0851\u0861\u086b\u0862\u084a\u0873\u0871\u0875\u0864\u0878\u0867\u087d", (byte) 75, 67));
            }
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            EntryListCodec.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(EntryListCodec.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return EntryListCodec.decodedStrings[index];
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle. A lookup failure is stored too, so every later call
        // rethrows the same error without retrying.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EntryListCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class,  MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType stringCallType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String lookupStringA(int id, long key) {
        // Cell 0 belongs to lookupStringA and cell 2 to lookupStringB. Sharing a cell would return
        // the wrong call site.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. site() has already checked that
            // the target matches stringCallType.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String lookupStringB(int id, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    static {
        EntryListCodec.initEncodedStrings();
    }

    /**
     * Caches one value or one linkage error per cell. This is used to resolve each call site once.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet means the first result stored wins. A thread that loses the race gets
            // the stored cell, not its own result.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the MethodType passed by the caller. A result that is not a
                // CallSite of exactly that type is refused.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(...).invoke casts the bootstrap result to the class in arguments[2].
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // An existing LinkageError cause is returned as it is, without wrapping it again.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Keeps the deepest available cause: the original cause if there is one, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
