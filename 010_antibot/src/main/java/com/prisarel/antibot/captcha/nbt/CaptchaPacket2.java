/*
 * Base type for tagged payloads. readPacket maps a one-byte type id to that type's reader,
 * skipField moves a stream past a payload without building it, and write2 emits the id byte. For
 * an unknown id, readPacket builds an EncryptedText whose text comes from decryptSite. decryptSite
 * links a call site on first use, through a bootstrap method that looks up a static method of this
 * class. The decrypting method a reads from a one-slot string table that the static initializer
 * fills. LinkageCell keeps the bootstrap handle and the call site, or the error from linking them,
 * so each is linked once and later calls reuse it or rethrow the same error.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.ByteStringDecoder;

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

/**
 * Subclasses supply getType; the shared static tables and linkage state below are used by every
 * subclass through the static methods.
 */
public abstract class CaptchaPacket2 extends Tag {
    private static int cacheSize;
    /**
     * Holds plain strings produced by a, indexed the same way as encryptedStrings; a null slot
     * means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int encryptedCount;
    private static String[] encryptedStrings;
    private static long keySeed;

    static {
        // Integer.reverse moves bit 31 to bit 0, so MIN_VALUE (only bit 31 set) becomes 1 and both
        // tables get one slot.
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        // Java masks int shift distances to five bits, so 244 acts as 20 and -244 as 12; 2^20 >>>
        // 20 is 1 and 2^20 << 12 overflows to 0, so the result is 1.
        encryptedCount = 1048576 >>> 244 | 1048576 << -244;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run after the arrays above are allocated, because it writes encryptedStrings[0].
        initTables();
    }

    public abstract int getType();

    // Loads the encrypted string table.
    private static void initTables() {
        try {
            keySeed = -4910521178635931123L;
            // a rebuilds its key with the same constant, so the two must change together.
            long keyBuffer = keySeed ^ 0x8ce0a6fb0cf28816L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBuffer >>> 56);
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                // Shifting left by 8*keyIndex and then right by 56 picks byte keyIndex from the
                // top; for 0x0102030405060708 this yields 01, 02 ... 08 in order.
                keyBytes[keyIndex] = (byte) ((keyBuffer << (keyIndex << 3)) >>> 56);
            }
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(keySpec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, ivSpec);
            // With stageCount at 1 the loop runs once, and case 0 fills the only table slot.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = MessageDecoder.A("", (byte) 85, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ByteStringDecoder.A("", (byte) 85, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderE.A("", (byte) 85, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.B("", (byte) 85, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure here happens during class initialization and comes out of first use of
            // the class as an ExceptionInInitializerError or as the Error itself.
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without declaring it. The
     * RuntimeException return type lets callers write throw rethrow(t), so the compiler treats the
     * call as ending the block.
     */
    private static <Throw extends Throwable> RuntimeException rethrow(Throwable throwable) throws Throw {
        throw (Throw) throwable;
    }

    /**
     * Ids 1 to 12 each go to the reader for that type, which consumes the payload from dataInput;
     * the id byte itself must already have been read.
     */
    public static CaptchaPacket2 readPacket(byte packet, DataInputStream dataInput) {
        switch (packet) {
            case 1:
                return CaptchaByteValue.read(dataInput);
            case 2:
                return PacketReaderTwo.read(dataInput);
            case 3:
                return CaptchaToken.readFrom(dataInput);
            case 4:
                return LongTag.read(dataInput);
            case 5:
                return CaptchaRating.readFrom(dataInput);
            case 6:
                return DoubleTag.read(dataInput);
            case 7:
                return CaptchaPacket.read(dataInput);
            case 8:
                return CaptchaCode.read(dataInput);
            case 9:
                return ListTag.readList(dataInput);
            case 10:
                return NbtCompound.readCompound(dataInput);
            case 11:
                return IntArrayPayload.readFrom(dataInput);
            case 12:
                return EncodedLongArray.readFrom(dataInput);
            default:
                // siteOffset is 0 and siteMask is -1, so the index is 0. Java appends the byte in
                // decimal, so an id of -1 adds "-1" after the resolved text.
                return new EncryptedText(decryptSite(siteOffset & siteMask, siteSeed) + packet);
        }
    }

    public CaptchaPacket2 copy() throws CloneNotSupportedException {
        // Goes to the superclass clone and not to this class's clone, which itself calls copy;
        // calling clone here would recurse without end.
        return (CaptchaPacket2) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegating makes an override of copy in a subclass also change what clone returns.
        return copy();
    }

    // Decrypts the string table entry at the given index and caches it.
    private static String a(int encryptedIndex, long key) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        // Only encryptedIndex 0 is valid, since both tables have one slot; any other index throws
        // ArrayIndexOutOfBoundsException.
        long keyBuffer = key ^ 0x74L ^ 0x8ce0a6fb0cf28816L;
        // After the first call the slot is filled, so later calls return the cached string and
        // ignore key.
        if (decryptedCache[encryptedIndex] == null) {
            Cipher dcipher = null;
            SecretKeyFactory skeyFactory = null;
            try {
                dcipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become unchecked; key building and decryption failures pass up
                // as the declared checked exceptions.
                throw new RuntimeException(ErrorMessages.E("", (byte) 75, 69));
            }
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (keyBuffer >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyBuffer << (i << 3)) >>> 56);
            }

            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key2 = skeyFactory.generateSecret(keySpec);
            dcipher.init(2, key2, ivSpec);
            // The table entry is Base64 text; its decoded bytes are decrypted and read as UTF-8.
            byte[] encrypedPwdBytes = Base64.getDecoder().decode(encryptedStrings[encryptedIndex]);
            byte[] plainTextPwdBytes = dcipher.doFinal(encrypedPwdBytes);
            decryptedCache[encryptedIndex] = new String(plainTextPwdBytes, StandardCharsets.UTF_8);
        }

        return decryptedCache[encryptedIndex];
    }

    public void write2(DataOutputStream dataOutput) throws IOException {
        // writeByte keeps only the low eight bits of getType's value.
        dataOutput.writeByte(getType());
    }

    /**
     * Shift distance 236 is masked to 12, and 4096 >>> 12 gives 1.
     */
    private static int skipSizeOne = 4096 >>> 236;

    // Skips the payload of a tag of the given type.
    static void skipField(byte type, DataInputStream dataInput) {
        // Ids 1 to 6 skip a fixed byte count from the fields below (1, 2, 4, 8, 4, 8). Ids 7 to 12
        // delegate to their type, which reads the payload's length first. Any other id skips
        // nothing, and an IOException is caught so the method returns normally.
        try {
            switch (type) {
                case 1:
                    dataInput.skipBytes(skipSizeOne);
                    return;

                case 2:
                    dataInput.skipBytes(skipSizeTwo);
                    return;

                case 3:
                    dataInput.skipBytes(skipSizeThree);
                    return;

                case 4:
                    dataInput.skipBytes(skipSizeFour);
                    return;

                case 5:
                    dataInput.skipBytes(skipSizeFive);
                    return;

                case 6:
                    dataInput.skipBytes(skipSizeSix);
                    return;

                case 7:
                    CaptchaPacket.skipPacket(dataInput);
                    return;

                case 8:
                    CaptchaCode.skipLengthPrefixed(dataInput);
                    return;

                case 9:
                    ListTag.skipList(dataInput);
                    return;

                case 10:
                    NbtCompound.skipTags(dataInput);
                    return;

                case 11:
                    IntArrayPayload.skipArray(dataInput);
                    return;

                case 12:
                    EncodedLongArray.skipBlock(dataInput);
                    return;

                default:
                    return;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reversing bit 30 gives bit 1, so 2; the next fields give 4 from bit 29 and 8 from bit 28.
     */
    private static int skipSizeTwo = Integer.reverse(1073741824);

    private static int skipSizeThree = Integer.reverse(536870912);

    /**
     * Distance 135 is masked to 7, and 1024 >>> 7 gives 8.
     */
    private static int skipSizeFour = 1024 >>> 135;

    private static int skipSizeFive = Integer.reverse(536870912);

    private static int skipSizeSix = Integer.reverse(268435456);

    private static int siteOffset = Integer.reverse(0);
    private static long siteSeed = Long.reverse(-7039413522961638435L);
    /**
     * -1 >>> 28 gives 15 and -1 << 4 sets every bit but the low four; OR-ing them gives -1, a mask
     * that keeps every bit.
     */
    private static int siteMask = -1 >>> 92 | -1 << (~92 + 1);

    // Resolves a string through a lazily linked call site.
    private static String decryptSite(int siteIndex, long key) {
        // Slot 0 holds the linked call site. If linking fails, the LinkageError is stored instead,
        // so every later call throws that same error without trying again.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type (int, long) String exactly; LinkageCell.site has
            // already checked that the target has decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, key);
        } catch (Throwable throwable) {
            // Exceptions from the target reach the caller unwrapped and undeclared.
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle, or the error from finding it.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(CaptchaPacket2.class, "", bootstrapType());
                linked = LinkageCell.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored in a cell.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap below.
        Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        // Matches the parameters and return type of a.
        Class[] args = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, args);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so the new call site's type
            // equals type and passes the check in LinkageCell.site.
            MethodHandle bytecodeHandle = lookup.findStatic(CaptchaPacket2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder14.D("", (byte) 91, 68), CaptchaPacket2.class.getClassLoader())).asType(type);
            return new MutableCallSite(bytecodeHandle);
        } catch (Exception e) {
            // The message includes the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringDecoderK.D("", (byte) 91, 68) + name + ErrorMessageDecoder.E("", (byte) 91, 69) + type.toString(), e);
        }
    }

    private static final class LinkageCell {
        /**
         * Slot 0 is the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win; reading the slot back gives
            // racing threads the same cell, whatever they tried to store.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every access, not just the first.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... methodHandleArguments) {
            try {
                // Element 2 of the arguments must be the expected MethodType, because the target's
                // type is compared with it.
                Object made = handle.invokeWithArguments(methodHandleArguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(methodHandleArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objects) {
            Object obj;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class lookupArgument = (Class) objects[2];
                MethodHandle castMethodHandle = MethodHandles.identity(lookupArgument);
                Object value = methodHandle.invokeWithArguments(objects);
                obj = castMethodHandle.invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return obj;
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError linkageError;
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException get their matching error, and any
            // other exception gets IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) error.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(error.getMessage());
                }
                // The cause is the original cause when there is one, else the reflective exception
                // itself.
                linkageError.initCause(error.getCause() == null ? error : error.getCause());
            }
            return linkageError;
        }

        static <Throw extends Throwable> RuntimeException pass(Throwable error) throws Throw {
            // Same unchecked cast as rethrow, used for failures of the linked call.
            throw (Throw) error;
        }
    }
}
