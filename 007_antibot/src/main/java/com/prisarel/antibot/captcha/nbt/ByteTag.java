/*
 * ByteTag is an NBT tag holding one int that travels as a single byte: read wraps one byte from a
 * DataInputStream, write emits the low byte back, and a failed read becomes an ErrorTag carrying a
 * decoded prefix plus the IOException message. The texts it shows (tag name, second name, value
 * prefix, error prefix) come from four helpers that each link a CallSite once through CallLinkage.
 * Each call passes an array index and a long made by XORing two static seeds. The static
 * initializer must run before any of this: it sets the keys and flag bits, sizes both string
 * arrays, and fills encodedStrings2. Boolean answers are chosen by the value, then read from the
 * low bit of a static int.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.EncodedStringTable11;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.EncodedStringTable3;
import com.prisarel.antibot.ConnectionTexts;
import com.prisarel.antibot.EncodedStringsA;
import com.prisarel.antibot.EncodedStringsC;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.EncodedStringsK;
import com.prisarel.antibot.EncodedStringsF;
import com.prisarel.antibot.EncodedStringTable2;
import com.prisarel.antibot.StringCipherI;
import com.prisarel.antibot.EncodedStringTable13;
import com.prisarel.antibot.StringDecoderA;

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

public class ByteTag extends NbtTag {
    private static int errorKey;
    private static long errorSeedA;
    private static long errorSeedB;
    private static int decodeKeyA;
    private static long decodeKeyB;
    private static long decodeKeyC;
    private static int nameKey;
    private static long nameSeedA;
    private static long nameSeedB;
    private static int typeKey;
    private static long typeSeedA;
    private static long typeSeedB;
    private static int idValue;
    private static int truthyBitsA;
    private static int falsyBitsA;
    private static int truthyBitsB;
    private static int falsyBitsB;
    private static int equalsBitsA;
    private static int equalsBitsB;
    private static int encodedCount2;
    private static int decodedCount2;
    private static String[] decodedStrings2;
    private static String[] encodedStrings2;
    public final int value;
    private static long cipherSeed;

    static {
        errorKey = Integer.reverse(0);
        errorSeedA = Long.reverse(6065421378669961298L);
        errorSeedB = Long.reverse(4323455642275676160L);
        decodeKeyA = Integer.reverse(Integer.MIN_VALUE);
        decodeKeyB = Long.reverse(6065421378669961298L);
        decodeKeyC = Long.reverse(4323455642275676160L);
        nameKey = (0x400000 >>> 85 | 0x400000 << -85) & ~0;
        nameSeedA = Long.reverse(6065421378669961298L);
        nameSeedB = Long.reverse(4323455642275676160L);
        typeKey = (6144 >>> 139 | 6144 << -139) & ~0;
        typeSeedA = Long.reverse(6065421378669961298L);
        typeSeedB = Long.reverse(4323455642275676160L);
        idValue = Integer.reverse(Integer.MIN_VALUE);
        // Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1, while
        // reverse(0) stays 0, so the truthy/falsy pairs read as true and false.
        truthyBitsA = Integer.reverse(Integer.MIN_VALUE);
        falsyBitsA = Integer.reverse(0);
        truthyBitsB = Integer.reverse(Integer.MIN_VALUE);
        falsyBitsB = Integer.reverse(0);
        // Rotating MIN_VALUE right by 159 (31 mod 32) yields 1 and the zero expression yields 0,
        // so equals answers true on a match and false otherwise.
        equalsBitsA = (Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << -159) & ~0;
        equalsBitsB = 0 >>> 255 | 0 << ~255 + 1;
        encodedCount2 = 512 >>> 199 | 512 << -199;
        decodedCount2 = Integer.reverse(536870912);
        // decodedStrings2 starts all null; that null is what a() treats as "not yet decrypted".
        decodedStrings2 = new String[encodedCount2];
        encodedStrings2 = new String[decodedCount2];
        // Must come after both arrays exist, because it writes into encodedStrings2.
        initEncodedStrings();
    }

    @Override
    public int passIntAlt(int n) {
        return this.getValue2();
    }

    // Decrypts and caches the string at the given index; found by name from bootstrapStatic.
    private static String a(int n, long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is folded with two constants to form the DES key material, so every
        // index shares the same key only when callers pass the same seed.
        long n3 = n2 ^ 60L ^ 0xBD0328363D1FB033L;
        if (decodedStrings2[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ConnectionTexts.decode("", (byte)20, 65));
            }
            // Key bytes are taken most-significant first: shifting left by i*8 then unsigned-right
            // by 56 isolates byte i. For 0x0102030405060708 this yields 01, 02, … 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(n3 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and stored, so later calls for the same index
            // skip the cipher entirely.
            decodedStrings2[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings2[n];
    }

    @Override
    public String getName() {
        // typeKey is 3, so this reads slot 3 of the string arrays through the linked call site.
        return ByteTag.decodeTypeName(typeKey, typeSeedA ^ typeSeedB);
    }
    @Override
    public int hashCode() {
        // Matches equals, which compares only value, so equal tags hash alike.
        return this.value;
    }
    public String getName4() {
        return ByteTag.decodeNameKey(nameKey, nameSeedA ^ nameSeedB);
    }
    @Override
    public boolean hasFlagO() {
        // With truthyBitsA at 1 and falsyBitsA at 0 this returns whether the value is non-zero.
        return this.getValue2() != 0 ? (truthyBitsA & 1) != 0 : (falsyBitsA & 1) != 0;
    }

    public static NbtTag read(DataInputStream dataInputStream) {
        NbtTag nbtTag;
        try {
            // readByte is signed, so a byte written from 200 reads back as -56.
            nbtTag = new ByteTag(dataInputStream.readByte());
        }
        catch (IOException iOException) {
            // End of stream or any other IOException yields an ErrorTag instead of propagating; a
            // null message is appended as the text "null".
            nbtTag = new ErrorTag(ByteTag.decodeError(errorKey, errorSeedA ^ errorSeedB) + iOException.getMessage());
        }
        return nbtTag;
    }
    @Override
    public int getTagId() {
        return idValue;
    }

    @Override
    public String getValue() {
        // The decoded prefix is joined with the decimal value, e.g. value 5 gives prefix + "5".
        return ByteTag.decodeValueText(decodeKeyA, decodeKeyB ^ decodeKeyC) + this.getValue2();
    }
    public int getValue2() {
        return this.value;
    }

    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // The looked-up static method is adapted with asType to the type the caller asked for,
            // and wrapped in a MutableCallSite whose target is later invoked with invokeExact.
            return new MutableCallSite(lookup.findStatic(ByteTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsC.decode("", (byte)4, 65), ByteTag.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup or conversion failure is reported with the requested name and type in the
            // message, keeping the cause.
            throw new RuntimeException(StringDecoderA.decodeText("", (byte)4, 67) + string + StringDecoderI.decodeEntry("", (byte)4, 69) + methodType.toString(), exception);
        }
    }
    @Override
    public int getQ() {
        return this.getValue2();
    }
    @Override
    public boolean asBoolean(boolean bl) {
        // The boolean argument is ignored; as in hasFlagO, a non-zero value gives true.
        return this.getValue2() != 0 ? (truthyBitsB & 1) != 0 : (falsyBitsB & 1) != 0;
    }
    @Override
    public boolean equals(Object object) {
        // Returns the equalsBitsB bit (0) only when the other object is a different instance that
        // is not a ByteTag or holds another value; identity or an equal value gives the
        // equalsBitsA bit (1).
        return this != object && (!(object instanceof ByteTag) || ((ByteTag)object).value != this.value) ? (equalsBitsB & 1) != 0 : (equalsBitsA & 1) != 0;
    }

    public ByteTag(int n) {
        this.value = n;
    }
    private static void initEncodedStrings() {
        try {
            cipherSeed = 5334360951622546474L;
            // Same derivation as in a(): cipherSeed XOR the shared constant becomes the eight DES
            // key bytes.
            long l = cipherSeed ^ 0xBD0328363D1FB033L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings2[0] = DescriptorDecoder2.decodeEntry("", (byte)58, 69);
                        encodedStrings2[1] = EncodedStringTable2.decodeText("", (byte)58, 67);
                        encodedStrings2[2] = EncodedStringTable3.decodeText("", (byte)58, 67);
                        encodedStrings2[3] = DescriptorStrings.decodeEntry("", (byte)58, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings2[0] = EncodedStringsF.decodeField("", (byte)58, 70);
                        encodedStrings2[1] = StringCipherI.decode("", (byte)58, 65);
                        encodedStrings2[2] = EncodedStringsA.decodeField("", (byte)58, 70);
                        encodedStrings2[3] = EncodedStringTable11.decode("", (byte)58, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings2[0] = EncodedStringTable13.decode("", (byte)58, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings2[0] = EncodedStringsK.decodeData("", (byte)58, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrown unchanged through rethrow, so a checked failure escapes the static
            // initializer without wrapping.
            throw ByteTag.rethrow(throwable);
        }
    }
    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // writeByte keeps only the low 8 bits: 300 is written as 44, and values outside -128..127
        // do not round-trip through read.
        dataOutputStream.writeByte(this.getValue2());
    }
    /**
     * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
     * clause; the RuntimeException return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String decodeTypeName(int n, long l) {
        // Slot 0 of CallLinkage.cells caches this helper's call site, so linking happens on the
        // first call only; a link failure is cached too and rethrown on every later call.
        AtomicReferenceArray atomicReferenceArray = CallLinkage.cells;
        int n2 = 0;
        CallLinkage callLinkage = (CallLinkage)atomicReferenceArray.get(n2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(n2, CallLinkage.site(ByteTag.bootstrapHandle(), MethodHandles.lookup(), "", ByteTag.callSiteType()), null);
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(n2, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long) String, which site()
            // checks against callSiteType before the site is stored.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all four decode helpers, so it is resolved
        // at most once.
        AtomicReferenceArray atomicReferenceArray = CallLinkage.cells;
        int n = 1;
        CallLinkage callLinkage = (CallLinkage)atomicReferenceArray.get(n);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(n, MethodHandles.lookup().findStatic(ByteTag.class, "", ByteTag.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored in the cell and rethrown by get().
                callLinkage = CallLinkage.keep(n, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(n, null, linkageError);
            }
        }
        return (MethodHandle)callLinkage.get();
    }
    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) -> Object shape of bootstrapStatic.
        MethodType type = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        return type;
    }
    private static MethodType callSiteType() {
        // Shape of a(int, long) and of every decode helper's invokeExact call.
        MethodType type = MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
        return type;
    }

    /**
     * Same caching scheme as decodeTypeName, using slot 2; nameKey is 2.
     */
    private static String decodeNameKey(int n, long l) {
        AtomicReferenceArray atomicReferenceArray = CallLinkage.cells;
        int n2 = 2;
        CallLinkage callLinkage = (CallLinkage)atomicReferenceArray.get(n2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(n2, CallLinkage.site(ByteTag.bootstrapHandle(), MethodHandles.lookup(), "", ByteTag.callSiteType()), null);
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(n2, null, error);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme using slot 3; errorKey is 0.
     */
    private static String decodeError(int n, long l) {
        AtomicReferenceArray atomicReferenceArray = CallLinkage.cells;
        int n2 = 3;
        CallLinkage callLinkage = (CallLinkage)atomicReferenceArray.get(n2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(n2, CallLinkage.site(ByteTag.bootstrapHandle(), MethodHandles.lookup(), "", ByteTag.callSiteType()), null);
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(n2, null, error);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme using slot 4; decodeKeyA is 1.
     */
    private static String decodeValueText(int n, long l) {
        AtomicReferenceArray atomicReferenceArray = CallLinkage.cells;
        int n2 = 4;
        CallLinkage callLinkage = (CallLinkage)atomicReferenceArray.get(n2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(n2, CallLinkage.site(ByteTag.bootstrapHandle(), MethodHandles.lookup(), "", ByteTag.callSiteType()), null);
            }
            catch (LinkageError error) {
                callLinkage = CallLinkage.keep(n2, null, error);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static final class CallLinkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites for the decode helpers, 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }
        /**
         * compareAndSet only fills an empty cell, so under a race the first stored result wins and
         * every caller gets that same entry back.
         */
        static CallLinkage keep(int n, Object object, LinkageError callLinkage) {
            cells.compareAndSet(n, (CallLinkage)null, new CallLinkage(object, callLinkage));
            return (CallLinkage)cells.get(n);
        }
        Object get() {
            // A stored error is thrown on each access, so a link that failed once keeps failing
            // the same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray2) {
            try {
                // The bootstrap is called as (lookup, name, type); the returned CallSite's target
                // type must equal the requested type at index 2.
                Object object = methodHandle.invokeWithArguments(objectArray2);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray2[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors such as LinkageError pass through as is; anything else is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray2) {
            try {
                // Requires a handle taking at least two parameters with a Lookup first; its result
                // is passed through an identity handle of the class at index 2, which casts it to
                // that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray2[2]).invoke(methodHandle.invokeWithArguments(objectArray2));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned directly. Otherwise the exception
            // type picks the error, with later checks overriding the default
            // IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-cast rethrow as ByteTag.rethrow, used to pass invocation failures out of
         * the decode helpers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
