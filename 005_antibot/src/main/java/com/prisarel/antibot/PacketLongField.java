/*
 * Holds a single long value that is written to and read from a Netty ByteBuf, either as a full
 * eight-byte long or as a VarInt, depending on whether the FieldSet carries LONG_VALUE. Its
 * toString text is not kept as literals. The static initializer fills encodedStrings with Base64
 * ciphertext. resolveFirst and resolveSecond then link call sites, through bootstrapHandle and
 * bootstrap, to a static method that decrypts an entry by index and caches it in decodedCache. The
 * linkage results live in the three cells of CallSiteLinkage, and each cell keeps only the first
 * result stored in it.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class PacketLongField implements PacketCodec, BufferSerializable {

    /**
     * Evaluates to 0, since both shifts of 0 give 0; toString passes mask & intMask as the index,
     * so the first string comes from slot 0.
     */
    private static int mask = (0 >>> 131 | 0 << ~131 + 1) & ~0;
    private static long keyF;
    private static long encodedKey;
    private static long keyG;
    private static long keyD;
    /**
     * Base64 ciphertexts, indexed the same way as decodedCache and filled once by initStrings.
     */
    private static String[] encodedStrings;
    private static int sentinel;
    /**
     * Shift counts are taken mod 32, so this is -1 >>> 13 (0x0007FFFF) OR -1 << 19 (0xFFF80000),
     * which is -1 with all bits set; ANDed with mask it leaves 0.
     */
    private static int intMask = (-1 >>> 141 | -1 << ~141 + 1) & ~0;
    private static int decodedSize;
    private static int cacheSize;
    /**
     * Plaintext per index, filled lazily; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedCache;
    private long value;

    /**
     * Has the (Lookup, String, MethodType) shape that bootstrapType declares. It resolves a static
     * method of this class, adapts it with asType to the requested (int, long) to String type, and
     * wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message appends
     * the requested name and type.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodHandle target = lookup.findStatic(
                PacketLongField.class,
                methodName,
                MethodType.fromMethodDescriptorString(
                    DecoderOne.decodeDescriptor("", (byte)35, 70),
                    PacketLongField.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(DecoderTwelve.decode("", (byte)35, 70) + name + StringDecryptor2.decode("", (byte)35, 66) + type.toString(), ex);
        }
    }

    // Looked up by name from bootstrap(); decrypts and caches the entry at idx.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 49 and then with a fixed constant, giving the 64-bit value that
        // becomes the DES key bytes.
        long n = seed ^ 49L;
        long keyForAlg = n ^ 0xfd9c6ad80a51ef79L;
        // Decryption happens only on the first request for an index; later calls go straight to
        // the cached string.
        if (PacketLongField.decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                String transform = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(transform);
                String factoryAlg = new String(new byte[]{}, StandardCharsets.UTF_8);
                secretKeyFactory = SecretKeyFactory.getInstance(factoryAlg);
            }
            catch (Exception e) {
                throw new RuntimeException(StringCipherF.decode("", (byte)59, 65));
            }
            // Splits keyForAlg into eight big-endian bytes, where byte j is (k << 8j) >>> 56, the
            // j-th byte from the top; 0x0102030405060708 gives 01 through 08 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyForAlg >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (keyForAlg << j * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            // The stored entry is Base64 text, decoded to raw ciphertext before doFinal; padding
            // or block size errors propagate as the checked exceptions this method declares.
            byte[] decodedBytes = Base64.getDecoder().decode(PacketLongField.encodedStrings[idx]);
            byte[] plainBytes = cipher.doFinal(decodedBytes);
            PacketLongField.decodedCache[idx] = new String(plainBytes, StandardCharsets.UTF_8);
        }
        return PacketLongField.decodedCache[idx];
    }

    @Override
    public void writeTo(final ByteBuf buf, final FieldSet fieldSet) {
        // The flag chooses the encoding, and readFrom tests the same flag, so sender and receiver
        // must agree on the FieldSet or the stream goes out of step.
        if (fieldSet.has(FieldSet.LONG_VALUE)) {
            buf.writeLong(this.value);
        } else {
            // The VarInt path keeps only the low 32 bits, so 5000000000L is written as 705032704.
            ByteBufCodec.writeVarInt(buf, (int) this.value);
        }
    }

    @Override
    public void readFrom(final ByteBuf buf, final FieldSet fieldSet) {
        // Mirrors writeTo: eight bytes when LONG_VALUE is set, otherwise a VarInt widened to long.
        this.value = fieldSet.has(FieldSet.LONG_VALUE)
                ? buf.readLong()
                : ByteBufCodec.readVarInt(buf);
    }

    @Override
    public String toString() {
        // Both pieces come through linked call sites. The first asks for index mask & intMask,
        // which is 0, with keyD as seed; the second asks for index sentinel, which is 1, with keyF
        // ^ keyG.
        return PacketLongField.resolveFirst(mask & intMask, keyD) +
                this.getValue() +
                PacketLongField.resolveSecond(sentinel, keyF ^ keyG);
    }

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.LONG_FIELD;
    }

    static {
        // Long.reverse and Integer.reverse mirror the bit order of the literals.
        // Integer.reverse(Integer.MIN_VALUE) is 1, and Integer.reverse(1073741824) moves bit 30 to
        // bit 1, giving 2, so both arrays have length 2.
        keyD = Long.reverse(-5434022920618267437L);
        sentinel = Integer.reverse(Integer.MIN_VALUE);
        keyF = Long.reverse(4077579492388220115L);
        keyG = Long.reverse(-8358680908399640576L);
        decodedSize = Integer.reverse(1073741824);
        cacheSize = Integer.reverse(1073741824);
        decodedCache = new String[PacketLongField.decodedSize];
        encodedStrings = new String[PacketLongField.cacheSize];
        // Must run after both arrays exist, since it writes into encodedStrings.
        initStrings();
    }

    /**
     * Fills encodedStrings; any failure, checked or not, is rethrown unchanged through rethrow and
     * surfaces during class initialization.
     */
    private static void initStrings() {
        int i;
        try {
            encodedKey = -3803873985580603108L;
            long k = encodedKey ^ 0xfd9c6ad80a51ef79L;
            String transform = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transform);
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (k << j * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);
            i = 0;
            // With total at 1 the loop runs once, for i = 0, so case 0 supplies both entries.
            int total = 1;
            while (i < total) {
                switch (i) {
                    case 0: {
                        PacketLongField.encodedStrings[0] = DecoderOne.decode("", (byte)86, 68);
                        PacketLongField.encodedStrings[1] = StringDecryptor13.decode("", (byte)86, 67);
                        break;
                    }
                    case 1: {
                        PacketLongField.encodedStrings[0] = DescriptorDecoder.decode("", (byte)86, 67);
                        PacketLongField.encodedStrings[1] = ErrorMessageDecoder.decode("", (byte)86, 67);
                        break;
                    }
                    case 2: {
                        PacketLongField.encodedStrings[0] = StringCipherGamma.decode("", (byte)86, 69);
                        break;
                    }
                    case 4: {
                        PacketLongField.encodedStrings[0] = DecoderEight.decode("", (byte)86, 69);
                        break;
                    }
                }
                ++i;
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws t as it is: the cast to T is erased, letting a checked Throwable escape undeclared;
     * the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links call-site cell 0 on first use by invoking the bootstrap handle with a Lookup, a name
     * and the (int, long) to String type. It then calls the site's current target with
     * invokeExact, so argument types must match siteType exactly. A linkage error is stored in the
     * cell and rethrown on every later call.
     */
    private static String resolveFirst(final int methodRef, final long keySalt) {
        Object site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                String handle = "";
                MethodType methodType = siteType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap, lookup, handle, methodType), (LinkageError)null);
            } catch (LinkageError e) { site = CallSiteLinkage.keep(0, (Object)null, e); }
        }
        try {
            CallSiteLinkage linkage = (CallSiteLinkage)site;
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            return (String)target.invokeExact(methodRef, keySalt);
        }
        catch (Throwable t) {
            // pass rethrows whatever the target threw, without wrapping.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1; reflective failures are turned
     * into the matching LinkageError by failure and cached, so later calls fail the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Object result = CallSiteLinkage.cells.get(1);
        if (result == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String methodName = "";
                MethodType type = bootstrapType();
                MethodHandle handle = lookup.findStatic(PacketLongField.class, methodName, type);
                result = CallSiteLinkage.keep(1, handle, (LinkageError)null);
            }
            catch (ReflectiveOperationException e) {
                LinkageError error = CallSiteLinkage.failure(e);
                result = CallSiteLinkage.keep(1, (Object)null, error);
            }
            catch (LinkageError e2) {
                result = CallSiteLinkage.keep(1, (Object)null, e2);
            }
        }
        CallSiteLinkage linkage = (CallSiteLinkage)result;
        return (MethodHandle)linkage.get();
    }

    /**
     * The shape required of the bootstrap method: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            Object.class,
            new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The call-site type shared by resolveFirst and resolveSecond.
     */
    private static MethodType siteType() {
        return MethodType.methodType(
            String.class,
            new Class<?>[]{int.class, long.class});
    }

    /**
     * Same as resolveFirst but uses cell 2, so the two sites are linked and cached independently.
     */
    private static String resolveSecond(final int methodRef, final long keySalt) {
        Object site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                String handle = "";
                MethodType methodType = siteType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap, lookup, handle, methodType), (LinkageError)null);
            } catch (LinkageError e) { site = CallSiteLinkage.keep(2, (Object)null, e); }
        }
        try {
            CallSiteLinkage linkage = (CallSiteLinkage)site;
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            return (String)target.invokeExact(methodRef, keySalt);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failure stays cached
     * just as a success does.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Cell 0 is the site of resolveFirst, cell 1 the bootstrap handle, and cell 2 the site of
         * resolveSecond.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {

            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error)
        {

            // compareAndSet keeps only the first stored result; a thread that loses the race gets
            // the winner's entry from the following get.
            CallSiteLinkage.cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(i);
        }

        Object get()
        {

            // A cached error is thrown again on each call.
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args)
        {

            try
            {
                // The result must be a CallSite whose target type equals args[2], the requested
                // MethodType; Errors pass through and other throwables are wrapped in
                // BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args)
        {

            try
            {
                // Requires at least two parameters with a Lookup first; the result passes through
                // identity of the class in args[2], which casts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e)
        {

            // A LinkageError cause is returned as it is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (e.getCause() instanceof LinkageError)
            {
                return (LinkageError)e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
            {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException)
            {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException)
            {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Uses the original cause when there is one, or else the exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {

            throw (T) t;
        }
    }
}
