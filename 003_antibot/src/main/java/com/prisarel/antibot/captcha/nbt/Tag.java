/*
 * Base type for tagged binary values: it reads one value by its one-byte type id, skips a value's
 * payload without building it, and writes the id. read and skipField share the ids 1 to 12, and
 * each id goes to the same subclass's reader or skipper. Ids 1 to 6 are skipped by stored byte
 * widths. Text needed at run time is kept Base64-encoded and decrypted on first use by a, which is
 * reached through a call site built lazily by linkSite, linkHandle and bootstrap. Linkage keeps
 * each linked object, or its linkage error, in a shared slot so later calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC3;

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

public abstract class Tag extends NbtTag {
    /**
     * Decrypted texts by index, filled lazily by a; a null cell means the text has not been
     * decrypted yet.
     */
    private static final String[] cache;

    /**
     * Base64 cipher texts, indexed like cache and set once in initStrings.
     */
    private static final String[] encoded;

    private static long key;

    public Tag() { }

    /**
     * Goes to the superclass clone, so callers get a Tag without a cast.
     */
    public Tag copy() throws CloneNotSupportedException {
        return (Tag)super.clone();
    }

    /**
     * Ids 1 through 12 each hand the stream to one subclass reader; any other id, including 0 and
     * negative bytes, falls through to the line after the switch.
     */
    public static Tag read(byte type, DataInputStream in) {
        switch (type) {
            case 1:
                return ByteTag.read(in);
            case 2:
                return ShortValueTag.read(in);
            case 3:
                return BooleanTag.read(in);
            case 4:
                return LongCaptchaValue.read(in);
            case 5:
                return Threshold.readFrom(in);
            case 6:
                return TagDouble.read(in);
            case 7:
                return CaptchaImage.readFrom(in);
            case 8:
                return CaptchaText.read(in);
            case 9:
                return NbtList.read(in);
            case 10:
                return CompoundTag.readTag(in);
            case 11:
                return IntArrayTag.read(in);
            case 12:
                return LongArrayData.readFrom(in);
        }
        // For an unknown id, the result is built from the decrypted text at siteIndex followed by
        // the id.
        return new EncryptedStrings(linkSite(siteIndex, siteKey ^ siteMask) + type);
    }

    static {
        // Static fields are assigned in textual order, so siteIndex and siteKey receive their
        // initial values after this block; nothing in the block reads them.
        siteMask = Long.reverse(7782220156096217088L);
        sizeSkip1 = 1;
        sizeSkip2 = 2;
        sizeSkip3 = 4;
        sizeSkip4 = 8;
        sizeSkip5 = 4;
        sizeSkip6 = 8;
        cellCount = 1;
        stringCount = 1;
        // Both arrays must exist before initStrings writes encoded[0].
        cache = new String[Tag.cellCount];
        encoded = new String[Tag.stringCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            key = 7368605162308113937L;
            // Each key byte comes from k, most significant byte first; for k = 0x0102030405060708
            // the array becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            long k = key ^ 0x836F08476D98B57DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (k >>> 56);
            for (int i = 1; i < keyBytes.length; i++)
                keyBytes[i] = (byte) (int) (k << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With n set to 1, only j = 0 runs, which fills encoded[0].
            for (int n = 1, j = 0; j < n; j++) {
                switch (j) {
                    case 0:
                        encoded[0] = StringDecoderC2.decode("", (byte) 92, 70);
                        break;
                    case 1:
                        encoded[0] = StringDecoder7.decode("", (byte) 92, 68);
                        break;
                    case 2:
                        encoded[0] = StringDecoderI.decode("", (byte) 92, 67);
                        break;
                    case 4:
                        encoded[0] = StringDecoderB2.decode("", (byte) 92, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure on unchanged, checked or not, so class initialization fails with
            // the original throwable.
            throw rethrow(thrown);
        }
    }

    /**
     * Advances the stream past one payload of the given type without building a tag; an unknown id
     * skips nothing.
     */
    static void skipField(byte type, DataInputStream in) {
        try {
            switch (type) {
                // Ids 1 to 6 have the fixed widths 1, 2, 4, 8, 4 and 8 bytes; skipBytes may skip
                // fewer bytes at the end of the stream.
                case 1:
                    in.skipBytes(sizeSkip1);
                    break;
                case 2:
                    in.skipBytes(sizeSkip2);
                    break;
                case 3:
                    in.skipBytes(sizeSkip3);
                    break;
                case 4:
                    in.skipBytes(sizeSkip4);
                    break;
                case 5:
                    in.skipBytes(sizeSkip5);
                    break;
                case 6:
                    in.skipBytes(sizeSkip6);
                    break;
                // Variable-length payloads are left to the subclass that knows their layout.
                case 7:
                    CaptchaImage.skipPayload(in);
                    break;
                case 8:
                    CaptchaText.skipPrefixedBytes(in);
                    break;
                case 9:
                    NbtList.skipTags(in);
                    break;
                case 10:
                    CompoundTag.readEntries(in);
                    break;
                case 11:
                    IntArrayTag.skipIntArray(in);
                    break;
                case 12:
                    LongArrayData.skipArray(in);
                    break;
            }
        } catch (IOException iOException) {}
    }

    /**
     * Routes Object.clone through copy, so both return the same kind of copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // This derivation XORs in an extra 0x36 compared with the one in initStrings, so the key
        // passed in must already account for it.
        long k = key ^ 0x36L ^ 0x836F08476D98B57DL;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (cache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderA.decode("", (byte) 119, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (k >>> 56);
            for (int i = 1; i < keyBytes.length; i++)
                keyBytes[i] = (byte) (int) (k << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Emits only the one-byte type id from getTypeId.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(getTypeId());
    }

    /**
     * Byte widths for ids 1 through 6, assigned in the static initializer.
     */
    private static int sizeSkip1;

    private static int sizeSkip2;

    private static int sizeSkip3;

    private static int sizeSkip4;

    private static int sizeSkip5;

    private static int sizeSkip6;

    /**
     * Sets the lengths of cache and encoded.
     */
    private static int cellCount;

    private static int stringCount;

    /**
     * The id that write emits and that read and skipField switch on.
     */
    public abstract int getTypeId();

    /**
     * Finds a static method of Tag by a name built from bytes and a decoded descriptor, adapts it
     * with asType to the requested type, and wraps it in a MutableCallSite; failures report the
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(Tag.class, new String(new byte[] { 0x61 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 19, 67), Tag.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC3.decode("", (byte) 19, 69) + name + StringDecoderC2.decodeText("", (byte) 19, 66) + type.toString(), ex);
        }
    }

    private static int siteIndex = 0;

    /**
     * XORed with siteMask in read to form the key handed to a.
     */
    private static long siteKey = Long.reverse(-8617569015649189274L);

    private static long siteMask;

    /**
     * The type variable is inferred as unchecked, so a checked throwable escapes without a throws
     * clause; returning RuntimeException lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Links slot 0 once, then calls its target with exactly (int, long) returning String, because
     * invokeExact needs that exact shape.
     */
    private static String linkSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError is stored instead of the site, so every later call throws the
                // same error rather than linking again.
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A cached result of linking, holding either a value or the LinkageError raised while
     * producing it.
     */
    private static final class Linkage {
        /**
         * Slot 0 holds the string call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; reading the slot back gives
            // racing threads the same record.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error on every call instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2]; Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap whose first parameter is a Lookup, then passes its result through the
         * identity of class args[2] so the value is checked against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError; a cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) out = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) out = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) out = new NoSuchFieldError(thrown.getMessage());
            // Keeps the underlying cause when there is one, and otherwise keeps the reflective
            // exception itself.
            out.initCause(thrown.getCause() == null ? (Throwable)thrown : thrown.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Finds the bootstrap method once and keeps the handle, or the failure, in slot 1.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Tag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Must match the invokeExact call in linkSite, because site rejects targets of any other type.
     */
    private static MethodType linkSiteType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }
}
