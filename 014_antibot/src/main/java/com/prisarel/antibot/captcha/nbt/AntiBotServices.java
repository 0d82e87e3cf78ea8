/*
 * Holds a length-prefixed byte array as an NBT tag: read() parses a four-byte length and then that
 * many bytes, write() emits the same layout, and equals/hashCode compare array contents. The tag's
 * text, type name, value summary and read-error prefix come from a small encrypted string table.
 * Each accessor goes through its own lazily linked call site, which the bootstrap method binds to
 * the decrypting method a. The static initializer must run first, because it sizes the string
 * tables and fills them through initKeys before any accessor decrypts a slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoder103;
import com.prisarel.antibot.StringDecoder104;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder06;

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

public class AntiBotServices extends NbtTag {

    /**
     * The raw payload, stored without copying; getData, normalizeBytes and newByteArray all hand
     * out this same array.
     */
    public final byte[] data;
    private static String[] encryptedStrings4;
    private static String[] decryptedStrings2;
    private static int tagId;
    private static int typeId;
    private static int nameId;
    private static int lengthOkBit;
    private static int lengthFailBit;
    private static int summaryFlagA;
    private static int sameBit;
    private static int differBit;
    private static int summaryFlagB;
    private static int decryptedCount;
    private static int encryptedCount2;
    /**
     * Works out to 0, so readBytes starts filling at the first element.
     */
    private static int readOffset = (0 >>> 1 | 0 << -1) & ~0;
    private static int errorId = Integer.reverse(0);
    private static long errorKey2;
    private static long errorMask;
    private static long summaryKey;
    private static long nameKey;
    private static long nameMask;
    private static long typeKey;
    private static long typeMask;
    private static long cipherSeed;

    // Found by name ("a") from the bootstrap method, so the name must stay.
    private static String a(int stringIndex, long key)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use, so the same derived key must be
        // applied when entries are encrypted.
        key = key ^ 0x0000000000000016L ^ 0xB3147A11C25B8AF9L;
        // Each slot is decrypted once and cached, so later calls for the same index skip the
        // cipher work; concurrent first calls may both decrypt and store equal strings.
        if (decryptedStrings2[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher =
                        Cipher.getInstance(
                                new String(
                                        new byte[] {},
                                        StandardCharsets.UTF_8));
                keyFactory =
                        SecretKeyFactory.getInstance(
                                new String(
                                        new byte[] {},
                                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder103.decode("", (byte) 104, 68));
            }
            // Splits the 64-bit key big-endian into eight bytes: element 0 takes bits 63..56 and
            // element k takes the byte k places below it, giving the material for the DESKeySpec.
            byte[] keyBytes = new byte[8];
            keyBytes[7 - 7] = (byte) (key >>> 64 - 8);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (key << 8 * k >>> 64 - 8);
            }
            // An all-zero eight-byte IV is used, so decryption depends only on the key and the
            // Base64 text in the matching encryptedStrings4 slot.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings2[stringIndex] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings4[stringIndex])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings2[stringIndex];
    }

    /**
     * Ignores the argument and returns this tag's own array.
     */
    @Override
    public byte[] normalizeBytes(byte[] data) {
        return getData();
    }

    public String toText() {
        // nameId works out to 2 (Integer.reverse moves bit 30 to bit 1), so this reads slot 2 of
        // the string table.
        return siteText(nameId, nameKey ^ nameMask);
    }

    @Override
    public String getTypeName() {
        // typeId works out to 3: shift counts are taken mod 32, so 1572864 >>> 243 is 1572864 >>>
        // 19, which gives 3, and the left-shifted part overflows to 0.
        return siteTypeName(typeId, typeKey ^ typeMask);
    }

    @Override
    public String getValue() {
        // summaryFlagA is 1 and summaryFlagB is -1, so the index is 1; the decrypted text is
        // followed by the byte count, e.g. a 5-byte payload appends "5".
        return siteValue(summaryFlagA & summaryFlagB, summaryKey) + data.length;
    }

    @Override
    public byte[] newByteArray() {
        return getData();
    }

    public AntiBotServices(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the length prefix and skips that many bytes; an IOException is swallowed, so the
     * stream may be left partly consumed.
     */
    static void skipPayload(DataInputStream in) {
        try {
            in.skipBytes(in.readInt());
        } catch (IOException ignored) {
        }
    }

    /**
     * Read failures are not thrown: they become an NbtErrorTag whose message is the decrypted
     * prefix (slot 0, since errorId is 0) plus the exception text.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            int length = in.readInt();
            // Rejecting negative lengths keeps readBytes from allocating an array of negative
            // size.
            if (length < 0) {
                throw new IOException("Negative byte array length: " + length);
            }
            byte[] bytes = readBytes(in, length);
            return new AntiBotServices(bytes);
        } catch (IOException e) {
            return new NbtErrorTag(siteError(errorId, errorKey2 ^ errorMask) + e.getMessage());
        }
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // The buffer starts at no more than 8192 bytes and grows only as data arrives, so a huge
        // length prefix on a short stream fails with EOF before a full-size array is allocated.
        byte[] bytes = new byte[Math.min(length, 8192)];
        int filled = readOffset;
        while (filled < length) {
            // Doubling is capped at the target length; for length 20000 the buffer goes 8192,
            // 16384, then 20000, with readFully filling each newly added part.
            if (filled == bytes.length) {
                bytes = Arrays.copyOf(bytes, (int) Math.min(length, (long) bytes.length * 2));
            }
            // readFully throws EOFException if the stream ends early, which read turns into an
            // error tag; a length of 0 skips the loop and returns an empty array.
            in.readFully(bytes, filled, bytes.length - filled);
            filled = bytes.length;
        }
        return bytes;
    }

    static {
        // Each key is passed through Long.reverse at load time, and the XOR pairs are combined
        // only at the call sites.
        errorKey2 = Long.reverse(3840353105247086714L);
        errorMask = Long.reverse(7493989779944505344L);
        summaryFlagA = 256 >>> 40 | 256 << ~40 + 1;
        summaryFlagB = (-1 >>> 226 | -1 << ~226 + 1) & ~0;
        summaryKey = Long.reverse(6722656866764204154L);
        nameId = Integer.reverse(1073741824);
        nameKey = Long.reverse(3840353105247086714L);
        nameMask = Long.reverse(7493989779944505344L);
        typeId = 1572864 >>> 243 | 1572864 << -243;
        typeKey = Long.reverse(3840353105247086714L);
        typeMask = Long.reverse(7493989779944505344L);
        tagId = Integer.reverse(-536870912);
        // Works out to 1 and lengthFailBit to 0, so hasFlag returns true exactly when the payload
        // length is at least the flag.
        lengthOkBit = 1 >>> 0 | 1 << -0;
        lengthFailBit = 0 >>> 61 | 0 << ~61 + 1;
        // Shift counts are taken mod 32: 16 >>> 196 is 16 >>> 4, giving 1, and 16 << 28 overflows
        // to 0, so sameBit is 1 while differBit is 0.
        sameBit = 16 >>> 196 | 16 << ~196 + 1;
        differBit = 0 >>> 11 | 0 << ~11 + 1;
        // Both counts work out to 4, which matches the four slots, 0 to 3, that initKeys writes.
        decryptedCount = Integer.reverse(536870912);
        encryptedCount2 = (4096 >>> 74 | 4096 << ~74 + 1) & ~0;
        decryptedStrings2 = new String[decryptedCount];
        encryptedStrings4 = new String[encryptedCount2];
        // Must come after both arrays are allocated, because it writes into encryptedStrings4.
        initKeys();
    }

    @Override
    public boolean equals(Object obj) {
        // The result is true for the same instance, or for another AntiBotServices with equal
        // array contents, and false otherwise; it agrees with hashCode, which also hashes the
        // contents.
        return this != obj
                        && (!(obj instanceof AntiBotServices)
                                || !Arrays.equals(((AntiBotServices) obj).data, this.data))
                ? (differBit & 1) != 0
                : (sameBit & 1) != 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public int typeId() {
        return tagId;
    }

    @Override
    public boolean hasFlag(int flag) {
        // A length of 0 passes only for flags of 0 or below.
        return ((this.getData().length >= flag) ? (lengthOkBit & 1) != 0 : (lengthFailBit & 1) != 0);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the same int-length-then-bytes layout that read and skipPayload consume.
        out.writeInt(this.getData().length);
        out.write(this.getData());
    }

    public byte[] getData() {
        return data;
    }

    private static void initKeys() {
        long key;
        try {
            {
                // Builds and initialises a cipher from this seed, so a missing algorithm or bad
                // key fails the class's static initialisation.
                cipherSeed = 6779125092513600172L;
                key = cipherSeed ^ 0xB3147A11C25B8AF9L;
                Cipher cipher =
                        Cipher.getInstance(
                                new String(
                                        new byte[] {},
                                        StandardCharsets.UTF_8));
                SecretKeyFactory keyFactory =
                        SecretKeyFactory.getInstance(
                                new String(
                                        new byte[] {},
                                        StandardCharsets.UTF_8));
                byte[] keyBytes = new byte[8];
                keyBytes[7 - 7] = (byte) (key >>> 64 - 8);
                for (int k = 1; k < 8; ++k) {
                    keyBytes[k] = (byte) (key << 8 * k >>> 64 - 8);
                }
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
            }

            // With one set, the loop fills slots 0 to 3 of the encrypted table from the decoder
            // results, and a later reads them by index.
            int stringSets = 1;
            for (int set = 0; set < stringSets; set++) {
                switch (set) {
                    case 0:
                        encryptedStrings4[0] = StringDecoder3.decode("", (byte) 108, 70);
                        encryptedStrings4[1] = StringDecoder8.decode("", (byte) 108, 66);
                        encryptedStrings4[2] = StringDecoder14.decode("", (byte) 108, 69);
                        encryptedStrings4[3] = StringDecoder06.unscramble("", (byte) 108, 69);
                        break;
                    case 1:
                        encryptedStrings4[0] = MessageCodec.decode("", (byte) 108, 70);
                        encryptedStrings4[1] = StringDecoder104.decode("", (byte) 108, 67);
                        encryptedStrings4[2] = StringDecoder7.decode("", (byte) 108, 69);
                        encryptedStrings4[3] = MessageCodec.decode("", (byte) 108, 70);
                        break;
                    case 2:
                        encryptedStrings4[0] = StringDecoder08.decode("", (byte) 108, 68);
                        break;
                    case 4:
                        encryptedStrings4[0] = StringDecoder12.decode("", (byte) 108, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable _t) {
            // Any failure, checked ones included, is rethrown unchanged through the generic
            // rethrow helper and surfaces from the static initializer.
            throw rethrow(_t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to the type variable is unchecked and erased, so a checked Throwable is thrown
        // without being declared or wrapped.
        throw (T) t;
    }

    /**
     * Caches one linkage result or failure per slot; slot 1 holds the bootstrap handle, and slots
     * 0, 2, 3 and 4 hold the call sites for the four string accessors.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, so when threads race every caller ends
            // up with the same cell, read back from the array.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every use, so a slot that failed to link
                // never retries.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Rejects bootstrap results that are not CallSites, or whose target type differs
                // from the requested type (args[2]), so the later invokeExact calls see the
                // expected type.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a Lookup first parameter and at least two parameters; the result is
                // then checked against the requested class by an identity handle, which throws on
                // mismatch.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // An existing LinkageError cause is returned directly; otherwise the exception type
            // selects the subclass, and IncompatibleClassChangeError is used for types not tested
            // here.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error keeps the underlying cause if there is one, and otherwise the
            // reflective exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static Object bootstrap(
            MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The target is found with the caller's lookup and adapted with asType to the
            // requested call-site type, so a shape mismatch fails here and is reported with the
            // site name and type.
            return new MutableCallSite(
                    caller.findStatic(
                                    AntiBotServices.class,
                                    new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            ErrorMessages.decode("", (byte) 9, 66),
                                            AntiBotServices.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e1) {
            throw new RuntimeException(
                    StringDecoder104.decode("", (byte) 9, 67)
                            + name + StringDecoder06.decode("", (byte) 9, 67) + type.toString(),
                    e1);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up at most once, and a lookup failure is turned into a LinkageError
        // and cached in slot 1.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell =
                        LinkageCell.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                AntiBotServices.class,
                                                "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters =
                new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must match the (int, long) -> String signature used by the invokeExact calls below, or those
     * calls throw WrongMethodTypeException.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links slot 0 on first use and then invokes it; the int argument reaches a as the
     * string-table index and the long as its key.
     */
    private static String siteText(int seed, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell =
                        LinkageCell.keep(
                                0,
                                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            // Exceptions from the target, including a's checked cipher exceptions, propagate
            // unwrapped.
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same lazy link-then-invoke pattern as siteText, using slot 2, so each accessor has its own
     * call site.
     */
    private static String siteTypeName(int seed, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell =
                        LinkageCell.keep(
                                2,
                                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same lazy link-then-invoke pattern, using slot 3 for the value summary.
     */
    private static String siteValue(int seed, long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell =
                        LinkageCell.keep(
                                3,
                                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Uses slot 4; read calls it on a failure path, so the first read error also links this site.
     */
    private static String siteError(int seed, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell =
                        LinkageCell.keep(
                                4,
                                LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
}
