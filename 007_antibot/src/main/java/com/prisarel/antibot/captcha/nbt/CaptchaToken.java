/*
 * Holds one int code as a tag value, written by write as a four-byte int and read back by read,
 * which on an I/O failure returns an error tag instead of throwing. Text the tag shows (name,
 * value prefix, message, error prefix) sits Base64-encoded and DES-encrypted in a four-entry
 * static table that the static initializer fills; each entry is decrypted on first use and cached.
 * Each text is reached through a decodeSite method that lazily links a call site through a
 * bootstrap handle, keeps it in a shared AtomicReferenceArray, and invokes its target with an
 * index and a key. Several int constants are computed with shifts and reversals at class load, and
 * the boolean constructor, equals and the boolean accessors read only bit 0 of them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.TextDecoderC;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderH;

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

public class CaptchaToken extends NbtTag {

    /**
     * Set in initTables3 and XORed with the same 64-bit constant that method a applies, giving the
     * DES key used at class load.
     */
    private static long desKey;
    private static long prefixKey = Long.reverse(701341616839236661L);
    private static int errorPrefixKey = 0 >>> 138 | 0 << ~138 + 1;
    private static long prefixMask = Long.reverse(-8646911284551352320L);
    /**
     * 268435456 is 2^28: the right shift by 252 (252 mod 32 = 28) gives 1, and the left shift by
     * -252 (4 mod 32) pushes the bit past bit 31 to 0, so the value is 1.
     */
    private static int trueCode = 268435456 >>> 252 | 268435456 << ~252 + 1;
    private static int falseCode = (0 >>> 94 | 0 << ~94 + 1) & ~0;
    /**
     * Integer.reverse moves bit 31 to bit 0, giving 1, the table index used by getValue.
     */
    private static int namePrefixCode = Integer.reverse(Integer.MIN_VALUE);
    private static long namePrefixKeyA = Long.reverse(701341616839236661L);
    private static long namePrefixKeyB = Long.reverse(-8646911284551352320L);
    /**
     * 256 >>> 71 shifts by 7 giving 2, and 256 << -71 shifts by 25, overflowing to 0, so the index
     * is 2.
     */
    private static int messageCode = 256 >>> 71 | 256 << -71;
    private static long messageKeyA = Long.reverse(701341616839236661L );
    private static long messageKeyB = Long.reverse(-8646911284551352320L);
    /**
     * Reversing bits 31 and 30 gives 3; labelMask reverses -1 to -1, so labelCode & labelMask
     * stays 3.
     */
    private static int labelCode = Integer.reverse(-1073741824);
    private static int labelMask = Integer.reverse(-1);
    private static long labelKey = Long.reverse(-9098491172318962635L);
    /**
     * Also reverses to 3; getTagId returns it unchanged.
     */
    private static int typeFlags = Integer.reverse(-1073741824);
    /**
     * The A flags reverse to 1 and the B flags to 0; only bit 0 is read.
     */
    private static int activeFlagA = Integer.reverse(Integer.MIN_VALUE);
    private static int activeFlagB = Integer.reverse(0);
    private static int enabledFlagA = Integer.reverse(Integer.MIN_VALUE);
    private static int enabledFlagB = (0 >>> 116 | 0 << ~116 + 1) & ~0;
    /**
     * 2^30 >>> 30 gives 1 and the left shift by 2 overflows to 0, so equalFlagB is 1 while
     * equalFlagA reverses to 0.
     */
    private static int equalFlagB = 1073741824 >>> 126 | 1073741824 << ~126 + 1;
    private static int equalFlagA = Integer.reverse(0);
    /**
     * Both sizes reverse from 2^29 to 4, matching the four table entries filled at class load.
     */
    private static int decryptedSize = Integer.reverse(536870912);
    private static int encryptedSize = Integer.reverse(536870912);
    /**
     * Index i of decryptedCache holds the plaintext of encryptedStrings[i] once decrypted; entries
     * stay null until first use.
     */
    private static String[] decryptedCache = new String[decryptedSize];
    private static String[] encryptedStrings = new String[encryptedSize];

    public final int code;

    public CaptchaToken(int code) {
        this.code = code;
    }

    public CaptchaToken(boolean b) {
        // With the flag values above, true maps to code 1 and false to code 0.
        this(b ? trueCode : falseCode);
    }

    @Override
    public int getTagId() {
        return typeFlags;
    }

    @Override
    public String getName() {
        // Index 3 is decrypted with labelKey, a key distinct from the XOR pair used by the other
        // three texts.
        return decodeSite0(labelCode & labelMask, labelKey);
    }

    @Override
    public String getValue() {
        // The decrypted prefix is followed by the code in decimal, so code 7 yields the prefix
        // then "7".
        String prefix = decodeSite2(namePrefixCode, namePrefixKeyA ^ namePrefixKeyB);
        return prefix + getCode();
    }

    public String message() {
        return decodeSite3(messageCode, messageKeyA ^ messageKeyB);
    }

    @Override
    public int getS() {
        return getCode();
    }

    /**
     * The default is ignored because the tag always has a value.
     */
    @Override
    public int passInt(int defaultValue) {
        return getCode();
    }

    @Override
    public boolean asBoolean(boolean defaultValue) {
        // Any nonzero code selects enabledFlagA, whose bit 0 is 1, so the result is true; code 0
        // gives false, whatever the default.
        return getCode() != 0 ? (enabledFlagA & 1) != 0 : (enabledFlagB & 1) != 0;
    }

    @Override
    public boolean hasFlagO() {
        return getCode() != 0 ? (activeFlagA & 1) != 0 : (activeFlagB & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Returning the code keeps hashCode consistent with equals, which compares only the code.
        return this.code;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference, or another CaptchaToken with an equal code, selects equalFlagB (bit
        // 0 is 1, true); any other object, including null, selects equalFlagA (false).
        return this != obj && (!(obj instanceof CaptchaToken) || ((CaptchaToken) obj).code != this.code)
                ? (equalFlagA & 1) != 0 : (equalFlagB & 1) != 0;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.code);
    }

    // Decrypts the string at the given index once and caches it; looked up by name through the bootstrap
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two fixed XORs turn the caller's key into the DES key; initTables3 uses the same second
        // constant on desKey.
        key ^= 17L;
        key ^= 0x680C61CD7A32E969L;
        // Decryption happens only on a cache miss, so each index pays the cipher setup once.
        if (decryptedCache[idx] == null) {
            Cipher d;
            SecretKeyFactory f;
            try {
                d = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(CipherTextDecoderOne.F("", (byte) 14, 70));
            }
            // Unpacks the key big-endian: byte 0 is the top 8 bits and byte i is taken by shifting
            // i bytes left then 56 right, so 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so decryption depends only on the key and the
            // ciphertext.
            d.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and the plaintext read as UTF-8 before
            // being cached.
            decryptedCache[idx] = new String(d.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    static {
        // The table must be filled before any decodeSite call reaches method a.
        initTables3();
    }

    /**
     * Reads exactly four bytes; an IOException never escapes but becomes an ErrorTag whose text is
     * the index 0 prefix followed by the exception message.
     */
    public static NbtTag read(DataInputStream dataInputStream) {
        try {
            return new CaptchaToken(dataInputStream.readInt());
        } catch (IOException e) {
            return new ErrorTag(decodeSite1(errorPrefixKey, prefixKey ^ prefixMask) + e.getMessage());
        }
    }

    private static void initTables3() {
        try {
            // With selector starting at 0 and i at 1, the do-while makes one pass, and that pass
            // fills all four table entries.
            int selector = 0;
            int i = 1;
            Cipher d;
            SecretKeyFactory f;
            long k;
            desKey = -6036679990654411376L;
            k = desKey ^ 0x680C61CD7A32E969L;
            d = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] userKeyBytes = new byte[8];
            userKeyBytes[0] = (byte) (k >>> 56);
            for (int jj = 1; jj < 8; jj++) {
                userKeyBytes[jj] = (byte) (k << jj * 8 >>> 56);
            }

            // Any exception from cipher setup or the decoder calls reaches the catch below.
            d.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(userKeyBytes)), new IvParameterSpec(new byte[8]));
            do {
                switch (selector) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF.A("", (byte) 2, 65);
                        encryptedStrings[1] = StringDecoderD2.D("", (byte) 2, 68);
                        encryptedStrings[2] = StringDecoder17.E("", (byte) 2, 69);
                        encryptedStrings[3] = StringDecoderA3.A("", (byte) 2, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.A("", (byte) 2, 65);
                        encryptedStrings[1] = StringDecoder1.A("", (byte) 2, 65);
                        encryptedStrings[2] = StringDecoderH.E("", (byte) 2, 69);
                        encryptedStrings[3] = StringDecoder12.E("", (byte) 2, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.F("", (byte) 2, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = TextDecoderC.C("", (byte) 2, 67);
                        break;
                }
                selector++;
            } while (selector < i);
        } catch (Throwable undeclared) {
            // Rethrowing the original throwable unchanged means the class fails to initialize with
            // the real cause.
            throw rethrow$(undeclared);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable leaves without being declared or wrapped;
     * the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each instance holds either a linked object or the LinkageError raised while linking, so a
     * failure is remembered and rethrown on every later use.
     */
    private static final class CallSiteLinker {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites of
         * decodeSite0 to decodeSite3.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int selector, Object targetSite, LinkageError error) {
            // compareAndSet keeps whichever result is stored first when threads race, and every
            // caller then uses that stored entry.
            cells.compareAndSet(selector, null, new CallSiteLinker(targetSite, error));
            return cells.get(selector);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type; args[2] must be the expected
         * MethodType.
         */
        static Object site(MethodHandle bootstrapper, Object... args) {
            try {
                Object callSiteObj = bootstrapper.invokeWithArguments(args);
                if (!(callSiteObj instanceof CallSite)) throw new ClassCastException();
                // Requiring the target type to equal the expected type is what lets decodeSite
                // call invokeExact without a WrongMethodTypeException.
                if (!((CallSite) callSiteObj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSiteObj;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapper, Object... args) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup or that has fewer than
                // two parameters.
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle on the class in args[2] casts the bootstrap's result to that
                // class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: illegal access, missing method
         * and missing field get their own errors, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());

            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap that links a call site to the string decryption method
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            // Resolves a static method of this class from a fixed name and a descriptor produced
            // by a decoder call.
            MethodHandle methodHandle = lookup.findStatic(CaptchaToken.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA3.D("", (byte) 28, 68),
                            CaptchaToken.class.getClassLoader()));
            // asType adapts the handle to the requested type, so the call site's type matches what
            // site checks.
            callSite = new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            // On failure the message includes the requested name and type to show which link
            // failed.
            throw new RuntimeException(StringDecoderA2.B("", (byte) 28, 66) + name + StringDecoder2.E("", (byte) 28, 69) + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Links its own call site once, caches it in slot 0, then passes the index and key to the
     * linked target.
     */
    private static String decodeSite0(int arg0, long arg1) {
        CallSiteLinker keptSite = CallSiteLinker.cells.get(0);
        if (keptSite == null) {
            try {
                // A link failure is cached as well, so later calls rethrow the same error instead
                // of linking again.
                keptSite = CallSiteLinker.keep(0, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                keptSite = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) keptSite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            // Any exception from the target is rethrown as is, including checked ones.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * The bootstrap handle is resolved once into slot 1 and shared by all four decodeSite methods.
     */
    private static MethodHandle decodeHandle() {
        CallSiteLinker keptSite = CallSiteLinker.cells.get(1);
        if (keptSite == null) {
            try {
                keptSite = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CaptchaToken.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to LinkageErrors so that one cached error
                // type serves get().
                keptSite = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                keptSite = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) keptSite.get();
    }

    /**
     * Lookup, String and MethodType returning Object, the shape bootstrapStatic has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String: the table index and key that method a takes.
     */
    private static MethodType decodeType() {
        Class<?>[] types = new Class[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking as decodeSite0, kept in slot 2; read uses it for the error prefix.
     */
    private static String decodeSite1(int arg0, long arg1) {
        CallSiteLinker keptSite = CallSiteLinker.cells.get(2);
        if (keptSite == null) {
            try {
                keptSite = CallSiteLinker.keep(2, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                keptSite = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) keptSite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 3; getValue uses it for the value prefix.
     */
    private static String decodeSite2(int arg0, long arg1) {
        CallSiteLinker keptSite = CallSiteLinker.cells.get(3);
        if (keptSite == null) {
            try {
                keptSite = CallSiteLinker.keep(3, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                keptSite = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) keptSite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Slot 4; message uses it for table index 2.
     */
    private static String decodeSite3(int arg0, long arg1) {
        CallSiteLinker keptSite = CallSiteLinker.cells.get(4);
        if (keptSite == null) {
            try {
                keptSite = CallSiteLinker.keep(4, CallSiteLinker.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                keptSite = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) keptSite.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }
}
