/*
 * Reads one packet body from a Netty ByteBuf into a TextHolder, which getPayload then returns; the
 * ProtocolFeature passed to decode4 decides which fields are read and which are skipped. Static
 * initialization allocates the two string tables and fills the encrypted one through initStrings,
 * and a decrypts single entries on demand into a cache. toString places the payload between two
 * strings produced by call sites that linkFirst and linkSecond bind lazily through the bootstrap
 * method c. The nested Linkage class caches each bound site, or the error raised while binding it,
 * in a shared atomic array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class PacketReader implements Provider {

    /**
     * Upper length bound for the label string read in the logCode branch of decode4; headerSize
     * and padding are the fixed byte counts skipped right after it.
     */
    private static int minBufferSize = Integer.reverse(8388608);
    private static int headerSize = Integer.reverse(268435456);
    private static int padding;
    private static int shortSkip;
    private static int varLength;
    private static int extraSkip;
    private static int padSize;
    private static int largeSkip;
    private static int defaultSkip;
    private static int offset;
    private static int shiftBits;
    private static int maxCount;
    private static int startIndex;
    private static int entrySkip;
    private static int innerMaxCount;
    private static int siteIdA;
    private static long keyA;
    private static int siteIdB;
    private static long keyMaskA;
    private static long keyMaskB;
    private static int cacheSize;
    private static int encryptedCount;
    private static long stringsKey;

    /**
     * Decryption cache with the same indexes as encryptedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String encryptedStrings[];

    /**
     * Set only by decode4, so until decode4 runs it is null and toString concatenates the text
     * "null" in its place.
     */
    private TextHolder payload;

    // constants are written as bit rotations and reversals
    static {
        padding = Integer.reverse(268435456);
        shortSkip = (1048576 >>> 108 | 1048576 << -108) & ~0;
        varLength = 768 >>> 8 | 768 << ~8 + 1;
        extraSkip = (2097152 >>> 85 | 2097152 << -85) & ~0;
        padSize = 10240 >>> 73 | 10240 << ~73 + 1;
        largeSkip = (256 >>> 64 | 256 << ~64 + 1) & ~0;
        defaultSkip = 6553600 >>> 16 | 6553600 << ~16 + 1;
        offset = (Integer.MIN_VALUE >>> 220 | Integer.MIN_VALUE << -220) & ~0;
        shiftBits = Integer.reverse(-1073741824);
        maxCount = Integer.reverse(Integer.MIN_VALUE);
        startIndex = 0 >>> 230 | 0 << -230;
        entrySkip = Integer.reverse(134217728);
        innerMaxCount = (50331648 >>> 120 | 50331648 << -120) & ~0;
        siteIdA = 0 >>> 129 | 0 << -129;
        keyA = Long.reverse(-879936023523050545L);
        siteIdB = (64 >>> 6 | 64 << -6) & ~0;
        keyMaskA = Long.reverse(8487551201407581135L);
        keyMaskB = Long.reverse(-8791026472627208192L);
        cacheSize = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        // Both arrays must be allocated before initStrings runs, because initStrings writes into
        // encryptedStrings directly.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    public TextHolder getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // The int and long pairs are forwarded unchanged to the targets of the two call sites, and
        // the second long is formed at call time by XOR of the two mask fields.
        return linkFirst(siteIdA, keyA) + getPayload() + linkSecond(siteIdB, keyMaskA ^ keyMaskB);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int stringIndex, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
                    BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined by XOR with fixed constants before use, so the same
        // call-site argument always produces the same cipher key.
        key = key ^ 0x61L ^ 0x2c8abb815f23bd06L;
        // Decryption happens at most once per index; later calls return the cached String even if
        // they pass a different key.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte) (51 + 17), (byte) (67 + 2),
                        (byte) (71 + 12), (byte) (26 + 21), (byte) (25 + 42), (byte) (12 + 54), 67,
                        (byte) (5 + 42), (byte) (50 + 30), (byte) (35 + 40), (byte) (53 + 14), 83,
                        (byte) (17 + 36), (byte) (4 + 76), (byte) (82 + 15), (byte) (32 + 68),
                        (byte) (72 + 28), (byte) (69 + 36), (byte) (81 + 29), (byte) (33 + 70)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {(byte) (31 + 37), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(
                        MessageStringsH.decode(
                                "\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a"
                                        + "\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u07ec\u07f4"
                                        + "\u07f7\u07e9\u07f8\u07f5\u07f9\u07f1",
                                (byte) 36, 67));
            }
            // convert long key to bytes
            byte[] keyBytes = new byte[8];
            // Splits the long into big-endian bytes, for example key 0x0102030405060708 gives byte
            // 0 = 0x01 from key >>> 56, and for idx 1 the shift left by 8 followed by >>> 56 gives
            // 0x02.
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so it must match the
            // IV used when the Base64 entries were produced.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[stringIndex] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    // Bootstrap that links the call sites to the string decryptor
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name and descriptor built at runtime,
            // adapts it with asType to the type the call site requests, and wraps it in a
            // MutableCallSite; any failure is turned into a RuntimeException that includes the
            // requested name and type.
            return new MutableCallSite(
                    lookup.findStatic(PacketReader.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    CipherStringsOne.decode(
                                            "\u04e6\u0508\u050a\u04ea\u050e\u052d\u0525\u053b"
                                                    + "\u0527\u04f6\u0534\u052a\u0538\u0532\u04fb"
                                                    + "\u0520\u0542\u0541\u0539\u053f\u0539\u050e",
                                            (byte) 2, 69),
                                    PacketReader.class.getClassLoader()))
                            .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DecoderFour.decode(
                    "\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100"
                            + "\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108"
                            + "\u00c4\u044e\u0456\u0459\u044b\u045a\u0457\u045b\u0453\u00d8",
                    (byte) 2, 65) + name
                    + EncodedStrings14.decode("\u00bd", (byte) 2, 66) + type.toString(), ex);
        }
    }

    @Override
    public void decode4(ByteBuf buffer, ProtocolFeature feature) {
        // Every read and skip advances the buffer's reader index, so the order of the steps below
        // is exactly the wire layout, and reordering them misaligns every later field.
        if (feature.supports(ProtocolFeature.logCode)) {
            this.payload =
                    new EncryptedLabel(VarIntWriter.readBoundedString(buffer, minBufferSize));
            buffer.skipBytes(headerSize);
            buffer.skipBytes(padding);
            // When loopbackFlag is supported, a boolean marks an optional block whose length is
            // either a varint prefix (defaultBlocked) or the fixed shortSkip.
            if (feature.supports(ProtocolFeature.loopbackFlag)) {
                if (buffer.readBoolean()) {
                    if (feature.supports(ProtocolFeature.defaultBlocked)) {
                        buffer.skipBytes(VarIntWriter.readVarInt(buffer));
                    } else {
                        buffer.skipBytes(shortSkip);
                    }
                }
            } else {
                // Without loopbackFlag, the block length is a varint capped by varLength, and a
                // zero-length block skips nothing.
                int unknownBytes = VarIntWriter.readVarIntBounded(buffer, varLength);
                if (unknownBytes > 0) {
                    buffer.skipBytes(unknownBytes);
                }
            }
            if (feature.lacks(ProtocolFeature.loopbackFlag)) {
                buffer.skipBytes(extraSkip);
            }
            // In the loopbackFlag layout, the varint value is read only to move past it;
            // otherwise, with logFlag, one entry list follows, then a boolean and, if it is true,
            // a second list.
            if (feature.supports(ProtocolFeature.loopbackFlag)) {
                VarIntWriter.readVarInt(buffer);
                skipOffset(padSize, buffer);
            } else if (feature.supports(ProtocolFeature.logFlag)) {
                skipEntries(buffer);
                if (buffer.readBoolean()) {
                    skipEntries(buffer);
                }
            }
        } else {
            // The other branch only reads one bounded string, with a cap that depends on whether
            // the compact feature is supported.
            int maxLen;
            if (feature.supports(ProtocolFeature.compact)) {
                maxLen = largeSkip;
            } else {
                maxLen = defaultSkip;
            }

            this.payload = new EncryptedTextHolder(VarIntWriter.readBoundedString(buffer, maxLen));
        }
    }

    private static void initStrings() {
        try {
            stringsKey = -874424956259429458L;
            // Mixed with the same constant that a applies, so the key here is built the same way
            // as a per-string key.
            long key = stringsKey ^ 0x2c8abb815f23bd06L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {68, (byte) (42 + 27),
                    (byte) (16 + 67), (byte) (6 + 41), (byte) (31 + 36), (byte) (34 + 32),
                    (byte) (58 + 9), (byte) (24 + 23), (byte) (2 + 78), (byte) (40 + 35),
                    (byte) (44 + 23), (byte) (28 + 55), (byte) (35 + 18), (byte) (15 + 65),
                    (byte) (68 + 29), (byte) (23 + 77), 100, (byte) (84 + 21), (byte) (21 + 89),
                    (byte) (63 + 40)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] {(byte) (13 + 55), 69, 83}, StandardCharsets.UTF_8));

            // convert long key to bytes
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (key << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The loop variable selects a switch case, and each case writes fixed Base64 text into
            // slots of encryptedStrings.
            int len = 1;

            for (int i = 0; i < len; ++i) {
                switch (i) {
                    case 0:
                        // Fills slots 0 and 1, which a later decrypts by index.
                        encryptedStrings[0] = EncodedStrings04.decode(
                                "\u012a\u00ee\u0100\u0104\u0106\u010b\u0129\u0133\u0104"
                                        + "\u011a\u00f1\u0110\u010d\u0130\u0139\u0115\u0111\u00fc"
                                        + "\u011f\u00fc\u013d\u0118\u011b\u0130\u0114"
                                        + "\u012a\u0129\u013a\u013a\u012c\u013c\u013f",
                                (byte) 28, 65);
                        encryptedStrings[1] = DecoderTwo.decode(
                                "\u046b\u0477\u045e\u0480\u047f\u043d\u0454\u047f\u0441\u0487\u0458"
                                        + "\u0451",
                                (byte) 28, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderThree.decode(
                                "\u047c\u0440\u0452\u0456\u0458\u045d\u047b\u0485\u0456\u046c\u0443"
                                        + "\u0462\u045f\u0482\u048b\u0467\u0463\u044e\u0471\u044e"
                                        + "\u048f\u0466\u0489\u0499\u0464\u0469"
                                        + "\u049a\u045d\u0479\u048b\u0474\u0490",
                                (byte) 28, 67);
                        encryptedStrings[1] = DecoderEight
                                .decode("\u00ed\u011a\u00ed\u0107\u0100\u0135\u0124\u0106\u0114\u00f8\u00f9"
                                        + "\u00ff", (byte) 28, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStrings05.decode(
                                "\u044e\u0458\u0457\u0479\u0482\u047b\u045f\u0443\u0463"
                                        + "\u0489\u0461\u046a\u045e\u044f\u0458\u044d"
                                        + "\u045c\u0483\u0470\u0494\u0466\u0485\u045c\u045d",
                                (byte) 28, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStrings05.decodeAlternate(
                                "\u0507\u052d\u0521\u054e\u0525\u0528\u0526\u0546\u050b"
                                        + "\u0526\u053b\u0520",
                                (byte) 28, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable u_e) {
            // Passes any failure, checked ones included, up undeclared, so it comes out of the
            // static initializer and class initialization fails.
            throw rethrow(u_e);
        }
    }

    private void skipOffset(int length, ByteBuf buffer) {
        // Addition binds tighter than shift, so this skips (length + offset) >> shiftBits bytes
        // rather than length + (offset >> shiftBits).
        buffer.skipBytes(length + offset >> shiftBits);
    }

    private void skipEntries(ByteBuf buffer) {
        // The entry count is a varint capped by maxCount, and each entry is a fixed entrySkip
        // block followed by a length-prefixed block capped by innerMaxCount; a count of zero skips
        // nothing.
        int count = VarIntWriter.readVarIntBounded(buffer, maxCount);
        for (int i = startIndex; i < count; ++i) {
            buffer.skipBytes(entrySkip);
            int idexShift = VarIntWriter.readVarIntBounded(buffer, innerMaxCount);
            if (idexShift > 0) {
                buffer.skipBytes(idexShift);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkFirst(int siteId, long secret) {
        // Cell 0 holds the first call site; the first call bootstraps it with the handle from
        // bootstrapHandle, a lookup, a one-character name and the (int, long) String type, and any
        // LinkageError is cached so later calls rethrow it instead of retrying.
        Linkage ret = Linkage.cells.get(0x0);
        try {
            ret = (ret != null) ? ret
                    : Linkage.keep(0x0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "\u3e80", linkType()), null);
        } catch (LinkageError err) {
            ret = Linkage.keep(0x0, null, err);
        }
        try {
            // invokeExact requires the call's static type to be exactly (int, long) String, which
            // the String cast and the primitive arguments give; any Throwable from the target is
            // rethrown unchanged through pass.
            return (String) ((CallSite) ret.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable w) {
            throw Linkage.pass(w);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the MethodHandle of c, shared by both call sites, so the reflective lookup
        // runs once.
        Linkage ret = Linkage.cells.get(0x1);
        try {
            ret = (ret != null) ? ret : Linkage
                    .keep(0x1, MethodHandles.lookup().findStatic(PacketReader.class,
                            "c", bootstrapType()), null);
        } catch (ReflectiveOperationException err) {
            // A reflective failure is converted to a LinkageError and cached, so get rethrows the
            // same error on every later call.
            ret = Linkage.keep(0x1, null, Linkage.failure(err));
        } catch (LinkageError err) {
            ret = Linkage.keep(0x1, null, err);
        }
        return (MethodHandle) ret.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's declared signature exactly, or findStatic fails with
        // NoSuchMethodException.
        Class<?> args[] = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType linkType() {
        // The type both call sites are bootstrapped with, and the exact type their targets are
        // invoked with.
        Class<?> args[] = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static String linkSecond(int siteId, long secret) {
        // Same scheme as linkFirst, but with cell 2 and its own one-character name, so the two
        // sites are bound and cached independently.
        Linkage ret = Linkage.cells.get(0x2);
        try {
            ret = (ret != null) ? ret
                    : Linkage.keep(0x2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "\u3e83", linkType()), null);
        } catch (LinkageError err) {
            ret = Linkage.keep(0x2, null, err);
        }
        try {
            return (String) ((CallSite) ret.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable w) {
            throw Linkage.pass(w);
        }
    }

    /**
     * Holds the result of one linkage attempt: either a value or the LinkageError it raised, never
     * re-evaluated once stored.
     */
    private final static class Linkage {

        /**
         * Three slots indexed by the constants used above: 0 and 2 hold call sites, and 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(0x3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError throwable) {
            // compareAndSet from null means that if threads race, the first stored result wins,
            // and every caller gets that stored cell back rather than its own.
            cells.compareAndSet(idx, null, new Linkage(value, throwable));
            return cells.get(idx);
        }

        Object get() {
            // Rethrows the stored error on each access, so a failed link stays failed.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0] is the Lookup, [1] the name and [2] the expected MethodType; the
                // result must be a CallSite whose target type equals that MethodType.
                Object ret = bootstrap.invokeWithArguments(arguments);
                if (!(ret instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) ret).getTarget().type().equals(arguments[0x2]))
                    throw new WrongMethodTypeException();
                return ret;
            } catch (Error err) {
                // Errors, including the ones thrown just above, propagate as they are; only
                // non-Error throwables are wrapped in BootstrapMethodError.
                throw err;
            } catch (Throwable w) {
                throw new BootstrapMethodError(w);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 0x2
                        || bootstrap.type().parameterType(0x0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[0x2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error err) {
                throw err;
            } catch (Throwable w) {
                throw new BootstrapMethodError(w);
            }
        }

        /**
         * Returns the cause directly if it already is a LinkageError; otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * Error and any other exception to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError linkageError;
            linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(exception.getMessage());
            // Attaches the original cause if there is one, and the exception itself otherwise, so
            // the stack trace points at the lookup failure.
            linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <TW extends Throwable> RuntimeException pass(Throwable t) throws TW {
            throw (TW) t;
        }
    }
}
