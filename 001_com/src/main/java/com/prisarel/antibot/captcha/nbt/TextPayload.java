/*
 * Represents a string-valued NBT tag whose text is read and written as a length-prefixed modified
 * UTF-8 string. Fixed texts such as the tag name, the read-error prefix, the suffix prefix and the
 * default for a null value are not stored directly. Each comes from a lazily linked call site
 * whose target decrypts one entry of a static table of Base64 DES ciphertexts and caches the
 * result. The static initializer must compute the index and key fields, allocate both tables and
 * fill the ciphertext table before any of those texts is requested. The nested linkage class
 * stores each call site, or the error that stopped linking, in a shared atomic array so later
 * calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ActionTextDecoder;
import com.prisarel.antibot.StringDecoderC2;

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

public class TextPayload
extends NbtTag {
    private static int tagId;
    /**
     * The tag's text. The constructor accepts null, and getValue then substitutes a decrypted
     * default, but hashCode reads the field directly and so needs it non-null.
     */
    public final String value;
    private static int messageKeyG;
    private static int cacheSize;
    private static long nameKeyLong;
    /**
     * Base64 ciphertexts filled by decodeStrings during class initialization; entry i is decrypted
     * into decodedCache[i] by a.
     */
    private static String[] encryptedStrings;
    private static int nameKeyInt;
    private static long decryptKey;
    private static int encryptedCount;
    private static int messageKeyH;
    private static int trueFlag;
    private static long encryptedStringCount;
    private static long messageMaskA;
    private static long messageKeyI;
    private static int falseFlag;
    /**
     * Decrypted texts by index. Each slot stays null until a first decrypts it, after which the
     * stored string is returned without decrypting again.
     */
    private static String[] decodedCache;
    private static long messageOffsetA;
    private static int encodedSize;
    private static long messageOffsetB;
    /**
     * Initialized at its declaration, so unlike the other keys it is set before the static block
     * runs.
     */
    private static int messageKeyF = Integer.reverse(0);
    private static long messageOffsetC;
    private static int quoteChar;

    static {
        // Every index and key field passed to the linkSite calls, and both table sizes, are
        // computed here before decodeStrings runs.
        messageOffsetA = Long.reverse(8440734147433972003L);
        messageMaskA = Long.reverse(-7349874591868649472L);
        messageKeyG = (1048576 >>> 244 | 1048576 << -244) & ~0;
        messageOffsetB = Long.reverse(-1214983453648371421L);
        messageKeyH = (2097152 >>> 84 | 2097152 << -84) & ~0;
        messageOffsetC = Long.reverse(8440734147433972003L);
        messageKeyI = Long.reverse(-7349874591868649472L);
        quoteChar = Integer.reverse(1140850688);
        encryptedCount = 201326592 >>> 58 | 201326592 << ~58 + 1;
        encryptedStringCount = Long.reverse(-1214983453648371421L);
        nameKeyInt = Integer.reverse(536870912);
        nameKeyLong = Long.reverse(-1214983453648371421L);
        tagId = Integer.reverse(268435456);
        trueFlag = Integer.reverse(Integer.MIN_VALUE);
        falseFlag = 0 >>> 43 | 0 << ~43 + 1;
        cacheSize = 10240 >>> 139 | 10240 << ~139 + 1;
        encodedSize = 81920 >>> 174 | 81920 << ~174 + 1;
        // Both tables must be allocated before decodeStrings, which writes into encryptedStrings
        // and would otherwise hit a null array.
        decodedCache = new String[cacheSize];
        encryptedStrings = new String[encodedSize];
        // Running this in the static initializer means any failure here surfaces as an error from
        // class initialization.
        decodeStrings();
    }

    @Override
    public void write2(DataOutputStream dataOutputStream) throws IOException {
        // Writes only the text, as a two-byte length followed by modified UTF-8, with no tag id or
        // name; writeUTF throws UTFDataFormatException if the encoded form exceeds 65535 bytes.
        TextPayload.writeString(dataOutputStream, this.value);
    }

    @Override
    public int hashCode() {
        // Hashes the raw field rather than getValue, so a null value throws NullPointerException
        // here.
        return this.value.hashCode();
    }

    public TextPayload(String value) {
        this.value = value;
    }

    /**
     * Consumes one string in the format readPayload reads: an unsigned 16-bit length, then that
     * many bytes. An IOException is swallowed, and skipBytes may skip fewer bytes at end of
     * stream, so callers get no signal of a short skip.
     */
    static void skipString(DataInputStream dataInputStream) {
        try {
            dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
        } catch (IOException exception) {}
    }

    @Override
    public String getText() {
        return this.getValue();
    }

    /**
     * Reads one string written by writeString. On IOException it returns an UnknownTag holding a
     * decrypted prefix followed by the exception message instead of throwing, so callers must
     * check the returned type to detect a bad read.
     */
    public static NbtTag readPayload(DataInputStream dataInputStream) {
        try {
            return new TextPayload(dataInputStream.readUTF());
        } catch (IOException exception) {
            return new UnknownTag(linkSite0(messageKeyF, messageOffsetA ^ messageMaskA) + exception.getMessage());
        }
    }

    @Override
    public String getSuffix() {
        // Joins a decrypted prefix, then the text through getValue so a null value still gives the
        // default, then a single char taken from quoteChar.
        return linkSite1(messageKeyH, messageOffsetC ^ messageKeyI) + this.getValue() + (char) quoteChar;
    }

    // Fills the encrypted string table and prepares the DES cipher.
    private static void decodeStrings() {
        try {
            decryptKey = -4286315590127074130L;
            // The stored key is XORed with a fixed mask to give the 64-bit DES key material; a
            // applies the same mask, plus an extra XOR with 0x59, to the key it is given.
            long key = decryptKey ^ 0xb518595ddb517ce7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: byte 0 is bits 63..56 and byte i is (key << 8*i) >>> 56,
            // so 0x0102030405060708L gives bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh 8-byte array.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With blocks set to 1 the loop runs once, for block 0, which stores entries 0 to 4 of
            // the ciphertext table.
            int blocks = 1;
            for (int block = 0; block < blocks; block++) {
                switch (block) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC2.reveal("",
                                (byte) 9, 70);
                        encryptedStrings[1] = StringTableB.unmask("",
                                (byte) 9, 65);
                        encryptedStrings[2] = ErrorStrings.decipher("",
                                (byte) 9, 69);
                        encryptedStrings[3] = StringDecoder2.reveal("",
                                (byte) 9, 70);
                        encryptedStrings[4] = StringDecoderD.reveal("",
                                (byte) 9, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.unscramble("",
                                (byte) 9, 68);
                        encryptedStrings[1] = CipherErrorTextDecoder.unscramble("",
                                (byte) 9, 68);
                        encryptedStrings[2] = StringDecoder15.unscramble("",
                                (byte) 9, 68);
                        encryptedStrings[3] = StringDecoderD.decipher("",
                                (byte) 9, 69);
                        encryptedStrings[4] = MessageDecoder.unscramble("",
                                (byte) 9, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC2.decode("",
                                (byte) 9, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ActionTextDecoder.decrypt("",
                                (byte) 9, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes any Throwable, checked or not, out unchanged; the throw keyword here
            // only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean equals(Object object) {
        // True when both references are the same object, or when the other object is a TextPayload
        // with an equal value; the result is the low bit of trueFlag or falseFlag. A different
        // TextPayload whose value is null makes this throw NullPointerException.
        return this != object && (!(object instanceof TextPayload)
                || !((TextPayload) object).value.equals(this.value)) ? (falseFlag & 1) != 0 : (trueFlag & 1) != 0;
    }

    // Decrypts and caches one entry of the string table; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key from the call site is XORed with 0x59 and the mask decodeStrings uses; index
        // must be valid for both decodedCache and encryptedStrings.
        long mixedKey = key ^ 0x59L ^ 0xb518595ddb517ce7L;
        if (TextPayload.decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failed cipher or key-factory lookup becomes a RuntimeException with a
                // decrypted message, without the original exception as its cause.
                throw new RuntimeException(StringTableB.decode("",
                        (byte) 82, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it and reads the plaintext as UTF-8. Bad Base64,
            // padding or block size throws before the store, leaving the slot null so a later call
            // tries again.
            TextPayload.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return TextPayload.decodedCache[index];
    }

    public String readEncrypted() {
        // Returns a decrypted fixed text through its own call site; the result does not depend on
        // this instance's value.
        return linkSite2(encryptedCount, encryptedStringCount);
    }

    public String getValue() {
        // A null value is replaced by a decrypted default, so getText, acceptStr, hasFlagStr and
        // getSuffix never see null.
        return this.value != null ? this.value : linkSite3(messageKeyG, messageOffsetB);
    }

    @Override
    public int getId() {
        // The same id, computed in the static initializer, is returned for every instance.
        return tagId;
    }

    @Override
    public String getTagName() {
        // The tag name is a decrypted constant fetched through its own call site.
        return linkSite4(nameKeyInt, nameKeyLong);
    }

    static void writeString(DataOutputStream dataOutputStream, String string) throws IOException {
        dataOutputStream.writeUTF(string);
    }

    /**
     * Looks up the static decrypt method by a name and a decoded descriptor, adapts it with asType
     * to the requested type and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message includes the requested name and type, with the original
     * exception as its cause.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(TextPayload.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA.decode("",
                    (byte) 15, 66), TextPayload.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder14.decipher("",
                    (byte) 15, 69) + name + ActionTextDecoder.decode("", (byte) 15, 66) + methodType.toString(),
                    exception);
        }
    }

    @Override
    public boolean hasFlagStr(String string) {
        // Compares through getValue, so a null value is compared as the default text, and a null
        // argument gives false.
        return this.getValue().equals(string);
    }

    @Override
    public String acceptStr(String string) {
        // Ignores its argument and returns the text, or the default when value is null.
        return this.getValue();
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it. It
     * always throws; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links the call site that resolves a string constant.
    private static String linkSite0(int index, long key) {
        // Cell 0 holds this site, cell 1 the bootstrap handle and cells 2 to 5 the sites of
        // linkSite1 to linkSite4, so once a result or failure is stored every call reuses it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored rather than thrown, so this call and every later one
                // rethrow the same error from get.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // site checks when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the decrypt target, checked ones included, are rethrown unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once into cell 1. A reflective failure is turned into the
     * matching LinkageError and stored, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(TextPayload.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The (Lookup, String, MethodType) to Object signature the bootstrap method must have for
        // findStatic to find it.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] parameters = {int.class, long.class};
        // The (int, long) to String type every string call site must present.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links and invokes like linkSite0 but keeps its site in cell 2; getSuffix uses it.
     */
    private static String linkSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Links and invokes like linkSite0 but keeps its site in cell 3; readEncrypted uses it.
     */
    private static String linkSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Links and invokes like linkSite0 but keeps its site in cell 4; getValue uses it for the null
     * default.
     */
    private static String linkSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Links and invokes like linkSite0 but keeps its site in cell 5; getTagName uses it.
     */
    private static String linkSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking, one per cell of a
     * shared six-slot array with fixed cell numbers per caller.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only stores into an empty cell, so when two threads link at once the
            // first stored result wins and both return it.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, making a failed link permanent for that
            // cell.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals arguments[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in arguments[2], which
         * converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original cause when present, else the exception itself, so the
            // stack trace still reaches the reflective failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows like rethrow, for use by the linkSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
