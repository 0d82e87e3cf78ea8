/*
 * Implements a string tag whose text is read and written as a length-prefixed modified UTF-8
 * string and compared by content, while its prefix, tail, label, fallback text and read-error
 * message come from an encrypted string table. Each of those helpers passes an (int, long) pair
 * through a MutableCallSite that is linked once by a bootstrap method and cached in a
 * CallSiteCache slot. The static method a has that (int, long) to String shape: it derives an
 * 8-byte DES key from the long, decrypts the Base64 table entry chosen by the int, and caches the
 * plain text. The static initializer must size both arrays and then fill the encrypted table
 * before any lookup runs.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecryptor8;
import com.prisarel.antibot.StringDecoderFive;
import com.prisarel.antibot.StringDecoderF;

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

public class EncryptedString extends NbtTag {

    // Resolved by its name "a" from bootstrap, so the name must stay.
    private static String a(int decodedValue1, long v1) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long val1 = v1;
        long decodedValue2 = 59L;
        // The key is the caller's long XORed with two fixed constants, so a different seed gives a
        // different key for the same table entry.
        long keyPart1 = val1 ^ decodedValue2;
        long keyPart2 = 0xA1C97444DB63F8D4L;
        long key = keyPart1 ^ keyPart2;

        // A non-null cache entry is returned as is, so decryption only runs the first time an
        // index is requested; the index must lie inside both arrays, which both hold 5 entries, or
        // an ArrayIndexOutOfBoundsException escapes.
        if (decryptedCache[decodedValue1] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Failing to create either the cipher or the key factory ends the lookup with an
                // unchecked exception, and that index stays uncached.
                throw new RuntimeException(StringDecoderB3.unscramble("", (byte) 121, 67));
            }

            // The bytes are taken most significant first: byte i is bits 63-8i down to 56-8i, so a
            // key of 0x0102030405060708 gives the key bytes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                int shiftAmount = i * 8;
                keyBytes[i] = (byte) ((key << shiftAmount) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8] /* all-zero IV */));
            // The table entry is Base64 text; it is decoded to raw bytes, decrypted, and read back
            // as UTF-8 before being stored; a malformed entry throws IllegalArgumentException, and
            // bad padding or block size throws the declared checked exceptions.
            decryptedCache[decodedValue1] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[decodedValue1])), StandardCharsets.UTF_8);
        }
        return decryptedCache[decodedValue1];
    }

    /**
     * May be null when built directly; getText then substitutes a decrypted value, but equals and
     * hashCode use this field itself.
     */
    public final String text;

    public EncryptedString(String text) {
        this.text = text;
    }

    @Override
    public int getTypeId() {
        // Evaluates to 8, the value assigned in the static initializer.
        return typeId;
    }

    @Override
    public void writeTag(DataOutputStream out) throws IOException {
        // Only the payload is written; the type id and any name are left for the caller to write.
        writeTo(out, text);
    }

    @Override
    public String textTail() {
        // The prefix uses prefixBase unchanged, because prefixMask is all ones, and the trailing
        // character is suffixChar cast to char.
        return prefixText(prefixBase & prefixMask, prefixSeed) + getText() + (char) suffixChar;
    }

    @Override
    public String textBody() {
        // The two tail seeds are XORed into the single long the call site expects.
        return tailText(tailIndex, tailSeedA ^ tailSeedB);
    }

    @Override
    public String getValue() {
        return getText();
    }

    public String getLabel() {
        // labelMask is all ones, so labelBase passes through the AND unchanged.
        return labelText(labelBase & labelMask, labelSeed);
    }

    public String getText() {
        // A null text falls back to the decrypted table entry chosen by textIndex and textSeed, so
        // getValue, matches and identityString all see that value too.
        return text != null ? text : textValue(textIndex, textSeed);
    }

    @Override
    public boolean matches(String text) {
        return getText().equals(text);
    }

    @Override
    public boolean equals(Object o) {
        // equalFlag evaluates to 1 and notEqualFlag to 0, so the same instance compares equal and
        // any object of another class compares unequal.
        if (this == o) return (equalFlag & 1) != 0;
        if (!(o instanceof EncryptedString)) return (notEqualFlag & 1) != 0;
        EncryptedString that = (EncryptedString) o;
        // Two instances compare equal exactly when their text fields hold the same characters.
        return that.text.equals(this.text) ? (equalFlag & 1) != 0 : (notEqualFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal tags share a hash code.
        return text.hashCode();
    }

    public static void skipString(DataInputStream in) {
        // Consumes the two-byte length and the bytes that writeUTF produces, letting a reader pass
        // over a string without building it.
        try{int shortValue=in.readShort();in.skipBytes(shortValue);}catch(IOException ignored){}
    }

    @Override
    public String identityString(String label) {
        return getText();
    }

    public static NbtTag readFrom(DataInputStream in) {
        try {
            // readUTF reads the two-byte length followed by modified UTF-8, mirroring writeTo.
            return new EncryptedString(in.readUTF());
        } catch (IOException error) {
            // A read failure does not propagate: it becomes an NbtCaptchaText holding the
            // decrypted error prefix followed by the exception message.
            return new NbtCaptchaText(errorText(errorCode, errorSeedA ^ errorSeedB) + error.getMessage());
        }
    }

    public static void writeTo(DataOutputStream to, String value) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded string needs more than 65535
        // bytes.
        to.writeUTF(value);
    }

    static {
        // These fields are declared below this block but assigned here; Java runs static
        // initializers in textual order, so this block runs before the errorCode initializer
        // further down.
        errorSeedA = Long.reverse(5330096037881614440L);
        errorSeedB = Long.reverse(-2594073385365405696L);
        // Expressions of the form x >>> n | x << -n rotate x right by n, because int shift
        // distances are taken modulo 32.
        textIndex = Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1;
        textSeed = Long.reverse(-7640270888945414040L);
        prefixBase = (16 >>> 227 | 16 << ~227 + 1) & ~0;
        prefixMask = Integer.reverse(0xffffffff);
        prefixSeed = Long.reverse(-7640270888945414040L);
        suffixChar = Integer.reverse(1140850688);
        labelBase = 6291456 >>> 181 | 6291456 << -181 & ~0;
        labelMask = Integer.reverse(0xffffffff);
        labelSeed = Long.reverse(-7640270888945414040L);
        tailIndex = Integer.reverse(536870912);
        tailSeedA = Long.reverse(5330096037881614440L);
        tailSeedB = Long.reverse(-2594073385365405696L);
        // 35 reduces to 3 and ~35 + 1 to 29, so 64 >>> 3 gives 8 and 64 << 29 overflows to 0,
        // leaving 8.
        typeId = (64 >>> 35 | 64 << ~35 + 1) & ~0;
        // Reversing the bits of Integer.MIN_VALUE gives 1 and of 0 gives 0, so only equalFlag has
        // its low bit set.
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = Integer.reverse(0);
        decryptedCacheSize = Integer.reverse(-1610612736);
        // 111 reduces to 15 and -111 to 17; 163840 is 5 << 15, so the rotation gives 5, the same
        // size as decryptedCache, matching the five table entries written in initStrings.
        encryptedValuesSize = (163840 >>> 111 | 163840 << ~111 + 1) & ~0;
        decryptedCache = new String[EncryptedString.decryptedCacheSize];
        encryptedValues = new String[EncryptedString.encryptedValuesSize];
        // Must run after both arrays exist, because it writes into encryptedValues and a later
        // reads both.
        initStrings();
    }

    /**
     * Runs after the static block; nothing in that block reads errorCode.
     */
    public static int errorCode = Integer.reverse(0);

    public static int typeId;

    public static int textIndex;

    public static int labelBase;

    public static int labelMask;

    public static long labelSeed;

    public static int prefixBase;

    public static int prefixMask;

    public static long prefixSeed;

    public static int suffixChar;

    public static int tailIndex;

    public static long tailSeedA;

    public static long tailSeedB;

    public static long textSeed;

    public static long errorSeedA;

    public static long errorSeedB;

    public static int equalFlag;

    public static int notEqualFlag;

    public static long keySeed;

    public static int decryptedCacheSize;

    public static int encryptedValuesSize;

    public static String[] decryptedCache;

    public static String[] encryptedValues;

    public static void initStrings() {
        try {
            keySeed = 1587911655628611474L;
            // Same fixed XOR constant that a applies to its seed.
            long key = keySeed ^ 0xA1C97444DB63F8D4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                // Same most-significant-first byte order as in a.
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        // Each entry stores encrypted Base64 text that a decodes and decrypts
                        // later; the argument tuples passed to the decoder classes select which
                        // value each returns.
                        encryptedValues[0] = StringDecryptor8.unmask("", (byte) 117, 69);
                        encryptedValues[1] = DescriptorDecoder.decrypt("", (byte) 117, 66);
                        encryptedValues[2] = StringDecoderN2.decrypt("", (byte) 117, 66);
                        encryptedValues[3] = StringDecoderN.decode("", (byte) 117, 65);
                        encryptedValues[4] = StringDecoderE3.reveal("", (byte) 117, 68);
                        break;
                    }
                    case 1: {
                        encryptedValues[0] = StringDecoderH.decrypt("", (byte) 117, 66);
                        encryptedValues[1] = StringDecoderF.unmask("", (byte) 117, 69);
                        encryptedValues[2] = StringDecoderF.decode("", (byte) 117, 65);
                        encryptedValues[3] = StringDecryptor7.decrypt("", (byte) 117, 66);
                        encryptedValues[4] = StringDecoderF.decode("", (byte) 117, 65);
                        break;
                    }
                    case 2: {
                        encryptedValues[0] = StringDecoderE3.restore("", (byte) 117, 70);
                        break;
                    }
                    case 4: {
                        encryptedValues[0] = ErrorMessages.unscramble("", (byte) 117, 67);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so a failure here surfaces as an
            // initializer error for the class.
            throw rethrow(thrown);
        }
    }

    /**
     * The (Lookup, String, MethodType) to Object signature used to look up the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] decodedValues = new Class<?>[3];
        decodedValues[0] = MethodHandles.Lookup.class;
        decodedValues[1] = String.class;
        decodedValues[2] = MethodType.class;
        return MethodType.methodType(Object.class, decodedValues);
    }

    /**
     * The call-site signature (int, long) to String shared by all five lookup helpers; link
     * rejects any call site whose target type differs.
     */
    private static MethodType siteType() {
        Class<?>[] decodedValues = new Class<?>[2];
        decodedValues[0] = int.class;
        decodedValues[1] = long.class;
        return MethodType.methodType(String.class, decodedValues);
    }

    /**
     * Each instance holds either a linked value or the LinkageError met while linking, so a
     * failure is replayed instead of retried.
     */
    private static final class CallSiteCache {

        /**
         * Six slots: 0 errorText, 1 the bootstrap handle, 2 prefixText, 3 textValue, 4 tailText, 5
         * labelText.
         */
        static final AtomicReferenceArray<CallSiteCache> callSites = new AtomicReferenceArray<>(6);

        final Object v;
        final LinkageError e;

        CallSiteCache(Object v, LinkageError e) {
            this.v = v;
            this.e = e;
        }

        static CallSiteCache keep(int callSiteIndex, Object v, LinkageError e) {
            CallSiteCache result = new CallSiteCache(v, e);
            // compareAndSet only stores into an empty slot, so when threads race every caller gets
            // back the first stored entry, not its own.
            callSites.compareAndSet(callSiteIndex, null, result);
            return callSites.get(callSiteIndex);
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is reused directly; otherwise the reflective exception type is
            // mapped to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                // args are expected as (Lookup, name, MethodType); args[2] is the type the call
                // site's target must match.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first; the
                // identity handle then casts the result to the class passed in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        Object get() {
            // A stored error is thrown again on every access, so a failed link fails the same way
            // each time.
            if (e != null) {
                throw e;
            }
            return v;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T lets a checked throwable escape without a throws clause; the
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // Same unchecked rethrow as CallSiteCache.pass, used by initStrings.
        throw (T) e;
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up a static method of this class with the bootstrap signature once and caches
        // either the handle or the mapped failure in slot 1.
        CallSiteCache handle = CallSiteCache.callSites.get(1);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedString.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                handle = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (final LinkageError e) {
                handle = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    public static Object bootstrap(MethodHandles.Lookup source, String name, MethodType type) {
        try {
            // The target is the static method named in the existing comment above a, with a
            // descriptor from StringDecoderD; asType adapts it to the requested type, which must
            // match siteType for link to accept the site.
            CallSite rv = new MutableCallSite(source.findStatic(EncryptedString.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.reveal("", (byte) 9, 68), EncryptedString.class.getClassLoader())).asType(type));
            return rv;
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type, with the original exception attached as its cause.
            throw new RuntimeException(StringDecoderFive.decode("", (byte) 9, 65) + name +
                    StringDecoderN2.unscramble("", (byte) 9, 67) + type.toString(), e);
        }
    }

    private static String tailText(int v, long v1) {
        // Links on first use through bootstrapHandle and caches the call site or its LinkageError
        // in slot 4.
        CallSiteCache handle = CallSiteCache.callSites.get(4);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError e) {
                handle = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the result is
            // cast to String at the call and the arguments are plain int and long; whatever the
            // target throws is rethrown unwrapped.
            return (String) ((CallSite) handle.get()).getTarget().invokeExact(v, v1);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String labelText(int v, long v1) {
        // Same linking and invocation as tailText, using slot 5.
        CallSiteCache handle = CallSiteCache.callSites.get(5);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(5, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError e) {
                handle = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) handle.get()).getTarget().invokeExact(v, v1);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String errorText(int v, long v1) {
        // Same linking and invocation as tailText, using slot 0; readFrom reaches it only on an
        // IOException.
        CallSiteCache handle = CallSiteCache.callSites.get(0);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError e) {
                handle = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) handle.get()).getTarget().invokeExact(v, v1);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String textValue(int v, long v1) {
        // Same linking and invocation as tailText, using slot 3; getText reaches it when text is
        // null.
        CallSiteCache handle = CallSiteCache.callSites.get(3);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError e) {
                handle = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) handle.get()).getTarget().invokeExact(v, v1);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String prefixText(int v, long v1) {
        // Same linking and invocation as tailText, using slot 2.
        CallSiteCache handle = CallSiteCache.callSites.get(2);
        if (handle == null) {
            try {
                handle = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (final LinkageError e) {
                handle = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) handle.get()).getTarget().invokeExact(v, v1);
        } catch (final Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
