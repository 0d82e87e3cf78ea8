/*
 * Holds one immutable string value in a tagged binary format. It writes the value with writeUTF
 * and reads it back in read with readUTF. Most accessors route through getText, which puts a fixed
 * string in place of a null value. That fixed string and the others used here (type name, display
 * prefix, hash text, error prefix) are not stored as literals. Each one comes from its own lazily
 * linked call site of shape (int, long) to String, backed by the caching decryptor a and the
 * encryptedStrings table that the static initializer fills. Link results and link failures are
 * stored once per slot in CallSiteLink.cells, and every later call reuses them.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderK;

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

public class TextValue extends AbstractPacket {

    private static long prefixKey;
    private static int equalFlag;
    private static int hashMask;
    private static int encryptedCount;
    private static long errorKeyA;
    private static int notEqualFlag;
    private static int prefixMask;
    private static long nullTextKeyA;
    private static long desKey;
    /**
     * Decrypted strings indexed like encryptedStrings; a fills a slot on first use and returns the
     * stored string afterwards.
     */
    private static String[] decodedCache;
    private static int typeSite;
    /**
     * Base64 ciphertexts that a decrypts; initTables fills them, so any index passed to a must be
     * within encryptedCount.
     */
    private static String[] encryptedStrings;
    private static int hashBits;
    private static long typeKeyB;
    private static int prefixBits;
    private static long hashKey;
    private static long errorKeyB;
    private static int errorSite = Integer.reverse(0);
    /**
     * May be null. getText covers that case, but equals, hashCode and write use the field
     * directly.
     */
    public final String text;
    private static int nullTextSite;
    private static long typeKeyA;
    private static int typeId;
    private static int charCode;
    private static long nullTextKeyB;
    private static int cacheSize;

    static {
        errorKeyA = Long.reverse(-550403049107936674L);
        errorKeyB = Long.reverse(4323455642275676160L);
        nullTextSite = Integer.reverse(Integer.MIN_VALUE);
        nullTextKeyA = Long.reverse(-550403049107936674L);
        nullTextKeyB = Long.reverse(4323455642275676160L);
        prefixBits = Integer.reverse(1073741824);
        // The pattern x >>> n | x << -n is a rotate right by n, because Java uses only the low
        // five bits of an int shift distance; ~n + 1 equals -n. The trailing & ~0 masks with all
        // ones and leaves the value unchanged.
        prefixMask = (-1 >>> 118 | -1 << ~118 + 1) & ~0;
        // Long.reverse reverses the bit order of the 64-bit constant; the key fields below are set
        // the same way.
        prefixKey = Long.reverse(-4297397939080189346L);
        charCode = 17408 >>> 9 | 17408 << ~9 + 1;
        typeSite = 201326592 >>> 90 | 201326592 << -90;
        typeKeyA = Long.reverse(-550403049107936674L);
        typeKeyB = Long.reverse(4323455642275676160L);
        hashBits = (8192 >>> 43 | 8192 << -43) & ~0;
        hashMask = -1 >>> 15 | -1 << -15;
        hashKey = Long.reverse(-4297397939080189346L);
        typeId = (32768 >>> 236 | 32768 << ~236 + 1) & ~0;
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = Integer.reverse(0);
        cacheSize = 160 >>> 133 | 160 << -133;
        encryptedCount = (2621440 >>> 179 | 2621440 << ~179 + 1) & ~0;
        // Both arrays must be allocated before initTables runs, because initTables writes into
        // encryptedStrings.
        decodedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initTables();
    }

    public TextValue(String textVal) {
        this.text = textVal;
    }

    @Override
    public int getType() {
        return typeId;
    }

    public String getTypeName() {
        return linkTypeName(typeSite, typeKeyA ^ typeKeyB);
    }

    @Override
    public String resolve(String key) {
        return getText();
    }

    public String getText() {
        // A null value is reported as the fixed string from call-site slot 2. The key is the XOR
        // of two fields, so neither field alone is the key.
        return text != null ? text : linkNullText(nullTextSite, nullTextKeyA ^ nullTextKeyB);
    }

    @Override
    public String getRawText() {
        return getText();
    }

    @Override
    public String getHashText() {
        // Masking hashBits with hashMask selects the table index. The result does not depend on
        // text, so every instance returns the same hash text.
        return linkHashText(hashBits & hashMask, hashKey);
    }

    @Override
    public String toDisplayString() {
        // Display form is prefix, then the value (or its null substitute), then the single
        // character whose code is charCode.
        return linkDisplayPrefix(prefixBits & prefixMask, prefixKey) + getText() + (char) charCode;
    }

    @Override
    public boolean hasKey(String key) {
        // The key is compared against getText, so a null value matches the substitute string, and
        // a null key never matches.
        return getText().equals(key);
    }

    @Override
    public boolean equals(Object value) {
        // The result comes from the low bit of equalFlag for identity or equal text, and from the
        // low bit of notEqualFlag otherwise.
        if (this == value) return (equalFlag & 1) != 0;

        // instanceof is false for null, so a null argument takes the notEqualFlag branch.
        return ((value instanceof TextValue && ((TextValue) value).text.equals(text))) ? ((equalFlag & 1) != 0) : ((notEqualFlag & 1) != 0);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal instances get equal hash codes.
        return text.hashCode();
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // writeUTF writes a two-byte length and then modified UTF-8, which is the layout read
        // expects. It throws UTFDataFormatException when the encoding exceeds 65535 bytes.
        writeString(output, text);
    }

    public static AbstractPacket read(DataInputStream stream) {
        try {
            // On success this returns a new TextValue holding the decoded string.
            return new TextValue(stream.readUTF());
        } catch (IOException exception) {
            // A read failure does not propagate. It becomes an NbtCaptchaMessage made of the
            // decoded error prefix plus the exception message, so callers must check the returned
            // type.
            return new NbtCaptchaMessage(linkErrorPrefix(errorSite, errorKeyA ^ errorKeyB) + exception.getMessage());
        }
    }

    static void skipPayload(DataInputStream stream) {
        try {
            // Skips a length-prefixed payload without decoding it. The length is read as a signed
            // short, and any IOException ends the skip silently.
            stream.skipBytes(stream.readShort());
            return;
        } catch (IOException exception) {
            return;
        }
    }

    static void writeString(DataOutputStream stream, String value) throws IOException {
        stream.writeUTF(value);
    }

    // Looked up by the name "a" from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with two constants. A caller key equal to desKey ^ 0x3c therefore
        // yields the same key that initTables derives.
        long k = key ^ 0x3cL ^ 0x9967c7a75a208adL;
        if (TextValue.decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The cipher and key factory are looked up by name on each cache miss. Any lookup
                // failure becomes an unchecked RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder9.decode("", (byte) 69, 66));
            }
            byte[] keyBytes = new byte[8];
            // Expands the long into eight big-endian key bytes. Byte i is (k << 8i) >>> 56, so k =
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8 before
            // caching it.
            TextValue.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(TextValue.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return TextValue.decodedCache[index];
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased.
     * Its RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and by
     * a descriptor. The target is adapted with asType to the type the caller asked for.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType myType) {
        try {
            MethodType methodType = MethodType.fromMethodDescriptorString(StringCipher.decrypt("", (byte) 100, 65), TextValue.class.getClassLoader());
            MethodHandle methodHandle = lookup.findStatic(TextValue.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
            return new MutableCallSite(methodHandle.asType(myType));
        } catch (Exception e) {
            // A failed lookup is reported with the requested name and type appended to the
            // message, and the original exception is kept as the cause.
            throw new RuntimeException(StringCipher.decode("", (byte) 100, 66) + name + StringDecoderQ.decode("", (byte) 100, 66) + myType.toString(), e);
        }
    }

    /**
     * Fills encryptedStrings during class initialization.
     */
    private static void initTables() {
        Cipher cipher;
        try {
            desKey = 8814817103577692703L;
            long KEY = desKey ^ 0x9967c7a75a208adL;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (KEY >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (KEY << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With state set to 1, the loop runs only for j = 0, so case 0 fills entries 0 to 4.
            int state = 1;
            for (int j = 0; j < state; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringDecoderK.decode("", (byte) 114, 66);
                        encryptedStrings[1] = ErrorMessageDecoder.unscramble("", (byte) 114, 67);
                        encryptedStrings[2] = StringDecryptorP.decode("", (byte) 114, 66);
                        encryptedStrings[3] = StringDecoderI2.restore("", (byte) 114, 70);
                        encryptedStrings[4] = StringDecoderF.unscramble("", (byte) 114, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderD2.unmask("", (byte) 114, 68);
                        encryptedStrings[1] = ErrorMessages.decode("", (byte) 114, 66);
                        encryptedStrings[2] = StringDecryptorP.reveal("", (byte) 114, 69);
                        encryptedStrings[3] = StringTableA.unscramble("", (byte) 114, 67);
                        encryptedStrings[4] = ErrorMessageDecoder.restore("", (byte) 114, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderI.decrypt("", (byte) 114, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.reveal("", (byte) 114, 69);
                        break;
                    default:
                        break;
                }

            }
        } catch (Throwable t) {
            // Any failure propagates unchecked; thrown from the static initializer, an exception
            // surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Slot 0 holds the type-name call site. The first call links it, and later calls reuse the
     * same site or rethrow the same stored LinkageError.
     */
    private static String linkTypeName(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; siteType and the String cast
            // supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows the target's throwable unchanged.
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Slot 1 caches the method handle that every link method uses to create its call site. A
     * reflective failure is turned into a LinkageError and cached in the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink current = CallSiteLink.cells.get(1);
        if (current == null) {
            try {
                current = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(TextValue.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                current = CallSiteLink.keep(1, null, CallSiteLink.failure(exception));
            } catch (LinkageError error) {
                current = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) current.get();
    }

    /**
     * Describes (Lookup, String, MethodType) returning Object, the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes (int, long) returning String, the signature of a and of every link method.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2 serves the null-value substitute string.
     */
    private static String linkNullText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Slot 3 serves the prefix used by toDisplayString.
     */
    private static String linkDisplayPrefix(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Slot 4 serves the error prefix used by read.
     */
    private static String linkErrorPrefix(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Slot 5 serves the string returned by getHashText.
     */
    private static String linkHashText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * One cached outcome of linking: either a value or the LinkageError raised while producing it.
     */
    private static final class CallSiteLink {
        /**
         * Six slots: 0 and 2 to 5 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a slot. Returning the slot's content
            // means racing threads all use that one result.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linking failure is thrown again on every use.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle target, Object... args) {
            try {
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // Requires a CallSite whose target type equals args[2], the requested type. Errors
                // pass through unchanged, and other throwables are wrapped in
                // BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                // Requires a handle with at least two parameters whose first is a Lookup. The
                // handle's result is passed through an identity handle of class args[2], so it is
                // cast to that type.
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // Maps a reflective exception to the matching LinkageError, for example
            // NoSuchMethodException to NoSuchMethodError. Later checks override earlier ones, and
            // IncompatibleClassChangeError is the default.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) failure = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) failure = new NoSuchFieldError(exception.getMessage());
            // The cause is the exception's own cause if it has one, and otherwise the exception
            // itself.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as rethrow, so call-site failures reach callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
