/*
 * Holds one signed 16-bit value as a tag that can write itself to a data stream and read itself
 * back from one. Equality, hashing and its truth tests all come from that value. Its name, label,
 * suffix and read-error prefix are not stored as plain text: each comes from one of four Base64
 * ciphertexts that the static block fills in, and each is decrypted by a on first use. Every text
 * getter calls a private site method that, on its first call, builds a call site aimed at a and
 * keeps it in a shared five-slot cache, which later calls reuse. The static block must size and
 * fill the string arrays before any getter runs, and JVM class initialization ensures that order.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorL;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringCipherC;
import com.prisarel.antibot.StringCipherA;
import com.prisarel.antibot.StringCipherA2;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.StringCipherI;
import com.prisarel.antibot.ChatTextDecoder;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates getValue and a constructor taking the single final field, which read uses to
 * build instances.
 */
@Getter
@RequiredArgsConstructor
public class ShortTag extends NbtTag {

    /**
     * Final, so equals and hashCode stay stable for the lifetime of a tag.
     */
    public final short value;

    /**
     * The static int and long fields below are computed once in the static block and act as flags,
     * indexes, array sizes and keys; their traced values are given where they are used.
     */
    private static int maskB;

    private static int eqFlag;

    private static int boolTrue;

    private static int trueFlag;

    private static int hashFlag;

    private static int boolFalse2;

    private static int boolOther;

    private static int boolFalse;

    private static int typeFlag;

    private static int cacheSize3;

    private static int encodedSize;

    private static long seedD;

    private static int mask;

    private static int mask2;

    private static int mask3;

    private static int mask4;

    private static int seedA;

    private static long seedB;

    private static long seedC;

    private static long keyA;

    /**
     * Per-index cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Base64 ciphertexts for text indexes 0 to 3, filled by initStrings.
     */
    private static String[] encodedStrings3;

    private static long cipherKey;

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // writeShort writes two bytes with the high byte first, matching the readShort in read.
        dos.writeShort(getValue());
    }

    @Override
    public short getShortValue() {
        return getValue();
    }

    @Override
    public int getId() {
        // hashFlag is Integer.reverse(1 << 30), which moves bit 30 to bit 1, so the id is 2 for
        // every instance.
        return hashFlag;
    }

    @Override
    public String getSuffix() {
        // typeFlag is Integer.reverse(Integer.MIN_VALUE) = 1, so the decimal value is appended to
        // the text at index 1; for a value of -5 the result ends in "-5".
        return suffixSite(typeFlag, seedB) + getValue();
    }

    @Override
    public String getName() {
        // mask2 rotates 49152 (0xC000) right by 174, which is 14 bits after taking it mod 32,
        // giving 3; mask4 is -1, so the AND leaves index 3.
        return nameSite(mask2 & mask4, keyA);
    }

    public String getLabel() {
        // seedA works out to 2 and mask3 to -1, so this is the decrypted text at index 2, keyed
        // with seedC.
        return labelSite(seedA & mask3, seedC);
    }

    @Override
    public boolean isSet() {
        // boolOther is 512 rotated right by 9 (73 mod 32), giving 1, and boolFalse is 0, so this
        // is true exactly when the value is nonzero.
        return getValue() != 0 ? (boolOther & 1) != 0 : (boolFalse & 1) != 0;
    }

    /**
     * Reads two bytes as a signed short; on a stream error it returns an EncodedStrings tag
     * instead of throwing, so callers get a different tag type on failure.
     */
    public static NbtTag read(DataInputStream dis) {
        try {
            return new ShortTag(dis.readShort());
        }
        catch (IOException e) {
            // mask is 0 and maskB is -1, so the prefix is the text at index 0; a null exception
            // message is appended as "null".
            return new EncodedStrings(decryptSite(mask & maskB, seedD) + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object o) {
        // eqFlag is 0 and trueFlag is 1, so this is true only when o is this instance or another
        // ShortTag with the same value; a null o fails instanceof and gives false.
        return this != o && (!(o instanceof ShortTag) || ((ShortTag)o).value != value) ? (eqFlag & 1) != 0 : (trueFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Widening the short to an int means equal values always hash equally, which keeps
        // hashCode consistent with equals.
        return value;
    }

    static {
        // All four long keys come from the same reversed constant, so every text index shares one
        // key before a applies its own XOR.
        seedD = Long.reverse(-2844188021876463290L);
        seedA = (2 >>> 0 | 2 << ~0 + 1) & ~0;
        seedB = Long.reverse(-2844188021876463290L);
        seedC = Long.reverse(-2844188021876463290L);
        keyA = Long.reverse(-2844188021876463290L);
        mask = (0 >>> 220 | 0 << -220) & ~0;
        mask2 = (49152 >>> 174 | 49152 << -174) & ~0;
        mask3 = (-1 >>> 13 | -1 << -13) & ~0;
        mask4 = (-1 >>> 22 | -1 << -22) & ~0;
        eqFlag = Integer.reverse(0);
        boolFalse = Integer.reverse(0);
        boolFalse2 = Integer.reverse(0);
        boolOther = (512 >>> 73 | 512 << -73) & ~0;
        boolTrue = (16777216 >>> 248 | 16777216 << -248) & ~0;
        trueFlag = Integer.reverse(Integer.MIN_VALUE);
        hashFlag = Integer.reverse(1073741824);
        typeFlag = Integer.reverse(Integer.MIN_VALUE);
        maskB = Integer.reverse(-1);
        cacheSize3 = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);
        // cacheSize3 and encodedSize both reverse bit 29 to bit 2, giving arrays of length 4; both
        // arrays must exist before initStrings writes into them.
        decodedStrings = new String[cacheSize3];
        encodedStrings3 = new String[encodedSize];
        initStrings();
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with fixed constants; the eight bytes of the result, most
        // significant first, become the DES key material.
        key ^= 0x74L ^ 0x5d2febcd740bd3adL;
        Cipher decCipher;
        SecretKeyFactory keyFactory;
        if (decodedStrings[index] == null) {
            try {
                decCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherA.restore("", (byte) 113, 70));
            }
            byte[] iv = new byte[8];
            iv[0] = (byte) (key >>> 56);
            for (int i = 1; i < iv.length; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counting from
                // the top; for example, i=1 takes bits 55 to 48.
                iv[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the output depends only on the key and the stored
            // ciphertext.
            decCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));
            // The steps run as Base64 decode, then decrypt, then UTF-8 decode; bad padding or a
            // wrong block size surfaces as the checked exceptions declared above.
            decodedStrings[index] = new String(decCipher.doFinal(Base64.getDecoder().decode(encodedStrings3[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Runs once from the static block; any failure is rethrown unchecked and so fails class
     * initialization.
     */
    private static void initStrings() {
        try {
            ShortTag.cipherKey = 7104293773682073967L;
            long key = ShortTag.cipherKey ^ 0x5d2febcd740bd3adL;
            Cipher decCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] iv = new byte[8];
            iv[0] = (byte) (key >>> 56);
            for (int i = 1; i < iv.length; i++) {
                iv[i] = (byte) (key << i * 8 >>> 56);
            }
            decCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++)
                switch (i) {
                case 0:
                    // These four calls fill every slot that a reads, indexes 0 to 3.
                    encodedStrings3[0] = StringCipherA2.unmask("", (byte) 122, 67);
                    encodedStrings3[1] = StringCipherC.unpack("", (byte) 122, 66);
                    encodedStrings3[2] = StringDecoderG.expand("", (byte) 122, 69);
                    encodedStrings3[3] = StringCipherG.restore("", (byte) 122, 70);
                    break;

                case 4:
                    encodedStrings3[0] = StringCipherB.unmask("", (byte) 122, 67);
                    break;

                case 2:
                    encodedStrings3[0] = StringCipherI.resolve("", (byte) 122, 68);
                    break;

                case 1:
                    encodedStrings3[0] = ErrorTextDecoder.unmask("", (byte) 122, 67);
                    encodedStrings3[1] = StringDecryptorL.unmask("", (byte) 122, 67);
                    encodedStrings3[2] = StringCipherI.decode("", (byte) 122, 65);
                    encodedStrings3[3] = StringCipherD.restore("", (byte) 122, 70);
                    break;
                }
        } catch (Throwable throwable) {
            // rethrow throws the original throwable unchanged; its return value is never produced.
            throw rethrow(throwable);
        }
    }

    // Links a string call site to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup paramLookup, String site, MethodType paramMethodType) {
        try {
            // Finds the decrypting static method, adapts it with asType to the type the site
            // requests, and wraps it in a MutableCallSite.
            return new MutableCallSite(paramLookup.findStatic(ShortTag.class, new String(new byte[] { 97 } , StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherA2.resolve("", (byte) 75, 68), ShortTag.class.getClassLoader()))
                    .asType(paramMethodType));
        } catch (Exception e) {
            // The message names the requesting site and its type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(ChatTextDecoder.unmask("", (byte) 75, 67) + site
                    + StringCipherD.decode("", (byte) 75, 65) + paramMethodType.toString(), e);
        }
    }

    @Override
    public short identityShort(short paramShort) {
        return getValue();
    }

    @Override
    public boolean identityBoolean(boolean paramBoolean) {
        // boolTrue is 2^24 rotated right by 24 (248 mod 32), giving 1, and boolFalse2 is 0, so the
        // argument is ignored and the result is value != 0.
        return getValue() != 0 ? (boolTrue & 1) != 0 : (boolFalse2 & 1) != 0;
    }

    /**
     * The cast to T is unchecked because of erasure, so any throwable, checked or not, is thrown
     * as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramT) throws T {
        throw (T) paramT;
    }

    /**
     * Immutable holder for either a linked object or the LinkageError from linking it; slot 0
     * serves decryptSite, slot 1 the bootstrap handle, slot 2 labelSite, slot 3 nameSite and slot
     * 4 suffixSite.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        final LinkageError error;

        final Object value;

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so threads that race all end up using
            // the first holder stored, which get then returns.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        Object get() {
            // A cached failure is rethrown on every later call rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object value;
            try {
                // The arguments are lookup, name and requested type; the result must be a CallSite
                // whose target type equals the requested type, or linking fails.
                value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            // A LinkageError cause is returned as it is; otherwise the message moves into an error
            // type matched to the exception, and later instanceof checks replace the
            // IncompatibleClassChangeError default.
            if (e.getCause() instanceof LinkageError) {
                error = (LinkageError)e.getCause();
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // The cause is the exception's own cause when present, else the exception itself.
                error.initCause((e.getCause() == null) ? e : e.getCause());
            }
            return error;
        }
    }

    /**
     * The type every text site is linked with, (int, long) returning String, which invokeExact
     * must match exactly.
     */
    private static MethodType stringIntLongType() {
        Class<?> arrayOfClass[] = {
            int.class, long.class
        };
        return MethodType.methodType(String.class, arrayOfClass);
    }

    /**
     * Resolves the bootstrap handle once and caches it, or the lookup failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup()
                        .findStatic(ShortTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(1, null, e);
            }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?> arrayOfClass[] = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    /**
     * Links slot 0 on the first call, then invokes the target with the index and key; any
     * throwable from the target is rethrown unchanged through pass.
     */
    private static String decryptSite(int index, long key) {
        CallSiteCache cacheSite = CallSiteCache.cells.get(0);
        if (cacheSite == null) {
            CallSiteCache callSiteCache;
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(0, null, e);
            }
            cacheSite = callSiteCache;
        }
        try {
            MethodHandle target = ((CallSite)cacheSite.get()).getTarget();
            // invokeExact needs the static types int and long and the String cast to match the
            // target type, which site has already checked.
            return (String)target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same lazy linking as decryptSite, using slot 2.
     */
    private static String labelSite(int index, long key) {
        CallSiteCache cacheSite = CallSiteCache.cells.get(2);
        if (cacheSite == null) {
            CallSiteCache callSiteCache;
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(2, null, e);
            }
            cacheSite = callSiteCache;
        }
        try {
            MethodHandle target = ((CallSite)cacheSite.get()).getTarget();
            return (String)target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same lazy linking as decryptSite, using slot 3.
     */
    private static String nameSite(int index, long key) {
        CallSiteCache cacheSite = CallSiteCache.cells.get(3);
        if (cacheSite == null) {
            CallSiteCache callSiteCache;
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(3, null, e);
            }
            cacheSite = callSiteCache;
        }
        try {
            MethodHandle target = ((CallSite)cacheSite.get()).getTarget();
            return (String)target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same lazy linking as decryptSite, using slot 4.
     */
    private static String suffixSite(int index, long key) {
        CallSiteCache cacheSite = CallSiteCache.cells.get(4);
        if (cacheSite == null) {
            CallSiteCache callSiteCache;
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(4, null, e);
            }
            cacheSite = callSiteCache;
        }
        try {
            MethodHandle target = ((CallSite)cacheSite.get()).getTarget();
            return (String)target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
