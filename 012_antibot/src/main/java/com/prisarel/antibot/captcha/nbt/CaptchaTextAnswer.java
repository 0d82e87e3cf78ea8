/*
 * Represents a tag that holds one string, read from and written to a data stream as a
 * length-prefixed modified UTF-8 string; that string serves as its name, path and identity. Its
 * fixed texts, such as the name, the suffix pieces and the fallback text, are not stored as
 * literals. Each comes from decrypting one entry of encryptedStrings, which the static initializer
 * fills once, and the result is kept in decryptedCache. Calls reach the decryptor a through method
 * handles: resolveHandle finds a bootstrap method, each resolve* method uses it to link a call
 * site on first use and keeps that site in its own CallSiteCache slot, and later calls reuse it.
 * The static block must allocate both arrays before initStrings fills them and before any string
 * is resolved.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorL;
import com.prisarel.antibot.StringCipherC;
import com.prisarel.antibot.StringCipherA;
import com.prisarel.antibot.StringCipherA2;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringCipherB2;
import com.prisarel.antibot.ErrorMessageDecoder2;
import com.prisarel.antibot.ButtonTextDecoder;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.ChatTextDecoder;
import com.prisarel.antibot.MenuTextDecoder;
import com.prisarel.antibot.MessageDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaTextAnswer extends NbtTag {

    /**
     * The tag's payload; it may be null, and getText then substitutes a decrypted fallback.
     */
    public final String text;

    public CaptchaTextAnswer(String text) {
        this.text = text;
    }

    /**
     * Reads the two-byte length and its bytes through readUTF. An IOException is not propagated:
     * the method returns an EncodedStrings tag whose text is the string at decrypt index keyPrefix
     * (0) followed by the exception message.
     */
    public static NbtTag readFrom(DataInputStream in) {
        try {
            return new CaptchaTextAnswer(in.readUTF());
        } catch (IOException e) {
            return new EncodedStrings(resolveKey(keyPrefix, textSeed) + e.getMessage());
        }
    }

    @Override
    public int getId() {
        // ordinal is Integer.reverse(268435456); 268435456 is 2^28, and reversing moves bit 28 to
        // bit 3, so the id is 8.
        return ordinal;
    }

    @Override
    public String getName() {
        // hashInt is 2^29 rotated right by 27, which is 4, so this decrypts index 4 with the key
        // keyHi ^ keyLo.
        return resolveHash(hashInt, keyHi ^ keyLo);
    }

    @Override
    public String identity(String extra) {
        // The extra argument is ignored; the identity is just the text, with the same null
        // fallback as getText.
        return this.getText();
    }

    @Override
    public boolean hasName(String name) {
        // String.equals returns false for null, so hasName(null) is false.
        return this.getText().equals(name);
    }

    public String getText() {
        // The fallback index is textPrefixA & textPrefixB = 1 & -1 = 1.
        return text != null ? text : resolveText(textPrefixA & textPrefixB, textSeedB);
    }

    public String getSuffix2() {
        // suffixInt is Integer.reverse of 0xC0000000; bits 31 and 30 move to bits 0 and 1, giving
        // index 3.
        return resolveSuffix(suffixInt, suffixSeed);
    }

    @Override
    public String getSuffix() {
        // prefixInt is 256 rotated right by 7, which is 2. suffixChar is 139264 (34 * 2^12)
        // rotated right by 12, which is 34, a double quote. The result is the decrypted prefix,
        // then the text, then a closing double quote.
        return resolvePrefix(prefixInt, prefixSeed) + this.getText() + (char) suffixChar;
    }

    @Override
    public String getPath() {
        return this.getText();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the stored field rather than getText, so the fallback is never serialized.
        // writeUTF throws UTFDataFormatException if the encoding exceeds 65535 bytes.
        writeUtf(out, this.text);
    }

    @Override
    public boolean equals(Object obj) {
        // The conditional covers the whole || test. The same object, or another CaptchaTextAnswer
        // with equal stored text, yields bit 0 of equalResultBits (1, so true). Anything else
        // yields bit 0 of unequalResultBits (0, so false).
        return obj == this || ((obj instanceof CaptchaTextAnswer) && ((CaptchaTextAnswer)obj).text.equals(this.text)) ? (equalResultBits & 1) != 0 : (unequalResultBits & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the stored text, matching equals, which also compares only the stored text.
        return this.text.hashCode();
    }

    // Skips a length-prefixed string; read errors are ignored.
    static void skipUtf(DataInputStream in) {
        try {
            // readShort consumes the same two-byte length prefix that writeUTF emits, and
            // skipBytes then moves past that many bytes.
            in.skipBytes(in.readShort());
        } catch (IOException e) {}
    }

    static void writeUtf(DataOutputStream out, String value) throws IOException {
        out.writeUTF(value);
    }

    /**
     * Rotating 0 by any distance gives 0, so this is decrypt index 0; the initializer runs before
     * the static block below.
     */
    private static int keyPrefix = (0 >>> 22 | 0 << -22) & ~0;
    /**
     * Each int field below is a decrypt index into encryptedStrings, and each long is the key
     * passed with it; the static block assigns them.
     */
    private static long textSeed;
    private static int textPrefixA;
    private static int textPrefixB;
    private static long textSeedB;
    private static int suffixInt;
    private static long suffixSeed;
    private static int prefixInt;
    private static long prefixSeed;
    private static int suffixChar;
    private static int hashInt;
    private static long keyHi;
    private static long keyLo;
    private static int ordinal;
    private static int equalResultBits;
    private static int unequalResultBits;
    /**
     * Both array sizes work out to 5. 1310720 is 5 * 2^18 rotated right by 18, and Integer.reverse
     * of bits 31 and 29 gives bits 0 and 2. Valid indices are therefore 0 to 4.
     */
    private static int cacheSize4;
    private static int encryptedCount;
    /**
     * Holds each plaintext after its first decryption, indexed like encryptedStrings.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    /**
     * Assigned inside initStrings, where the key is derived without the extra 0x5B that a mixes
     * in.
     */
    private static long decryptKey;

    static {
        textSeed = Long.reverse(-6912854833266020382L);
        textPrefixA = Integer.reverse(Integer.MIN_VALUE);
        textPrefixB = Integer.reverse(-1);
        textSeedB = Long.reverse(-6912854833266020382L);
        prefixInt = 256 >>> 39 | 256 << ~39 + 1;
        prefixSeed = Long.reverse(-6912854833266020382L);
        suffixChar = 139264 >>> 172 | 139264 << ~172 + 1;
        suffixInt = Integer.reverse(-1073741824);
        suffixSeed = Long.reverse(-6912854833266020382L);
        hashInt = 536870912 >>> 59 | 536870912 << ~59 + 1;
        keyHi = Long.reverse(8795700667002269666L);
        keyLo = Long.reverse(-2738188573441261568L);
        ordinal = Integer.reverse(268435456);
        equalResultBits = Integer.reverse(Integer.MIN_VALUE);
        unequalResultBits = 0 >>> 82 | 0 << -82;
        cacheSize4 = 1310720 >>> 114 | 1310720 << -114;
        encryptedCount = Integer.reverse(-1610612736);
        // Both arrays must exist before initStrings stores into encryptedStrings and before any
        // resolve* call can reach a.
        decryptedCache = new String[cacheSize4];
        encryptedStrings = new String[encryptedCount];
        // Runs last so that every index and key above is already set.
        initStrings();
    }

    // Decrypts and caches the string at the given index; found by the name "a" in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x5B and a fixed 64-bit mask to form the cipher key.
        long k = key ^ 0x5BL ^ 0xB1E37589828ED8A2L;
        // Each index is decrypted once and served from the cache after that. No lock is taken, so
        // racing threads may each decrypt before one of them stores the result.
        if(decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(MessageDecoder.decode("", (byte) 52, 67));
            }
            // Spreads k into 8 bytes, most significant first. Shifting left by 8*i and then
            // unsigned right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for(int i = 1; i < 8; ++i) keyBytes[i] = (byte)(k << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text; it is decoded to bytes, decrypted, and read as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Links a call site to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds this class's static a, using the type parsed from a descriptor. asType then
            // adapts it to the type the caller requested, so the resolve* methods can invokeExact
            // it as (int, long) -> String.
            return new MutableCallSite(lookup.findStatic(CaptchaTextAnswer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherC.decode("", (byte) 80, 67),
                            CaptchaTextAnswer.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that names the requested
            // name and type and keeps the original as its cause.
            throw new RuntimeException(StringCipherF.decode("", (byte) 80, 68) + name
                    + ConstantDecoder.decode("", (byte) 80, 66) + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so any Throwable, checked or not, escapes without
        // being declared. The RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }

    private static String resolvePrefix(int decryptIndex, long key) {
        // Slot 0 belongs to this method; slots 2 to 5 serve the other resolve* methods, and slot 1
        // holds the bootstrap handle.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // First use links the site through the bootstrap handle. A LinkageError is cached,
                // so every later call rethrows it instead of retrying.
                linked = CallSiteCache.keep(0, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) -> String, which the
            // int and long arguments and the String cast supply. Anything thrown passes through
            // pass unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(decryptIndex, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveText(int decryptIndex, long key) {
        // Same steps as resolvePrefix, but slot 2 gives this call site its own independent link.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(decryptIndex, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveSuffix(int decryptIndex, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(decryptIndex, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveKey(int decryptIndex, long key) {
        // readFrom calls this on its error path, so a cached linking failure there throws instead
        // of returning a tag.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(decryptIndex, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String resolveHash(int decryptIndex, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(decryptIndex, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle resolveHandle() {
        // Finds a static method of this class whose signature is (Lookup, String, MethodType) ->
        // Object, and caches it in slot 1.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaTextAnswer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into the matching LinkageError, so it
                // is cached and rethrown like the others.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * site compares the linked call site's target type against this type and rejects a mismatch.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteCache {
        /**
         * Six slots, numbered 0 to 5. A slot stays null until first use and is never replaced
         * after that.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. If two threads link at once, the first
            // entry stored wins and both get it back.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every access, as the same LinkageError instance each
            // time.
            if(error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object raw = bootstrap.invokeWithArguments(args);
                // The args are (lookup, name, type) as the resolve* methods pass them, so args[2]
                // is the expected MethodType. A result of another class or with another target
                // type is rejected.
                if(!(raw instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if(!((java.lang.invoke.CallSite) raw).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return raw;
            } catch(Error err) {
                // Errors, including the LinkageErrors above, pass through unchanged; any other
                // throwable is wrapped in a BootstrapMethodError.
                throw err;
            } catch(Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least two parameters. Its
                // result is passed through identity for the class in args[2], which casts it to
                // that type.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error err) {
                throw err;
            } catch(Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for the rest. The cause becomes the original's cause,
            // or the exception itself when it has none.
            if(e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if(e instanceof java.lang.IllegalAccessException) err = new java.lang.IllegalAccessError(e.getMessage());
            if(e instanceof java.lang.NoSuchMethodException) err = new java.lang.NoSuchMethodError(e.getMessage());
            if(e instanceof java.lang.NoSuchFieldException) err = new java.lang.NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * The same undeclared rethrow as rethrow, available inside this nested class.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static void initStrings() {
        try {
            decryptKey = 5184886675349243998L;
            long k = decryptKey ^ 0xB1E37589828ED8A2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for(int i = 1; i < 8; ++i) keyBytes[i] = (byte)(k << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop body runs once and only case 0 executes, filling slots 0 to
            // 4.
            int count = 1;
            for(int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ButtonTextDecoder.decode("", (byte) 35, 67);
                        encryptedStrings[1] = StringCipherB2.decode("", (byte) 35, 70);
                        encryptedStrings[2] = StringDecryptorD.decode("", (byte) 35, 67);
                        encryptedStrings[3] = ErrorMessageDecoder2.decode("", (byte) 35, 70);
                        encryptedStrings[4] = ButtonTextDecoder.decodeAlternate("", (byte) 35, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ChatTextDecoder.decode("", (byte) 35, 68);
                        encryptedStrings[1] = MenuTextDecoder.decode("", (byte) 35, 67);
                        encryptedStrings[2] = StringDecryptorL.decode("", (byte) 35, 69);
                        encryptedStrings[3] = StringCipherA.decode("", (byte) 35, 68);
                        encryptedStrings[4] = StringCipherA2.decode("", (byte) 35, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ButtonTextDecoder.decode("", (byte) 35, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = MethodDescriptorDecoder.decode("", (byte) 35, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes unwrapped through rethrow. Because this runs during static
            // initialization, a throwable that is not an Error surfaces as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

}
