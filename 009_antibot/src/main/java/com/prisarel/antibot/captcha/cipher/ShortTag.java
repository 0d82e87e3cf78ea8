/*
 * ShortTag is a CaptchaPacket that holds one signed 16-bit value. write sends it as two bytes and
 * read turns those bytes back into a new ShortTag. The static initializer works out slot indexes,
 * flag bits and key parts from constant expressions, makes two four-entry string arrays and fills
 * the encoded table. toText, getMarker, getDisplayName and the failure message in read each fetch
 * a string through a call site linked on first use and invoked with an (index, key) pair. Method a
 * Base64-decodes and DES-decrypts one entry, then caches it in decodedStrings.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderA5;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.DescriptorDecoder2;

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

public class ShortTag extends CaptchaPacket {
    private static int notEqualFlag;
    private static long stringKeyLow;
    private static int stringKeyInt;
    private static long hashKeyLong;
    private static int falseBoolFlag;
    private static int trueBoolFlag;
    private static int messageKeyInt;
    private static long keyXorLong;
    private static long desKeySeed;
    private static int equalsTrueFlag;
    private static int typeId;
    private static int markerMaskInt;
    /**
     * Length of decodedStrings, the per-slot cache that a fills in.
     */
    private static int decodedCacheSize;
    /**
     * Length of encodedStrings, which must cover every slot that decryptStrings writes.
     */
    private static int stringTableSize;
    private static long hashKeyXorLong;
    private static String[] encodedStrings;
    private static int hashKeyInt;
    private static int markerMaskAll;
    private static int trueFlagInt;
    private static long stringKeyXorLong;
    private static int falseFlagInt;
    private static long messageKeyLong;
    private static String[] decodedStrings;
    /**
     * The payload that getValue, getPrimitive, hashCode, equals and write all read.
     */
    public final short value;

    static {
        // Zero stays zero under either shift, so the failure message in read uses slot 0.
        ShortTag.messageKeyInt = 0 >>> 39 | 0 << -39;
        // This is a right rotation by 7, since 39 mod 32 is 7 and ~39 + 1 is -39: 128 >>> 7 is 1
        // and 128 << 25 overflows to 0, so toText uses slot 1.
        ShortTag.stringKeyInt = 128 >>> 39 | 128 << ~39 + 1;
        // hashKeyLong below reverses the same literal, so it always equals messageKeyLong, and
        // keyXorLong and hashKeyXorLong likewise equal stringKeyXorLong and stringKeyLow.
        ShortTag.messageKeyLong = Long.reverse(896204074303153449L);
        ShortTag.stringKeyXorLong = Long.reverse(2769701519289279785L);
        ShortTag.stringKeyLow = Long.reverse(3026418949592973312L);
        // A shift of 158 acts as 30, so MIN_VALUE >>> 30 is 2 and MIN_VALUE << 2 is 0, which gives
        // 2, and the &= ~0 on the next line leaves it unchanged.
        ShortTag.markerMaskInt = Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << ~158 + 1;
        ShortTag.markerMaskInt &= ~0;
        // Reversing all ones gives -1, so getMarker's index, 2 & -1, stays at slot 2.
        ShortTag.markerMaskAll = Integer.reverse(-1);
        ShortTag.hashKeyLong = Long.reverse(896204074303153449L);
        // Reversing 0xC0000000 moves its top two bits to the bottom, which gives 3, the slot
        // getDisplayName reads.
        ShortTag.hashKeyInt = Integer.reverse(-1073741824);
        ShortTag.keyXorLong = Long.reverse(2769701519289279785L);
        ShortTag.hashKeyXorLong = Long.reverse(3026418949592973312L);
        // 243 mod 32 is 19, so 2^20 >>> 19 is 2 and 2^20 << 13 overflows to 0: getPacketId returns
        // 2.
        ShortTag.typeId = 1048576 >>> 243 | 1048576 << ~243 + 1;
        ShortTag.typeId &= ~0;
        // Reversing MIN_VALUE gives 1 and reversing 0 gives 0. Every flag is tested with & 1, so 1
        // means true and 0 means false.
        ShortTag.trueFlagInt = Integer.reverse(Integer.MIN_VALUE);
        ShortTag.falseFlagInt = Integer.reverse(0);
        ShortTag.trueBoolFlag = Integer.reverse(Integer.MIN_VALUE);
        ShortTag.falseBoolFlag = 0 >>> 117 | 0 << ~117 + 1;
        ShortTag.falseBoolFlag &= ~0;
        ShortTag.equalsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        ShortTag.notEqualFlag = 0 >>> 120 | 0 << -120;
        ShortTag.notEqualFlag &= ~0;
        // Reversing 2^29 moves its only bit to bit 2, which gives 4.
        ShortTag.decodedCacheSize = Integer.reverse(536870912);
        // ~0 + 1 is 0, so both shifts are by zero and the size is 4.
        ShortTag.stringTableSize = 4 >>> 0 | 4 << ~0 + 1;
        ShortTag.stringTableSize &= ~0;
        ShortTag.decodedStrings = new String[ShortTag.decodedCacheSize];
        ShortTag.encodedStrings = new String[ShortTag.stringTableSize];
        // This must run after both arrays exist, because decryptStrings writes into
        // encodedStrings.
        decryptStrings();
    }

    @Override
    public short cloneWithValue(final short newValue) {
        return this.getValue();
    }

    public ShortTag(final short value) {
        this.value = value;
    }

    @Override
    public String toText() {
        // Decrypted slot 1 followed by the number, so a value of -5 gives that prefix then "-5".
        return linkedDecryptF(ShortTag.stringKeyInt, ShortTag.stringKeyXorLong ^ ShortTag.stringKeyLow) + this.getValue();
    }

    // Looked up by its name "a" from createCallSite; decrypts and caches the string at the given index.
    private static String a(final int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed twice before use: first with 84, then with a constant, and the DES key
        // bytes come from the result.
        key ^= 84L;
        final long l2 = key ^ 0xDDB965A036DFB247L;
        final long l3 = l2;
        // A slot is decrypted only on its first request; later calls return the cached string.
        if (ShortTag.decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Failure to obtain the cipher objects becomes an unchecked RuntimeException.
                throw new RuntimeException(StringDecoderE.D("", (byte)106, 68));
            }
            final byte[] key2 = new byte[8];
            // The bytes are taken from the most significant end: for 0x0102030405060708 the key is
            // {1,2,3,4,5,6,7,8}, because shifting left by 8i and then right by 56 isolates byte i.
            key2[0] = (byte)(l3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                key2[i] = (byte)(l3 << i * 8 >>> 56);
            }
            final Cipher cipher = instance;
            final Cipher cipher2 = cipher;
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, instance2.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, read as UTF-8 and stored, so the cipher work
            // is not repeated for this index.
            ShortTag.decodedStrings[index] = new String(cipher2.doFinal(Base64.getDecoder().decode(ShortTag.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return ShortTag.decodedStrings[index];
    }

    public short getValue() {
        return this.value;
    }

    @Override
    public short getPrimitive() {
        return this.getValue();
    }

    @Override
    public void write(final DataOutputStream dataOutput) throws IOException {
        // Two bytes, high byte first, which is exactly what read consumes.
        dataOutput.writeShort((int)this.getValue());
    }

    public static CaptchaPacket read(final DataInputStream dataInput) {
        try {
            // readShort joins two bytes big-endian, so 0xFF 0xFE gives -2.
            return new ShortTag(dataInput.readShort());
        }
        catch (IOException e) {
            // Any IOException, including EOFException on a stream that ends early, becomes a
            // CaptchaText instead of a thrown error. Callers must check the returned type.
            return new CaptchaText(linkedDecryptRead(ShortTag.messageKeyInt, ShortTag.messageKeyLong) + e.getMessage());
        }
    }

    private static Object createCallSite(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            // Byte 97 is the ASCII letter 'a', so the call site targets method a. asType adapts
            // that target to the requested call-site type.
            return new MutableCallSite(caller.findStatic(ShortTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB5.E("", (byte)83, 69), ShortTag.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is reported together with the requested name and
            // type.
            throw new RuntimeException(DescriptorDecoder2.B("", (byte)83, 66) + name + StringDecoderC2.E("", (byte)83, 69) + type.toString(), e);
        }
    }

    @Override
    public int hashCode() {
        // The short is widened to an int, so equal values always give equal hashes, which keeps it
        // consistent with equals.
        return this.value;
    }

    @Override
    public boolean equals(final Object other) {
        // The same reference, or another ShortTag with the same value, reads equalsTrueFlag (1)
        // and gives true. Anything else, null included since it fails instanceof, reads
        // notEqualFlag (0) and gives false.
        return this != other && (!(other instanceof ShortTag) || ((ShortTag)other).value != this.value) ? ((ShortTag.notEqualFlag & 0x1) != 0x0) : ((ShortTag.equalsTrueFlag & 0x1) != 0x0);
    }

    @Override
    public int getPacketId() {
        return ShortTag.typeId;
    }

    @Override
    public boolean asBoolean(final boolean defaultValue) {
        // A non-zero value gives true and zero gives false, through the flag bits set in the
        // static initializer.
        return (this.getValue() != 0) ? ((ShortTag.trueBoolFlag & 0x1) != 0x0) : ((ShortTag.falseBoolFlag & 0x1) != 0x0);
    }

    private static void decryptStrings() {
        try {
            ShortTag.desKeySeed = -7735186420826900892L;
            final long l2 = ShortTag.desKeySeed ^ 0xDDB965A036DFB247L;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            // The same big-endian byte extraction as in a.
            array[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(l2 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // With j running only over 0, case 0 fills slots 0 to 3, which matches the table size
            // of 4.
            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0: {
                        ShortTag.encodedStrings[0] = DescriptorDecoder2.C("", (byte)87, 67);
                        ShortTag.encodedStrings[1] = DescriptorDecoder.A("", (byte)87, 65);
                        ShortTag.encodedStrings[2] = StringDecoderB.D("", (byte)87, 68);
                        ShortTag.encodedStrings[3] = StringDecoderF.B("", (byte)87, 66);
                        break;
                    }
                    case 1: {
                        ShortTag.encodedStrings[0] = StringDecoderA5.D("", (byte)87, 68);
                        ShortTag.encodedStrings[1] = StringDecoderB4.A("", (byte)87, 65);
                        ShortTag.encodedStrings[2] = StringDecoderH.D("", (byte)87, 68);
                        ShortTag.encodedStrings[3] = StringDecoderN.F("", (byte)87, 70);
                        break;
                    }
                    case 2: {
                        ShortTag.encodedStrings[0] = DescriptorDecoder2.D("", (byte)87, 68);
                        break;
                    }
                    case 4: {
                        ShortTag.encodedStrings[0] = StringDecoderD2.D("", (byte)87, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            // Checked exceptions escape unwrapped here. Thrown from the static initializer, the
            // JVM turns them into ExceptionInInitializerError and the class cannot be used.
            throw rethrow(undeclared);
        }
    }

    public String getMarker() {
        return linkedDecryptMarker(ShortTag.markerMaskInt & ShortTag.markerMaskAll, ShortTag.hashKeyLong);
    }

    @Override
    public String getDisplayName() {
        return linkedDecryptName(ShortTag.hashKeyInt, ShortTag.keyXorLong ^ ShortTag.hashKeyXorLong);
    }

    @Override
    public boolean isTrue() {
        // Same mapping as asBoolean: non-zero is true, zero is false.
        return (this.getValue() != 0) ? ((ShortTag.trueFlagInt & 0x1) != 0x0) : ((ShortTag.falseFlagInt & 0x1) != 0x0);
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the original throwable leaves
        // unchanged. The RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String linkedDecryptF(final int index, final long key) {
        // Cell 0 holds toText's linked call site and is shared by all calls after the first.
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            }
            catch (LinkageError error) {
                // A linking failure is stored too, so each later call rethrows the same error
                // instead of trying again.
                link = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. The cast and the primitive
            // arguments supply it, and site has already checked the target against that type.
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all four linking methods share.
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                // The lookup asks for the (Lookup, String, MethodType)Object shape, the same shape
                // createCallSite has.
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ShortTag.class, "", lookupType()), null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into LinkageError so they can be cached and
                // rethrown like linkage failures.
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            }
            catch (LinkageError error) {
                link = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType lookupType() {
        return MethodType.methodType(Object.class, new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        });
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class[] {
            Integer.TYPE, Long.TYPE
        });
    }

    private static String linkedDecryptRead(final int index, final long key) {
        // Cell 2 belongs to read's failure message and follows the same lazy pattern as cell 0.
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            }
            catch (LinkageError error) {
                link = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedDecryptMarker(final int index, final long key) {
        // Cell 3 belongs to getMarker.
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            }
            catch (LinkageError error) {
                link = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String linkedDecryptName(final int index, final long key) {
        // Cell 4 belongs to getDisplayName.
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            }
            catch (LinkageError error) {
                link = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final class CallSiteLinker
    {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        /**
         * When set, get throws this error instead of returning value.
         */
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet lets only the first stored cell win. A thread that loses the race gets
            // the winner's cell back, so every caller shares one call site or one error.
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // args are the lookup, the name and the MethodType, so args[2] is the type the
                // site must have.
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Requiring an exactly matching target type is what makes the later invokeExact
                // calls succeed.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                // Errors pass through unchanged, and anything else is wrapped in
                // BootstrapMethodError.
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The
                // identity handle for the class in args[2] then casts the bootstrap's result to
                // that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is reused as is. Otherwise, for example, NoSuchMethodException
            // becomes a NoSuchMethodError with the same message.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause points at the underlying throwable when there is one, and otherwise at the
            // reflective exception itself.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Works the same way as rethrow: an erased cast that throws t without wrapping it.
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(5);
        }
    }
}
