/*
 * Represents one captcha value stored as an int, written to and read from a stream as a single
 * byte, and exposed through the code, level and value accessors; equality and hashing depend only
 * on that int. Its text methods (caption, type name, value text and the read-error message) each
 * pass an int seed and a long mask to a lazily linked method handle kept in a slot of
 * CallSiteLink.cache. The handle is bound by bootstrap to a static of this class, which decrypts
 * Base64 entries of s1 with DES in CBC mode and caches the plain text in s0. The static
 * initializer must size s0 and s1 before initStrings fills s1.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.ArrayDecoder;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.ErrorMessageDecoder;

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

public class CaptchaByteValue extends PixelCanvas {

    private static final byte[] MIV = new byte[]{};

    // Decrypts the string at the given index once and caches it; the method is looked up by name ("a").
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derived = seed;
        // The DES key is the caller's seed XORed with two fixed constants, so each caller's seed
        // selects the key used for that string.
        derived = derived ^ 0x69L ^ 0x70f1bb8a4ce964bbL;
        long keyValue = derived;
        // Each index is decrypted at most once per cached result; later calls return the stored s0
        // entry. The index must be valid for both s0 and s1, or an ArrayIndexOutOfBoundsException
        // is thrown.
        if (s0[index] == null) {
            Cipher localCipher = null;
            SecretKeyFactory localSecretKeyFactory = null;
            try {
                localCipher = Cipher.getInstance(new String(MIV, StandardCharsets.UTF_8));
                localSecretKeyFactory = SecretKeyFactory.getInstance(new String(MIV, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder1.decipherString("", (byte) 119, 69));
            }
            // Splits the long into 8 key bytes, most significant first; for example
            // 0x0102030405060708 gives bytes 01, 02, …, 08.
            long keyBits = keyValue;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(int)(keyBits >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte)(int)(keyBits << 8 * i >>> 56));
            }
            DESKeySpec localDESKeySpec = new DESKeySpec(keyBytes);
            SecretKey localSecretKey = localSecretKeyFactory.generateSecret(localDESKeySpec);
            // An all-zero 8-byte IV is used, and initStrings uses the same one, so both sides
            // build identical cipher settings.
            IvParameterSpec localIvParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            localCipher.init(2, localSecretKey, localIvParameterSpec);
            byte[] encrypted = Base64.getDecoder().decode(s1[index]);
            // The decrypted bytes are read as UTF-8 and stored before returning, which makes the
            // next call for the same index take the cached branch.
            s0[index] = new String(localCipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        return s0[index];
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            // This is the only place key is assigned, so it holds this value from class
            // initialization onward.
            key = 2947901955039468808L;
            long mixedKey = key;
            mixedKey = mixedKey ^ 0x70f1bb8a4ce964bbL;
            Cipher localCipher = Cipher.getInstance(new String(MIV, StandardCharsets.UTF_8));
            SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(new String(MIV, StandardCharsets.UTF_8));
            long keyBits = mixedKey;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(int)(keyBits >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte)(int)(keyBits << 8 * i >>> 56));
            }
            DESKeySpec localDESKeySpec = new DESKeySpec(keyBytes);
            SecretKey localSecretKey = localSecretKeyFactory.generateSecret(localDESKeySpec);
            IvParameterSpec localIvParameterSpec = new IvParameterSpec(new byte[8]);
            localCipher.init(2, localSecretKey, localIvParameterSpec);
            int count = 1;
            // count is 1, so the loop runs once and fills s1 slots 0 to 3; s1 therefore needs at
            // least four entries.
            for (int k = 0; k < count; k++) {
                switch (k) {
                    case 0:
                        s1[0] = StringDecoderTwo.decodeString("", (byte) 43, 65);
                        s1[1] = StringDecoder112.decodeText("", (byte) 43, 66);
                        s1[2] = StringDecoder07.decipherString("", (byte) 43, 69);
                        s1[3] = ErrorMessageDecoder.decipherText("", (byte) 43, 70);
                        break;
                    case 1:
                        s1[0] = MethodDescriptorDecoder.decryptString("", (byte) 43, 67);
                        s1[1] = StringDecoderF2.decryptString("", (byte) 43, 67);
                        s1[2] = StringDecoderA2.decipherText("", (byte) 43, 70);
                        s1[3] = StringDecoder07.decryptText("", (byte) 43, 68);
                        break;
                    case 2:
                        s1[0] = ArrayDecoder.decodeString("", (byte) 43, 65);
                        break;
                    case 4:
                        s1[0] = StringDecoderH.decipherText("", (byte) 43, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked exceptions, without
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    static {
        // Java runs static initializers in textual order. Fields declared below without an
        // initializer keep the values set here, so adding initializers to those declarations would
        // overwrite them after this block. zeroMask, maskBits and tagMask are initialized after
        // the block and are not read inside it.
        seedMid = 67108864 >>> 218 | 67108864 << -218;
        keyHigh = Long.reverse(1205121341723809556L);
        keyLow = Long.reverse(-7638104968020361216L);
        seedHigh = (8388608 >>> 22 | 8388608 << ~22 + 1) & ~0;
        keyMix = Long.reverse(1205121341723809556L);
        keyMask = Long.reverse(-7638104968020361216L);
        tagA = Integer.reverse(-1073741824);
        seedTwo = Long.reverse(-8738826635510245612L);
        tagB = Integer.reverse(Integer.MIN_VALUE);
        flagA = 512 >>> 169 | 512 << -169;
        flagB = Integer.reverse(Integer.MIN_VALUE);
        cacheSize2 = 4096 >>> 170 | 4096 << ~170 + 1;
        tableSize = (4 >>> 32 | 4 << -32) & ~0;
        // Both arrays must exist before initStrings runs, because it writes into s1 and decryption
        // later writes into s0.
        s0 = new String[CaptchaByteValue.cacheSize2];
        s1 = new String[CaptchaByteValue.tableSize];
        CaptchaByteValue.initStrings();
    }

    private static long key;
    /**
     * Decrypted strings, indexed the same way as s1; a null entry means the string has not been
     * decrypted yet.
     */
    private static String[] s0;
    /**
     * Base64 ciphertexts, filled by initStrings and read by the decrypting method.
     */
    private static String[] s1;
    private static int zeroMask = (0 >>> 171 | 0 << -171) & ~0;
    private static int maskBits = (-1 >>> 14 | -1 << ~14 + 1) & ~0;
    private static long tagMask = Long.reverse(-8738826635510245612L);
    private static int flagB;
    private static int flagA;
    private static int tagA;
    private static int tagB;
    private static long keyLow;
    private static long keyHigh;
    private static int seedMid;
    private static long keyMask;
    private static long keyMix;
    private static long seedTwo;
    private static int seedHigh;
    private static int cacheSize2;
    private static int tableSize;
    /**
     * The stored value; every accessor (getCode, getLevel, getValue) returns it, and write emits
     * it.
     */
    public final int y;

    @Override
    public int getType() {
        // Returns the tag computed in the static initializer; it does not depend on the instance.
        return tagB;
    }

    @Override
    public boolean isActive(boolean enabled) {
        // The argument is ignored; the result is true only when the code is nonzero and the low
        // bit of flagB is set.
        return (this.getCode() != 0) && ((flagB & 1) != 0);
    }

    @Override
    public boolean isFlagged() {
        // Same rule as isActive, but using flagA's low bit.
        return (this.getCode() != 0) && ((flagA & 1) != 0);
    }

    @Override
    public int getLevel(int level) {
        // The argument is ignored and the stored code is returned.
        return this.getCode();
    }

    public CaptchaByteValue(int y) {
        this.y = y;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Uses instanceof, so a subclass instance with the same y also compares equal.
        if (!(object instanceof CaptchaByteValue)) {
            return false;
        }
        CaptchaByteValue other = (CaptchaByteValue) object;
        return other.y == this.y;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only y, so equal objects always share a hash.
        return this.y;
    }

    public String getCaption() {
        int i = seedHigh;
        long l = keyMix;
        // The mask is the XOR of two static longs, passed with the seed through call-site slot 2.
        l = l ^ keyMask;
        return this.resolveText1(i, l);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // writeByte keeps only the low 8 bits, so values outside -128..127 do not round-trip; for
        // example y = 200 is written as 0xC8 and read back as -56.
        stream.writeByte(this.getCode());
    }

    public static PixelCanvas read(DataInputStream stream) {
        try {
            // readByte sign-extends the byte into the int constructor argument.
            return new CaptchaByteValue(stream.readByte());
        } catch (IOException exception) {
            // A read failure produces a text value built from a decrypted prefix plus the
            // exception message. No exception is thrown to the caller.
            return new EncryptedText(resolveText2(zeroMask & maskBits, tagMask) + exception.getMessage());
        }
    }

    @Override
    public int getValue() {
        return this.getCode();
    }

    private static String resolveText0(int seed, long mask) {
        // Slot 0 is linked on first use. If linking fails, the LinkageError is stored instead, and
        // every later call rethrows it from resolve.
        CallSiteLink object = CallSiteLink.cache.get(0);
        if (object == null) {
            try {
                object = CallSiteLink.store(0, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                object = CallSiteLink.store(0, null, err);
            }
        }
        try {
            // invokeExact needs the call-site type to be exactly (int, long)String, which textType
            // supplies; the String cast and primitive arguments must match it.
            return (String)((CallSite)object.resolve()).getTarget().invokeExact(seed, mask);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    @Override
    public String getValueText() {
        // Decrypted text from slot 4 followed by the decimal code, so a code of 7 appends "7".
        return this.resolveText3(seedMid, keyHigh ^ keyLow) + this.getCode();
    }

    @Override
    public String getTypeName() {
        int i = tagA;
        long l = seedTwo;
        return this.resolveText0(i, l);
    }

    public int getCode() {
        return y;
    }

    // Looks up the bootstrap method for the string call sites.
    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap MethodHandle itself, not a call site, and the four text
        // resolvers share it.
        CallSiteLink link = CallSiteLink.cache.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.store(1, MethodHandles.lookup().findStatic(CaptchaByteValue.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // Reflective lookup failures are converted to the matching LinkageError so that
                // they can be cached like linkage failures.
                link = CallSiteLink.store(1, null, CallSiteLink.toLinkageError(err));
            } catch (LinkageError err) {
                link = CallSiteLink.store(1, null, err);
            }
        }
        return (MethodHandle) link.resolve();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Finds the static of this class with the one-byte name and a descriptor from
     * ByteStringDecoder, then adapts it to the requested type. The result is wrapped in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle target = caller.findStatic(CaptchaByteValue.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decodeText("", (byte) 28, 66), CaptchaByteValue.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // On failure, the error message includes the requested name and type. The original
            // exception is kept as the cause.
            throw new RuntimeException(StringDecoderH.decryptText("", (byte) 28, 68) + name
                    + StringDecoderF2.decryptString("", (byte) 28, 67) + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked call sites and method handles, cached per slot.
    private static final class CallSiteLink {

        /**
         * Slots 0, 2, 3 and 4 hold call sites for resolveText0 to resolveText3, and slot 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cache = new AtomicReferenceArray<>(5);

        final Object target;
        final LinkageError linkError;

        CallSiteLink(Object target, LinkageError linkError) {
            this.target = target;
            this.linkError = linkError;
        }

        static CallSiteLink store(int index, Object callSite, LinkageError err) {
            // compareAndSet only fills an empty slot, so when threads race the first stored link
            // wins and every caller gets that same link back.
            cache.compareAndSet(index, null, new CallSiteLink(callSite, err));
            return cache.get(index);
        }

        Object resolve() {
            // A cached link failure is thrown again on every use, rather than retrying the link.
            if (linkError != null) {
                throw linkError;
            }
            return this.target;
        }

        static Object createCallSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    CallSite cs = (CallSite) site;
                    // args[2] is the requested MethodType; a call site whose target type differs
                    // exactly is rejected.
                    if (!cs.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // Accepts only a bootstrap handle with at least two parameters whose first is a
                // Lookup. args[2] must be the Class, and the identity handle checks or converts
                // the constant to it.
                if (bootstrapMethod.type().parameterCount() >= 2) {
                    if (bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                        Class<?> type = (Class<?>) args[2];
                        Object constant = bootstrapMethod.invokeWithArguments(args);
                        return MethodHandles.identity(type).invoke(constant);
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                // The default is IncompatibleClassChangeError. Each later instanceof check
                // replaces it with a more specific error, and the cause is set to the original
                // cause or, if there is none, the exception itself.
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            // Throws the given throwable as-is; the declared RuntimeException return type lets
            // callers write throw.
            throw (T) t;
        }
    }

    /**
     * (int, long)String: the shape every text resolver invokes and that createCallSite verifies.
     */
    private static MethodType textType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    private static String resolveText1(int seed, long mask) {
        // Same lazy link-and-cache pattern as resolveText0, using slot 2 (used by getCaption).
        CallSiteLink object = CallSiteLink.cache.get(2);
        if (object == null) {
            try {
                object = CallSiteLink.store(2, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                object = CallSiteLink.store(2, null, err);
            }
        }
        try {
            return (String)((CallSite)object.resolve()).getTarget().invokeExact(seed, mask);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static String resolveText2(int seed, long mask) {
        // Slot 3, used only by read's error path.
        CallSiteLink object = CallSiteLink.cache.get(3);
        if (object == null) {
            try {
                object = CallSiteLink.store(3, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                object = CallSiteLink.store(3, null, err);
            }
        }
        try {
            return (String)((CallSite)object.resolve()).getTarget().invokeExact(seed, mask);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }

    private static String resolveText3(int seed, long mask) {
        // Slot 4, used by getValueText.
        CallSiteLink object = CallSiteLink.cache.get(4);
        if (object == null) {
            try {
                object = CallSiteLink.store(4, CallSiteLink.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError err) {
                object = CallSiteLink.store(4, null, err);
            }
        }
        try {
            return (String)((CallSite)object.resolve()).getTarget().invokeExact(seed, mask);
        } catch (Throwable throwable) {
            throw CallSiteLink.rethrow(throwable);
        }
    }
}
