/*
 * Holds a captcha answer as a string NBT tag, read with readUTF and written with writeUTF. Display
 * and lookup methods return the answer itself, while the type name, label, value prefix and
 * read-error text come from an encrypted string table. The static initializer allocates the tables
 * and then fills them, and each entry is decrypted and cached the first time it is asked for. Each
 * decode helper links a MutableCallSite once through the bootstrap method and keeps the result, or
 * the linkage error, in its own slot of a shared six-cell atomic array. It then invokes the call
 * site's target with an int index and a long key.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.ResourceKeyTable;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder09;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder102;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.Descriptor;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderL;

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

public class TextCaptcha extends NbtTag {

    /**
     * Reads one two-byte-length modified UTF-8 string and wraps it. An IOException is not
     * propagated: the result is a CaptchaMessage holding the decoded error text followed by the
     * exception message, so callers always get a tag back.
     */
    public static NbtTag read(DataInputStream dataInput) {
        try {
            return new TextCaptcha(dataInput.readUTF());
        } catch (IOException e) {
            // The two error keys are combined by XOR into one long before decoding, so only their
            // combination reaches the decrypt step.
            return new CaptchaMessage(decodeError(errorSeed, errorKeyA ^ errorKeyB) + e.getMessage());
        }
    }

    /**
     * Reads the two-byte length prefix that writeUTF emits and skips that many bytes without
     * building a string. Any IOException is swallowed, so a short stream just ends the skip.
     */
    static void skipPayload(DataInputStream dataInput) {
        try {
            dataInput.skipBytes(dataInput.readShort());
        } // Ignore
        catch (IOException ignored) {
        }
    }

    /**
     * Shares the writeUTF format with read and skipPayload, so a tag written here can be read back
     * or skipped by them.
     */
    static void writeString(DataOutputStream dataOutput, String string) throws IOException {
        dataOutput.writeUTF(string);
    }

    @Override
    public boolean equals(Object obj) {
        // Takes bit 0 of equalFlag when obj is this tag or another TextCaptcha with an equal
        // answer, and bit 0 of notEqualFlag otherwise. The other tag's answer is the receiver of
        // equals, so it must be non-null.
        return this != obj && (!(obj instanceof TextCaptcha)
                || !((TextCaptcha) obj).answer.equals(answer)) ? (notEqualFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal tags give equal hashes.
        return answer.hashCode();
    }

    /**
     * Payload set once by the constructor; getAnswer substitutes decoded text when it is null.
     */
    public final String answer;

    @Override
    public boolean hasKey(String key) {
        // True only when key matches the answer, or the fallback text for a null answer; a null
        // key gives false, since String.equals(null) is false.
        return getAnswer().equals(key);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Only the string payload is written, with no type id in front; typeId reports the id
        // separately.
        writeString(stream, answer);
    }

    @Override
    public String toPrettyString() {
        // Returns the bare answer, without the prefix and suffix character that getValue adds.
        return getAnswer();
    }

    @Override
    public String getTypeName() {
        // Decoded through call-site slot 5, so the first call links and decrypts and later calls
        // return the cached string.
        return decodeTypeName(hintSeed, hintKey);
    }

    @Override
    public int typeId() {
        return typeId;
    }

    @Override
    public String normalizeString(String string) {
        // Ignores its argument and returns the answer.
        return getAnswer();
    }

    public String getAnswer() {
        // The fallback text goes through slot 2 and is decoded only when answer is null.
        return answer != null ? answer : decodeText(textSeed, textKeyA ^ textKeyB);
    }

    @Override
    public String getValue() {
        // Builds the decoded prefix (slot 3), then the answer, then one character made by casting
        // suffixChar to char.
        return decodePrefix(prefixSeed, prefixKeyA ^ prefixKeyB) + getAnswer() + (char) suffixChar;
    }

    public String getLabel() {
        // Decoded through slot 0 with labelSeed and labelKey.
        return decodeLabel(labelSeed, labelKey);
    }

    /**
     * Turns cipherKey XOR a fixed mask into an 8-byte big-endian DES key, sets up a decrypt cipher
     * with an all-zero IV, and fills encodedTable. Any throwable escapes unchecked through
     * sneakyThrow, which makes class initialization fail.
     */
    private static void initStringTable() {
        try {
            cipherKey = 3578474322042754819L;
            long keyValue = cipherKey ^ 0xc4c54d7a9aee116eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                // Shifting left by idx*8 drops the higher bytes, and >>>56 keeps the next one. For
                // 0x0102030405060708, idx 1 gives 0x0203040506070800 >>> 56 = 0x02.
                keyBytes[idx] = (byte) (keyValue << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The bound is 1 and i starts at 0, so the body runs once and takes case 0, which
            // fills slots 0 to 4.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedTable[0] = StringDecoder06.decrypt("", (byte) 0x13, 0x41);
                        encodedTable[1] = StringDecoder06.decode("", (byte) 0x13, 0x45);
                        encodedTable[2] = StringDecoder10.decode("", (byte) 0x13, 0x45);
                        encodedTable[3] = ResourceKeyTable.decrypt("", (byte) 0x13, 0x41);
                        encodedTable[4] = ResourceKeyTable.unscramble("", (byte) 0x13, 0x46);
                        break;
                    case 1:
                        encodedTable[0] = Descriptor.decipher("", (byte) 0x13, 0x42);
                        encodedTable[1] = StringDecoder102.decode("", (byte) 0x13, 0x45);
                        encodedTable[2] = StringDecoder12.decode("", (byte) 0x13, 0x45);
                        encodedTable[3] = ErrorMessages.decrypt("", (byte) 0x13, 0x41);
                        encodedTable[4] = CipherMessages.decipher("", (byte) 0x13, 0x42);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoder09.deobfuscate("", (byte) 0x13, 0x44);
                        break;
                    case 4:
                        encodedTable[0] = StringDecoder7.decode("", (byte) 0x13, 0x45);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable as-is; the declared RuntimeException return only
            // lets the throw statement compile.
            throw sneakyThrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method
    private static String a(int encodedIndex, long decodeKeyA) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's long XOR 0x24 XOR the same mask used in initStringTable.
        // The first request for an index Base64-decodes the table entry, decrypts it with DES and
        // a zero IV, and caches the text; later requests return the cache. Nothing locks here, so
        // two threads may both decrypt the same entry. An index outside the arrays throws
        // ArrayIndexOutOfBoundsException.
        long keyValue = decodeKeyA ^ 0x24L ^ 0xc4c54d7a9aee116eL;
        if (decodedCache[encodedIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(StringDecoderL.decipher("", (byte) 0x3c, 0x42));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are laid out as in initStringTable, high byte first.
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (keyValue << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Caching happens after doFinal, so a padding or block-size failure leaves the slot
            // null and a later call tries again.
            decodedCache[encodedIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[encodedIndex])), StandardCharsets.UTF_8);
        }
        return decodedCache[encodedIndex];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Finds a static method of this class whose name is built from a byte array and whose
            // type comes from a decoded descriptor. asType adapts it to the requested type, and
            // the result is wrapped in a MutableCallSite. The name argument is used only in the
            // error message.
            return new MutableCallSite(lookup.findStatic(TextCaptcha.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherMessages.descramble("", (byte) 0x50, 0x43), TextCaptcha.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException that carries the requested
            // name and type.
            throw new RuntimeException(StringDecoder3.unscramble("", (byte) 0x50, 0x46) + name + StringDecoder10.decrypt("", (byte) 0x50, 0x41) + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Unchecked cast of the type variable lets a checked throwable leave without being
        // declared.
        throw (T) thrown;
    }

    /**
     * Plaintext cache indexed like encodedTable; a slot stays null until its first successful
     * decrypt.
     */
    private static String[] decodedCache;

    /**
     * Base64 ciphertexts, written only by initStringTable.
     */
    private static String[] encodedTable;

    private static int cacheSize;

    /**
     * Assigned at the start of initStringTable, before key derivation reads it.
     */
    private static long cipherKey;

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap MethodHandle itself rather than a call site, and every decode
        // helper shares it.
        final AtomicReferenceArray<TextCaptcha.CallSiteLink> freshCells = CallSiteLink.cells;
        TextCaptcha.CallSiteLink staticMethodHandle_link = freshCells.get(1);
        if (staticMethodHandle_link == null) {
            try {
                final MethodHandle bootstrap = MethodHandles.lookup().findStatic(TextCaptcha.class, "", bootstrapType());
                staticMethodHandle_link = CallSiteLink.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into a LinkageError and stored, so later calls
                // rethrow the same error instead of retrying the lookup.
                staticMethodHandle_link = CallSiteLink.keep(1, null, CallSiteLink.failure(ex));
            } catch (LinkageError ex2) {
                staticMethodHandle_link = CallSiteLink.keep(1, null, ex2);
            }
        }
        // get rethrows a stored error, otherwise returns the handle.
        return (MethodHandle) staticMethodHandle_link.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: Lookup, String, MethodType returning Object.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static int encodedSize;

    private static String decodePrefix(int operationId, long bootstrapSeed) {
        final AtomicReferenceArray<TextCaptcha.CallSiteLink> freshCells = CallSiteLink.cells;
        // Slot 3 belongs to the prefix decode; the other helpers follow the same pattern with
        // their own slot.
        TextCaptcha.CallSiteLink staticMethodHandle_link = freshCells.get(3);
        if (staticMethodHandle_link == null) {
            try {
                // keep uses compareAndSet, so if two threads link at once, the first stored link
                // wins and both use it.
                staticMethodHandle_link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "", (Object) decryptType()), null);
            } catch (LinkageError ex) {
                staticMethodHandle_link = CallSiteLink.keep(3, null, ex);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String; site has already
            // checked that it equals decryptType.
            return (String) ((CallSite) staticMethodHandle_link.get()).getTarget().invokeExact(operationId, bootstrapSeed);
        } catch (Throwable staticMethodHandle_throwable) {
            // pass rethrows the invocation's throwable unchanged, checked or not.
            throw CallSiteLink.pass(staticMethodHandle_throwable);
        }
    }

    public TextCaptcha(String answer) {
        this.answer = answer;
    }

    private static MethodType decryptType() {
        // The type every decode call site is linked with and invoked at.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decodeTypeName(int operationId, long bootstrapSeed) {
        final AtomicReferenceArray<TextCaptcha.CallSiteLink> freshCells = CallSiteLink.cells;
        TextCaptcha.CallSiteLink staticMethodHandle_link = freshCells.get(5);
        if (staticMethodHandle_link == null) {
            try {
                staticMethodHandle_link = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "", (Object) decryptType()), null);
            } catch (LinkageError ex) {
                staticMethodHandle_link = CallSiteLink.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) staticMethodHandle_link.get()).getTarget().invokeExact(operationId, bootstrapSeed);
        } catch (Throwable staticMethodHandle_throwable) {
            throw CallSiteLink.pass(staticMethodHandle_throwable);
        }
    }

    private static String decodeText(int operationId, long bootstrapSeed) {
        final AtomicReferenceArray<TextCaptcha.CallSiteLink> freshCells = CallSiteLink.cells;
        // Slot 2 is used only by getAnswer's null fallback.
        TextCaptcha.CallSiteLink staticMethodHandle_link = freshCells.get(2);
        if (staticMethodHandle_link == null) {
            try {
                staticMethodHandle_link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "", (Object) decryptType()), null);
            } catch (LinkageError ex) {
                staticMethodHandle_link = CallSiteLink.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) staticMethodHandle_link.get()).getTarget().invokeExact(operationId, bootstrapSeed);
        } catch (Throwable staticMethodHandle_throwable) {
            throw CallSiteLink.pass(staticMethodHandle_throwable);
        }
    }

    /**
     * Immutable holder for either a linked value or a LinkageError. cells has six slots: 0 label,
     * 1 bootstrap handle, 2 answer fallback, 3 prefix, 4 error text, 5 type name.
     */
    private static final class CallSiteLink {

        static final AtomicReferenceArray<TextCaptcha.CallSiteLink> cells = new AtomicReferenceArray<TextCaptcha.CallSiteLink>(6);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static TextCaptcha.CallSiteLink keep(int index, Object value, LinkageError error) {
            // Only the first link stored in a slot survives; the return reads the slot again, so a
            // thread that lost the race gets the winner's link.
            cells.compareAndSet(index, null, new TextCaptcha.CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A recorded linkage failure is rethrown on every use, so a slot never relinks.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Runs the bootstrap with (lookup, name, type). The result must be a CallSite
                // whose target type equals args[2], the requested type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                // Errors propagate unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap whose first parameter is a Lookup and that takes at
                // least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap's result through identity for the class in args[2], which
                // checks it against that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the matching access, method or field
            // error.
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
            // The cause is the exception's own cause when there is one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <X extends Throwable> RuntimeException pass(Throwable throwable) throws X {
            // Same unchecked rethrow as sneakyThrow, used on the invocation paths.
            throw (X) throwable;
        }
    }

    private static String decodeError(int operationId, long bootstrapSeed) {
        final AtomicReferenceArray<TextCaptcha.CallSiteLink> freshCells = CallSiteLink.cells;
        // Slot 4 is used by read when an IOException turns into a CaptchaMessage.
        TextCaptcha.CallSiteLink staticMethodHandle_link = freshCells.get(4);
        if (staticMethodHandle_link == null) {
            try {
                staticMethodHandle_link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "", (Object) decryptType()), null);
            } catch (LinkageError ex) {
                staticMethodHandle_link = CallSiteLink.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) staticMethodHandle_link.get()).getTarget().invokeExact(operationId, bootstrapSeed);
        } catch (Throwable staticMethodHandle_throwable) {
            throw CallSiteLink.pass(staticMethodHandle_throwable);
        }
    }

    private static String decodeLabel(int operationId, long bootstrapSeed) {
        final AtomicReferenceArray<TextCaptcha.CallSiteLink> freshCells = CallSiteLink.cells;
        // Slot 0 is used by getLabel.
        TextCaptcha.CallSiteLink staticMethodHandle_link = freshCells.get(0);
        if (staticMethodHandle_link == null) {
            try {
                staticMethodHandle_link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), (Object) MethodHandles.lookup(), (Object) "", (Object) decryptType()), null);
            } catch (LinkageError ex) {
                staticMethodHandle_link = CallSiteLink.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) staticMethodHandle_link.get()).getTarget().invokeExact(operationId, bootstrapSeed);
        } catch (Throwable staticMethodHandle_throwable) {
            throw CallSiteLink.pass(staticMethodHandle_throwable);
        }
    }

    /**
     * Keys and seeds are stored bit-reversed and reversed back when the class initializes. The A
     * and B halves are XORed at each call site.
     */
    private static long prefixKeyA = Long.reverse(-4546123454477068916L);

    private static long textKeyB = Long.reverse(2594073385365405696L);

    private static int typeId = Integer.reverse(268435456);

    private static int labelSeed = Integer.reverse(-1073741824);

    private static long prefixKeyB = Long.reverse(2594073385365405696L);

    private static long textKeyA = Long.reverse(-4546123454477068916L);

    private static long hintKey = Long.reverse(-1952050069111663220L);

    private static int prefixSeed = Integer.reverse(1073741824);

    private static int errorSeed = Integer.reverse(0);

    private static int hintSeed = Integer.reverse(536870912);

    private static long labelKey = Long.reverse(-1952050069111663220L);

    private static long errorKeyB = Long.reverse(2594073385365405696L);

    private static long errorKeyA = Long.reverse(-4546123454477068916L);

    private static int textSeed = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Only bit 0 of these two flags is read, by equals.
     */
    private static int notEqualFlag = Integer.reverse(0);

    private static int equalFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Cast to char and appended by getValue.
     */
    private static int suffixChar = Integer.reverse(1140850688);

    static {
        // AND with ~0 masks with all ones, so the value of the shift expression is kept unchanged.
        cacheSize = (1342177280 >>> 60 | 1342177280 << ~60 + 1) & ~0;
        encodedSize = Integer.reverse(-1610612736);
        // Both arrays must exist before initStringTable writes encodedTable. The static fields
        // above are set first because they come before this block in the source.
        decodedCache = new String[cacheSize];
        encodedTable = new String[encodedSize];
        initStringTable();
    }

}
