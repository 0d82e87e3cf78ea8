/*
 * Represents one float value as an NBT tag: read turns four bytes from a DataInputStream into a
 * new FloatTag, write emits the same four bytes, and equals and hashCode work on the stored value.
 * The text that getTagName, getName, getSuffix and the read error path report is not held as
 * literals. Each of those comes from a private site method that links a call site once per slot,
 * then calls its target with an index and a key. bootstrap builds such a site whose target is
 * a(int, long), which DES-decrypts one Base64 entry of encodedStrings6 and caches it in
 * decodedStrings.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderE;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FloatTag extends NbtTag {

    private static long seedA;

    private static int encodedStringCount;

    /**
     * The only instance state; it is final, so a tag never changes after construction.
     */
    public final float value;

    private static long typeKeyB;

    /**
     * Holds the decrypted text by index; null means not yet decrypted. It has the same length as
     * encodedStrings6.
     */
    private static String[] decodedStrings;

    private static String[] encodedStrings6;

    private static int equalsFlagsLo;

    private static int equalsFlagsHi;

    private static int stringCacheSize;

    private static long nameKeyA;

    private static long nameKeyB;

    private static long suffixKey;

    private static long seedB;

    private static int suffixSiteFlag;

    private static int suffixSiteMask;

    private static long initKey;

    /**
     * Works out to 0, the index that errorSite passes when read fails.
     */
    private static int errorSiteId = 0 >>> 197 | 0 << ~197 + 1;

    private static long typeKeyA;

    private static int nameSiteId;

    private static int typeId;

    private static int typeSiteId;

    static {
        seedA = Long.reverse(-1303362818641627214L);
        seedB = Long.reverse(-6052837899185946624L);
        suffixSiteFlag = Integer.reverse(-2147483648);
        suffixSiteMask = -1 >>> 247 | -1 << ~247 + 1;
        suffixKey = Long.reverse(4749475080544319410L);
        nameSiteId = Integer.reverse(1073741824);
        nameKeyA = Long.reverse(-1303362818641627214L);
        nameKeyB = Long.reverse(-6052837899185946624L);
        typeSiteId = Integer.reverse(-1073741824);
        typeKeyA = Long.reverse(-1303362818641627214L);
        typeKeyB = Long.reverse(-6052837899185946624L);
        // Rotating 80 right by 36 (taken as 4) gives 5, and the left part shifts out to 0. The
        // result 5 is what getId returns.
        typeId = (80 >>> 36 | 80 << -36) & ~0;
        equalsFlagsLo = Integer.reverse(0);
        // 536870912 is 2^29. Shifting it right by 61 (taken as 29) gives 1, and the left shift by
        // 3 overflows to 0, so this is 1 while equalsFlagsLo is 0.
        equalsFlagsHi = 536870912 >>> 61 | 536870912 << -61;
        // Reversing bit 29 gives bit 2, so both arrays have length 4, covering indices 0 to 3.
        stringCacheSize = Integer.reverse(536870912);
        encodedStringCount = Integer.reverse(536870912);
        decodedStrings = new String[stringCacheSize];
        encodedStrings6 = new String[encodedStringCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings6.
        initStrings();
    }

public String getTagName() {
    // nameSiteId is Integer.reverse(2^30), which is 2, so this asks for entry 2.
    return tagNameSite(nameSiteId, nameKeyA ^ nameKeyB);
}

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public float getFloatValue() {
        return this.getValue();
    }

    @Override
public String getName() {
    // typeSiteId reverses 0xC0000000 to 3, so this asks for entry 3.
    return nameSite(typeSiteId, typeKeyA ^ typeKeyB);
}

    // Looked up by the name "a" from the bootstrap method.
    private static String a(int index, long mask)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The key is rebuilt from the caller's mask, so the same index decrypts correctly only
        // with the key the calling site supplies.
        long keyMask = mask ^ 53L ^ 0x9341a95300168be9L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        CipherErrorDecoder.decode("", (byte) 116, 68));
            }
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first; for example, 0x0102030405060708 gives the
            // key bytes 01 through 08 in order.
            keyBytes[0] = (byte) (keyMask >>> 56 & 255L);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMask << i * 8 >>> 56 & 255L);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(dks);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The plaintext is decoded as UTF-8 and stored at the same index it was read from.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings6[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
public boolean equals(Object obj) {
    // Reading the flags, equalsFlagsLo is 0 and equalsFlagsHi is 1. The result is false when obj
    // is another object that is not a FloatTag or holds a different value, and true otherwise,
    // including when obj is this same instance.
    return this != obj && (!(obj instanceof FloatTag) || ((FloatTag) obj).value != this.value) ? (equalsFlagsLo & 1) != 0 : (equalsFlagsHi & 1) != 0;
}

    public float getValue() {
        return this.value;
    }

    @Override
public String getSuffix() {
    // suffixSiteFlag is 1 and suffixSiteMask is all ones, so the index is 1. The float is appended
    // using Java's string conversion, for example 2.5f becomes "2.5".
    return suffixSite(suffixSiteFlag & suffixSiteMask, suffixKey) + this.getValue();
}

    private static void initStrings() {
        try {
            initKey = 5615872875205597111L;
            long keyMask = initKey ^ 0x9341a95300168be9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMask >>> 56 & 255L);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMask << i * 8 >>> 56 & 255L);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(dks);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // With a count of 1 only j = 0 runs, so the case 0 assignments fill all four slots.
            int blockCount = 1;
            for (int j = 0; j < blockCount; j++) {
                int blockIndex = j;
                switch (blockIndex) {
                case 0:
                    encodedStrings6[0] = StringDecoderG.decode("", (byte) 59, 65);
                    encodedStrings6[1] = StringDecoderA4.decode("", (byte) 59, 67);
                    encodedStrings6[2] = StringDecoderG.decode("", (byte) 59, 65);
                    encodedStrings6[3] = StringDecoderE.decode("", (byte) 59, 68);
                    break;
                case 1:
                    encodedStrings6[0] = StringDecoder.decode("", (byte) 59, 67);
                    encodedStrings6[1] = StringDecoderB3.decode("", (byte) 59, 65);
                    encodedStrings6[2] = StringDecoderA3.decode("", (byte) 59, 66);
                    encodedStrings6[3] = StringDecoderA2.decode("", (byte) 59, 70);
                    break;
                case 2:
                    encodedStrings6[0] = StringDecoderG.decode("", (byte) 59, 65);
                    break;
                case 4:
                    encodedStrings6[0] = DescriptorDecryptor.decode("", (byte) 59, 69);
                    break;
                }
            }
        } catch (Throwable throwable) {
            // Passes any failure on unchanged, checked ones included, so class initialization
            // fails with the original cause.
            throw rethrow(throwable);
        }
    }

    @Override
public float identityFloat(float value) {
    // The argument is ignored; the stored value is returned.
    return this.getValue();
}

    // Bootstrap method that links the string call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Class<FloatTag> nbtMethodHandleExchanger = FloatTag.class;
            byte[] nameBytes = new byte[1];
            nameBytes[0] = 97;
            // The found handle is adapted with asType to the type the call site asks for and then
            // wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(nbtMethodHandleExchanger, new String(nameBytes, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.decode("", (byte) 119, 67), FloatTag.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // On failure the requested name and type are put into the message, and the original
            // exception is kept as the cause.
            throw new RuntimeException(
                    StringDecoderA3.decrypt("", (byte) 119, 68) + name + StringDecoderC.decode("", (byte) 119, 65) + type.toString(), exception);
        }
    }

    public static NbtTag read(DataInputStream in) {
        try {
            return new FloatTag(in.readFloat());
        } catch (IOException e) {
            // An IOException does not propagate. The caller gets an EncodedStrings tag made of a
            // looked-up prefix and the exception message instead.
            return new EncodedStrings(errorSite(errorSiteId, seedA ^ seedB) + e.getMessage());
        }
    }

    @Override
public int hashCode() {
    // Uses the raw bits, so two tags with the same bit pattern always hash alike.
    return Float.floatToRawIntBits(this.value);
}

    @Override
    public int getId() {
        return typeId;
    }

    @Override
public void write(DataOutputStream out) throws IOException {
    out.writeFloat(this.getValue());
}

    /**
     * Generic erasure lets a checked throwable leave without being declared. The return type lets
     * callers write throw rethrow(x) so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable caught) throws T {
        throw (T) caught;
    }

    private static String tagNameSite(int index, long mask) {
            // Slot 0 belongs to this method. Slot 1 holds the bootstrap handle and slots 2 to 4
            // hold the other site methods, so no two share a cell.
            Linkage linkage = Linkage.cells.get(0);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(0, null, error);
                }
            }
            try {
                // invokeExact needs the target to be exactly (int, long)String, which Linkage.site
                // checks when linking.
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, mask);
            } catch (Throwable caught) {
                throw Linkage.pass(caught);
            }
        }

    private static MethodHandle bootstrapHandle() {
            Linkage linkage = Linkage.cells.get(1);
            if (linkage == null) {
                try {
                    // Both failure kinds are cached too, so every later call rethrows the same
                    // error instead of retrying the lookup.
                    linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(FloatTag.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linkage = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linkage = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linkage.get();
        }

    private static MethodType bootstrapType() {
            Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, types);
        }

    private static MethodType stringIntLongType() {
            Class<?>[] types = {int.class, long.class};
            return MethodType.methodType(String.class, types);
        }

    /**
     * This works like tagNameSite but uses its own cell, slot 2.
     */
    private static String nameSite(int index, long mask) {
            Linkage linkage = Linkage.cells.get(2);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, mask);
            } catch (Throwable caught) {
                throw Linkage.pass(caught);
            }
        }

    /**
     * This works like tagNameSite but uses slot 3.
     */
    private static String suffixSite(int index, long mask) {
            Linkage linkage = Linkage.cells.get(3);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(3, null, error);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, mask);
            } catch (Throwable caught) {
                throw Linkage.pass(caught);
            }
        }

    /**
     * This works like tagNameSite but uses slot 4, the last of the five cells.
     */
    private static String errorSite(int index, long mask) {
            Linkage linkage = Linkage.cells.get(4);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, mask);
            } catch (Throwable caught) {
                throw Linkage.pass(caught);
            }
        }

/**
 * Caches the result of each one-time linking step, or the LinkageError it raised, in a fixed slot
 * shared by all threads.
 */
private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first Linkage stored in a slot win. A thread that loses
            // the race reads back and uses the winner's entry, so all threads see one result per
            // slot.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object site = factory.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller asked for; a site whose target differs
                // is rejected before it is cached.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static Object constant(MethodHandle factory, Object... arguments) {
            try {
                // The factory must take at least two parameters with a Lookup first. Its result is
                // then passed through an identity handle for the class in arguments[2].
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(factory.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the later checks override the
            // default IncompatibleClassChangeError, so the most specific matching type is used.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the wrapped exception's own cause when it has one, and the exception
            // itself otherwise.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
            throw (T) caught;
        }
    }
}
