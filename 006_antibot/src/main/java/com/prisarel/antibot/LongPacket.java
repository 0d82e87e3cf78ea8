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
import java.security.Key;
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

/**
 * Keep-alive packet that carries one long value. The static fields are only used to build its
 * toString text.
 */
public class LongPacket implements Handler2, Provider {
    private static int decryptedCount;
    private static String[] encryptedStrings;
    private static long keySeed;
    private static long suffixKey;
    private static long prefixKey;
    private long value;
    private static int suffixIndex;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static int prefixIndex = Integer.reverse(0);
    private static long suffixMask;

    private static void initStrings() {
        try {
            // The seed is XORed with the same constant that a() applies, so both paths derive
            // their keys the same way.
            keySeed = 733938899482894638L;
            long key = keySeed ^ 0x579900996f07b0e6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            // The 8-byte key is taken big-endian from the long. For example, 0x0102030405060708
            // gives the bytes 01 02 03 04 05 06 07 08.
            SecretKey secretKey = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8))
                    .generateSecret(new DESKeySpec(new byte[]{(byte)((int)(key >>> 56)), (byte)((int)(key << 8 >>> 56)), (byte)((int)(key << 16 >>> 56)), (byte)((int)(key << 24 >>> 56)), (byte)((int)(key << 32 >>> 56)), (byte)((int)(key << 40 >>> 56)), (byte)((int)(key << 48 >>> 56)), (byte)((int)(key << 56 >>> 56))}));
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is all zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            short count = 1;
            int index = 0;

            while(index < count) {
                switch (index) {
                    case 0:
                        // Every slot written here must be below encryptedCount, which is 2.
                        encryptedStrings[0] = CipherStringsOne.decode("\u058b\u0576\u0579\u059b\u056e\u0579\u0592\u055d\u05a0\u0599\u0562\u0573\u0582\u0593\u0567\u0561\u057c\u05aa\u05aa\u0579\u059e\u0589\u0589\u05ac\u05a0\u0589\u0565\u05b0\u056b\u056c\u05b6\u05b1", (byte)100, 70);
                        encryptedStrings[1] = EncodedStrings09.decode("\u0598\u0562\u0553\u0594\u0598\u0572\u059c\u0589\u0590\u056a\u055a\u0568", (byte)100, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStringsEight.decode("\u058b\u0576\u0579\u059b\u056e\u0579\u0592\u055d\u05a0\u0599\u0562\u0573\u0582\u0593\u0567\u0561\u057c\u05aa\u05aa\u0579\u059e\u0587\u05ad\u0587\u05a3\u059a\u0569\u059e\u0595\u05a4\u0592\u0593", (byte)100, 69);
                        encryptedStrings[1] = DecoderTwo.decode("\u017a\u01b4\u01b0\u01a0\u019f\u01bb\u01bc\u01c8\u0199\u0189\u01c4\u018f", (byte)100, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageStringsH.decode("\u01b1\u0173\u018f\u01a0\u019f\u01b6\u01bf\u0182\u0193\u01c2\u01b8\u0186\u0183\u01bd\u01ad\u01cd\u01a6\u01a1\u019e\u01ab\u01b2\u01ab\u018e\u01d8\u0194\u01ae\u01a8\u01cf\u01d1\u01ad\u01d7\u01b3", (byte)100, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherStringsFive.decode("\u0552\u0555\u0555\u0559\u0517\u053f\u053a\u0553\u054f\u051a\u0554\u051e\u0542\u0552\u0557\u0546\u051c\u0525\u055f\u0539\u053e\u0547\u0534\u0535", (byte)100, 67);
                        break;
                    default:
                }

                ++index;
            }

        } catch (Throwable thrown) {
            // Any checked exception escapes unwrapped, so class initialization fails with it.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is reduced by 51 and the shared constant before use, so callers must pass a key
        // already offset to match.
        long derivedKey = key ^ 51L ^ 0x579900996f07b0e6L;
        // A slot is decrypted only on its first request and then served from decryptedStrings. A
        // null slot means it has not been decrypted yet.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures to obtain the cipher or key factory are wrapped here. Key and
                // padding errors leave through the declared checked exceptions.
                throw new RuntimeException(CipherStringsTen.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u082b\u0857\u082c\u0854\u0864\u083c\u084e\u0859\u085d\u0866\u085a\u084b\u085b", (byte)69, 67));
            }

            Key secretKey = keyFactory.generateSecret(new DESKeySpec(new byte[]{(byte)((int)(derivedKey >>> 56)), (byte)((int)(derivedKey << 8 >>> 56)), (byte)((int)(derivedKey << 16 >>> 56)), (byte)((int)(derivedKey << 24 >>> 56)), (byte)((int)(derivedKey << 32 >>> 56)), (byte)((int)(derivedKey << 40 >>> 56)), (byte)((int)(derivedKey << 48 >>> 56)), (byte)((int)(derivedKey << 56 >>> 56))}));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    static {
        // Both string arrays must be allocated before initStrings() runs, because it writes into
        // encryptedStrings by index.
        prefixKey = Long.reverse(-5150110839635774384L);
        // Shift counts are masked to 5 bits, so this is 2^30 >>> 30 | 2^30 << 2. That gives 1 | 0,
        // which is 1.
        suffixIndex = 1073741824 >>> 254 | 1073741824 << -254;
        suffixKey = Long.reverse(8396716839494677584L);
        suffixMask = Long.reverse(-3746994889972252672L);
        // Integer.reverse moves bit 30 to bit 1, so both arrays get length 2.
        encryptedCount = Integer.reverse(1073741824);
        decryptedCount = Integer.reverse(1073741824);
        encryptedStrings = new String[encryptedCount];
        decryptedStrings = new String[decryptedCount];
        initStrings();
    }

    @Override
    public Section getPacketType() {
        return Section.KEEP_ALIVE;
    }

    // From LONG_KEEP_ALIVE on the value is a full long, before that a VarInt
    @Override
    public void write(ByteBuf buf, CaptchaPart version) {
        if (version.isAtLeast(CaptchaPart.LONG_KEEP_ALIVE)) {
            buf.writeLong(this.value);
        } else {
            // Before LONG_KEEP_ALIVE only the low 32 bits are sent. For example, 0x100000005 goes
            // out as 5.
            VarIntWriter.writeVarInt(buf, (int)this.value);
        }

    }

    @Override
    public void read(ByteBuf buf, CaptchaPart version) {
        this.value = version.isAtLeast(CaptchaPart.LONG_KEEP_ALIVE) ? buf.readLong() : VarIntWriter.readVarInt(buf);
    }

    /**
     * Bootstrap method: it binds a MutableCallSite to the static a and adapts it to the requested
     * type. Failures report the name and type.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LongPacket.class, "a", MethodType.fromMethodDescriptorString(EncodedStrings05.decode("\u052a\u054c\u054e\u052e\u0552\u0571\u0569\u057f\u056b\u053a\u0578\u056e\u057c\u0576\u053f\u0564\u0586\u0585\u057d\u0583\u057d\u0552", (byte)70, 69), LongPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DecoderNine.decode("\u0565\u0572\u0571\u0534\u0574\u0570\u056b\u0574\u057f\u056e\u053b\u056e\u057c\u0583\u0579\u0573\u0581\u0587\u0543\u08a9\u08d5\u08aa\u08d2\u08e2\u08ba\u08cc\u08d7\u08db\u08e4\u08d8\u08c9\u08d9\u055c", (byte)70, 69) + name + DecoderEight.decode("\u04c1", (byte)70, 67) + type.toString(), e);
        }
    }

    public long getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // The suffix key is XORed with suffixMask first. The prefix key is passed as stored.
        return formatPrefix(prefixIndex, prefixKey) + this.getValue() + formatSuffix(suffixIndex, suffixKey ^ suffixMask);
    }

    public LongPacket(long value) {
        this.value = value;
    }

    /**
     * Leaves value at 0 until read() fills it.
     */
    public LongPacket() {
    }

    /**
     * The generic cast lets a checked Throwable be thrown without declaring it. The return type
     * only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
    private static String formatPrefix(int index, long key) {
        // Cell 0 holds this call site once linked. A linkage failure is cached as well, so every
        // later call rethrows the same error.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target to be exactly (int, long) -> String. site() checks this
            // against stringType().
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by both string call sites.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LongPacket.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }
    private static String formatSuffix(int index, long key) {
        // Same pattern as formatPrefix, but it uses cell 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Holds a linked call site or method handle, or the error from linking it
    private static final class CallSiteLinker {
        final static AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first result stored in a cell stand. Returning cells.get
         * makes racing callers all see that winner.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linkage error is rethrown on each access instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged. Any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // identity of arguments[2] checks the result's class, so a mismatch surfaces
                    // as a BootstrapMethodError.
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The cause is the original exception's cause when it has one, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        static {
            // One slot per cell index used above: 0 prefix site, 1 bootstrap handle, 2 suffix
            // site.
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
