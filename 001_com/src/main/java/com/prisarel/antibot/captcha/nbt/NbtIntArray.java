package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ActionTextDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds an array of ints as a tag. It writes and reads the tag as a big-endian int count followed
 * by that many ints, and it compares and hashes by array content. Its text outputs (suffix, label,
 * tag name and read-error prefix) come from a four-slot table of Base64 ciphertexts that
 * initStrings7 fills during class initialization. Each call* method goes through a call site that
 * is linked on first use and targets method a, which decrypts one slot on its first request and
 * caches the plain text. CallSiteLinkage stores each linkage result once per cell, and a failure
 * to link is kept and rethrown on later calls.
 */
public class NbtIntArray extends NbtTag {
    private static int readStartIndex = (0) >>> 225 | (0) << -225;
    private static int errorOffset = 0 >>> 6 | 0 << ~6 + 1;
    private static long keyLowA = Long.reverse(-4026403407878207030L);
    private static long keyLow = Long.reverse(-5620492334958379008L);
    private static int writeStartIndex = Integer.reverse(0);
    /**
     * The two shifts act as a rotation: 2^25 shifted right by 151 mod 32 = 23 gives 4, and the
     * left shift by 9 overflows to 0. skipArray therefore skips 4 bytes per declared int.
     */
    private static int skipMultiplier = (33554432) >>> 151 | (33554432) << -151;
    /**
     * Works out to 1: 8 >>> 3 is 1, and 8 << 29 overflows to 0. This selects slot 1 of the string
     * table for getSuffix.
     */
    private static int toStringSeed = (8) >>> 3 | (8) << ~3 + 1;
    private static long toStringKey = Long.reverse(8799848330872965578L);
    /**
     * Integer.reverse moves bit 30 to bit 1, which gives 2, the slot getTagName uses.
     */
    private static int tagSeed = Integer.reverse(1073741824);
    private static long tagKey = Long.reverse(8799848330872965578L);
    /**
     * Works out to 3 (0x03000000 >>> 24), the slot getLabel uses.
     */
    private static int labelSeed = (50331648) >>> 184 | (50331648) << -184 & ~0;
    private static long labelKey = Long.reverse(-4026403407878207030L);
    private static long labelKeyHigh = Long.reverse(-5620492334958379008L);
    /**
     * Rotating 0x60000001 left by 3 gives 0xB, so getId returns 11.
     */
    private static int sizeValue = (1610612737) >>> 157 | (1610612737) << -157 & ~0;
    /**
     * Reversing the sign bit gives 1, so the low-bit tests in equals and hasFlagB read true. The
     * zero-valued flags read false.
     */
    private static int equalFlagTrue = Integer.reverse(Integer.MIN_VALUE);
    private static int validFlagFalse = Integer.reverse(0);
    private static int equalFlagSet = Integer.reverse(Integer.MIN_VALUE);
    private static int equalFlagFalse = (0) >>> 41 | (0) << -41 & ~0;
    /**
     * This size and stringCapacity both work out to 4, so the cache and the ciphertext arrays
     * share slots 0 to 3, indexed by the seed values above.
     */
    private static int stringCacheSize = 4194304 >>> 244 | 4194304 << ~ 244 + 1 & ~0;
    private static String[] decodedStrings6;
    private static String[] encryptedStrings;
    private static int stringCapacity = Integer.reverse(536870912);
    private static long seedKey;
    /**
     * The reference is final but the elements are not, and newIntBuffer, copyInts and getValues
     * all hand out this same array.
     */
    public final int[] values;

    static {
        // Both arrays must exist before initStrings7 runs, because it writes into encryptedStrings
        // and method a later reads both.
        decodedStrings6 = new String[stringCacheSize];
        encryptedStrings = new String[stringCapacity];
        initStrings7();
    }

    public NbtIntArray(int[] values) {
        this.values = values;
    }

    public int[] getValues() {
        return this.values;
    }

    @Override
    public String getSuffix() {
        // Appends the element count to the text decrypted from slot 1. For example, a 5-element
        // array yields that text followed by "5".
        return NbtIntArray.callSuffix(toStringSeed, toStringKey) + this.values.length;
    }

    @Override
    public boolean equals(Object object) {
        // The identity check short-circuits. Otherwise the other object must be an NbtIntArray
        // with element-wise equal contents, which agrees with hashCode's use of Arrays.hashCode.
        return this == object || (object instanceof NbtIntArray && Arrays.equals(((NbtIntArray) object).values, this.values)) ? (equalFlagSet & 1) != 0 : (equalFlagFalse & 1) != 0;
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every caller's key passes through this XOR before key bytes are taken. initStrings7 uses
        // the same mask but without 0x4d.
        long mixedKey = key ^ 0x4dL ^ 0x39622670658af538L;
        // Decryption happens only on a cache miss. Later calls for the same index return the
        // stored string without touching the cipher.
        if (decodedStrings6[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // If either algorithm lookup fails, the checked failure is replaced by an
                // unchecked RuntimeException.
                throw new RuntimeException(Base64Decoder.decode("",(byte)126,65));
            }
            // The bytes are taken big-endian. Byte i is (key << 8i) >>> 56, so a key
            // 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the secret is generated from the eight key bytes
            // through a DESKeySpec.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's text is Base64-decoded, decrypted and read as UTF-8. A missing or
            // malformed slot surfaces as an exception from the decoder or from doFinal.
            NbtIntArray.decodedStrings6[index] = new String(cipher.doFinal(Base64.getDecoder().decode(NbtIntArray.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return NbtIntArray.decodedStrings6[index];
    }

    static void skipArray(DataInputStream dataInputStream) {
        try {
            // The declared count is multiplied by 4 to get bytes. An IOException is swallowed, so
            // a truncated stream just ends the skip.
            dataInputStream.skipBytes(dataInputStream.readInt() * skipMultiplier);
        } catch (IOException e) {}
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // The count goes first so that read can size its array. Each int is written big-endian by
        // DataOutputStream.
        dataOutputStream.writeInt(this.values.length);
        for (int i = writeStartIndex; i < this.values.length; ++i) {
            dataOutputStream.writeInt(this.values[i]);
        }
    }

    public String getLabel() {
        // Uses slot 3, with the key formed by XORing two stored halves.
        return NbtIntArray.callLabel(labelSeed, labelKey ^ labelKeyHigh);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Binds the name "a" with a descriptor decoded at run time. asType then adapts the
            // handle to the type the call site asked for, and the handle is wrapped in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(NbtIntArray.class, new String(new byte[]{
                97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ButtonStrings.decodeDescriptor("",(byte)45,67), NbtIntArray.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The failure message carries the requested name and type, with the original exception
            // as its cause.
            throw new RuntimeException(CipherErrorTextDecoder.decode("",(byte)45,66) + string + StringDecoderA.decode("",(byte)45,70) + methodType.toString(), exception);
        }
    }

    private static void initStrings7() {
        try {
            // seedKey must be set here because static initializers run in order and this method
            // fills the table.
            seedKey = 6022156540309075987L;
            long key = seedKey ^ 0x39622670658af538L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, only round 0 runs, which fills slots 0 to 3.
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        encryptedStrings[0] = MessageDecoder2.decode("",(byte)101,67);
                        encryptedStrings[1] = ArrayTextDecoder.decode("",(byte)101,69);
                        encryptedStrings[2] = ButtonStrings.decode("",(byte)101,68);
                        encryptedStrings[3] = StringDecoderB.decode("",(byte)101,65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ActionTextDecoder.decode("",(byte)101,68);
                        encryptedStrings[1] = StringDecryptor4.decode("",(byte)101,70);
                        encryptedStrings[2] = CipherStringsD.decode("",(byte)101,65);
                        encryptedStrings[3] = StringDecryptorD.decode("",(byte)101,66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = MessageDecoder2.decodeAlternate("",(byte)101,65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ActionTextDecoder.decode("",(byte)101,68);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked ones included, so class
            // initialization fails with it.
            throw NbtIntArray.rethrow(throwable);
        }
    }

    public static NbtTag read(DataInputStream dataInputStream) {
        try {
            int length = dataInputStream.readInt();
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // The first allocation is capped at 1024 ints, so a huge declared length costs memory
            // only as ints actually arrive.
            int[] values = new int[Math.min(length, 1024)];
            for (int i = readStartIndex; i < length; ++i) {
                if (i >= values.length) {
                    // Capacity doubles but never passes length. For length 3000: 1024 grows to
                    // 2048 at i=1024, then to min(3000, 4096) = 3000 at i=2048.
                    values = Arrays.copyOf(values, (int) Math.min((long) length, Math.max((long) values.length * 2, (long) i + 1)));
                }
                values[i] = dataInputStream.readInt();
            }
            return new NbtIntArray(values);
        } catch (IOException e) {
            // A negative length or an early end of stream becomes a CaptchaMessage tag instead of
            // being thrown. Its text is slot 0 followed by the exception message.
            return new CaptchaMessage(callReadError(errorOffset, keyLowA ^ keyLow) + e.getMessage());
        }
    }

    @Override
    public String getTagName() {
        // Uses slot 2 of the string table.
        return NbtIntArray.callTagName(tagSeed, tagKey);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values);
    }

    @Override
    public int[] newIntBuffer() {
        // Hands out the backing array, so writes by the caller change this tag and its hashCode.
        return this.values;
    }

    @Override
    public int[] copyInts(int[] array) {
        // The argument is ignored, and the backing array is returned as in newIntBuffer.
        return this.values;
    }

    @Override
    public int getId() {
        return sizeValue;
    }

    @Override
    public boolean hasFlagB(int minLength) {
        // True when the array has at least minLength elements. For example, length 4 with
        // minLength 5 gives false.
        return this.values.length >= minLength ? (equalFlagTrue & 1) != 0 : (validFlagFalse & 1) != 0;
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is rethrown as is. The return
     * type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteLinkage {
        /**
         * There are five cells: 0 suffix, 1 bootstrap handle, 2 label, 3 read error and 4 tag
         * name.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet means the first stored linkage wins when threads race. Each caller
            // then gets the stored winner, not its own result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link stays failed for that
            // cell.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and requested type, in that order. The result must be
                // a CallSite whose target type equals args[2].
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
                // Non-Error failures, including the WrongMethodTypeException above, are wrapped in
                // BootstrapMethodError. Errors pass through as is.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. The result
                // is then passed through identity on args[2], which casts it to that class.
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

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by a more specific error for each of the
            // three reflective types.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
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
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String callSuffix(int seed, long key) {
        // Cell 0 is linked on the first call, through the shared bootstrap handle, with the (int,
        // long) String type.
        NbtIntArray.CallSiteLinkage linkage = NbtIntArray.CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = NbtIntArray.CallSiteLinkage.keep(0, NbtIntArray.CallSiteLinkage.site(NbtIntArray.handle(), MethodHandles.lookup(), "", NbtIntArray.callSiteType()), null);
            } catch (LinkageError e) {
                linkage = NbtIntArray.CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which callSiteType
            // supplies and bootstrap's asType guarantees. The seed is the slot index passed to
            // method a.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw NbtIntArray.CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle handle() {
        NbtIntArray.CallSiteLinkage linkage = NbtIntArray.CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up a static method with bootstrapType's signature. A reflective failure is
                // converted by failure() and cached like a LinkageError.
                linkage = NbtIntArray.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NbtIntArray.class, "", NbtIntArray.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = NbtIntArray.CallSiteLinkage.keep(1, null, NbtIntArray.CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = NbtIntArray.CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String callLabel(int seed, long key) {
        // This uses the same linking pattern as callSuffix, on cell 2.
        NbtIntArray.CallSiteLinkage linkage = NbtIntArray.CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = NbtIntArray.CallSiteLinkage.keep(2, NbtIntArray.CallSiteLinkage.site(NbtIntArray.handle(), MethodHandles.lookup(), "", NbtIntArray.callSiteType()), null);
            } catch (LinkageError e) {
                linkage = NbtIntArray.CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw NbtIntArray.CallSiteLinkage.pass(e);
        }
    }

    private static String callReadError(int seed, long key) {
        // This uses the same linking pattern, on cell 3, and feeds the error text used by read.
        NbtIntArray.CallSiteLinkage linkage = NbtIntArray.CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = NbtIntArray.CallSiteLinkage.keep(3, NbtIntArray.CallSiteLinkage.site(NbtIntArray.handle(), MethodHandles.lookup(), "", NbtIntArray.callSiteType()), null);
            } catch (LinkageError e) {
                linkage = NbtIntArray.CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw NbtIntArray.CallSiteLinkage.pass(e);
        }
    }

    private static String callTagName(int seed, long key) {
        // This uses the same linking pattern, on cell 4, for getTagName.
        NbtIntArray.CallSiteLinkage linkage = NbtIntArray.CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = NbtIntArray.CallSiteLinkage.keep(4, NbtIntArray.CallSiteLinkage.site(NbtIntArray.handle(), MethodHandles.lookup(), "", NbtIntArray.callSiteType()), null);
            } catch (LinkageError e) {
                linkage = NbtIntArray.CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable e) {
            throw NbtIntArray.CallSiteLinkage.pass(e);
        }
    }
}
