/*
 * Builds a tag whose text (description, fallback name, tag and type names, error messages) comes
 * from eight strings stored encrypted in the class and decrypted on first use. The static
 * initializer sizes the arrays, fills encodedStrings7 with Base64 ciphertexts and derives the int
 * slot and long key that each accessor passes to its stringSiteN helper. Each helper links a
 * CallSite once through a bootstrap method, caches it in a slot of CallSiteLink.cells, and invokes
 * its target with those two values. Method a decrypts one slot with a DES key from the long and
 * caches the result in decodedStrings. Serialization and getId always throw.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorL;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.StringCipherL;
import com.prisarel.antibot.StringCipherC;
import com.prisarel.antibot.StringCipherA;
import com.prisarel.antibot.StringCipherA2;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringCipherB2;
import com.prisarel.antibot.ErrorMessageDecoder2;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringCipherG2;
import com.prisarel.antibot.StringCipherC2;
import com.prisarel.antibot.MessageDecoder;

import java.io.DataOutputStream;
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

public class EncodedStrings extends NbtTag {
    /**
     * XORed into every decryption key, both in initStrings and in a, so changing it breaks all
     * stored ciphertexts.
     */
    private static final long magicNumber = 0x91ed15822243244fL;

    private static int strMaskH;
    private static long keyA;
    private static long keyG;
    private static long keySeed;
    private static int encodedCount;
    private static long keyB;
    private static int maskG;
    public final String label;
    private static long keyO;
    private static long keyI;
    private static int maskI;
    private static long keyM;
    private static int equalsFlag;
    private static int decodedCount;
    // Encrypted strings
    private static String[] encodedStrings7;
    private static long keyOMask;
    private static int maskH;
    private static int supportedFlag;
    private static int availableFlag;
    /**
     * Rotating 0 by any amount gives 0, so maskA is 0, the slot of write's first message string.
     */
    private static int maskA = (0 >>> 108 | 0 << ~108 + 1) & ~0;
    private static long keyA2;
    private static int maskF;
    private static int maskF2;
    private static int charF;
    // Cache of decrypted strings
    private static String[] decodedStrings;
    private static long keyF;
    private static int maskO;
    private static int maskO2;
    private static int maskN;
    private static long keyH;

    static {
        // keyA, keyA2, keyI, keyF, keyG and keyH reverse the same literal, so they hold one equal
        // value.
        keyA = Long.reverse(1876982880405976767L);
        maskO = Integer.reverse(Integer.MIN_VALUE);
        keyA2 = Long.reverse(1876982880405976767L);
        // The pattern x >>> n | x << ~n + 1 rotates x right by n mod 32, because ~n + 1 equals -n;
        // here 2^21 rotated by 84 mod 32 = 20 gives 2, label's fallback slot.
        maskI = 2097152 >>> 84 | 2097152 << ~84 + 1;
        keyI = Long.reverse(1876982880405976767L);
        // Integer.reverse(0xC0000000) is 3 and maskF below is -1, so describe uses slot 3 & -1 =
        // 3.
        maskF2 = Integer.reverse(-1073741824);
        maskF = -1 >>> 49 | -1 << ~49 + 1;
        keyF = Long.reverse(1876982880405976767L);
        // A rotation by 64 is a rotation by 0, so charF stays 34, the code point appended by
        // describe.
        charF = (34 >>> 64 | 34 << ~64 + 1) & ~0;
        // 2^28 rotated by 186 mod 32 = 26 gives 4, the slot of getTag.
        maskG = 268435456 >>> 186 | 268435456 << ~186 + 1;
        keyG = Long.reverse(1876982880405976767L);
        maskO2 = Integer.reverse(-1610612736);
        // keyO equals keyB and keyOMask equals keyM, so the two XORs in getId yield the same key.
        keyO = Long.reverse(8218051155743635135L);
        keyOMask = Long.reverse(7493989779944505344L);
        maskN = Integer.reverse(1610612736);
        keyB = Long.reverse(8218051155743635135L);
        keyM = Long.reverse(7493989779944505344L);
        maskH = Integer.reverse(-536870912);
        // Rotating -1 leaves -1, so maskH & strMaskH is maskH, which reverses to 7.
        strMaskH = -1 >>> 132 | -1 << -132;
        keyH = Long.reverse(1876982880405976767L);
        // 2^9 rotated by 201 mod 32 = 9 gives 1, and 2^11 rotated by 107 mod 32 = 11 also gives 1,
        // so both flags read as true.
        availableFlag = 512 >>> 201 | 512 << ~201 + 1;
        supportedFlag = (2048 >>> 107 | 2048 << ~107 + 1) & ~0;
        equalsFlag = Integer.reverse(0);
        // 2^14 rotated by 203 mod 32 = 11 gives 8, and 2^7 rotated by 100 mod 32 = 4 gives 8, so
        // both arrays hold eight slots, matching the indices 0 to 7 written below.
        decodedCount = (16384 >>> 203 | 16384 << -203) & ~0;
        encodedCount = 128 >>> 100 | 128 << ~100 + 1;
        // The arrays must exist before initStrings runs, since it writes into encodedStrings7
        // directly.
        decodedStrings = new String[decodedCount];
        encodedStrings7 = new String[encodedCount];
        initStrings();
    }

    @Override
    public String describe() {
        // Slot 3 text, then the label, then one character.
        return stringSite0(maskF2 & maskF, keyF) + label() + (char) charF;
    }

    @Override
    public String getName() {
        return label();
    }

    public String label() {
        // A null label falls back to the string in slot 2.
        return label != null ? label : stringSite1(maskI, keyI);
    }

    @Override
    public boolean isSupported() {
        return supportedFlag != 0;
    }

    public EncodedStrings(String label) {
        this.label = label;
    }

    @Override
    public void write(DataOutputStream dos) {
        // Always throws, so this tag cannot be serialized; the message wraps the label between
        // slots 0 and 1.
        throw new RuntimeException(stringSite2(maskA, keyA) + label() + stringSite3(maskO, keyA2));
    }

    public String getTag() {
        return stringSite4(maskG, keyG);
    }

    @Override
    public String getTypeName() {
        // Slot 7, from maskH & strMaskH.
        return stringSite5(maskH & strMaskH, keyH);
    }

    @Override
    public boolean equals(Object object) {
        // equalsFlag is Integer.reverse(0), which is 0, so this returns false for every argument.
        return equalsFlag != 0;
    }

    // Looked up by name from the bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long keyBasis) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR is its own inverse, so a caller must supply keyBasis as the wanted key XOR 0x16 XOR
        // magicNumber.
        long decryptionKey = keyBasis ^ 0x16L ^ magicNumber;
        // Only the first call per slot decrypts; later calls return the cached string. There is no
        // lock, so two threads may both decrypt one slot and store equal results.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failing cipher or key factory lookup becomes an unchecked RuntimeException.
                throw new RuntimeException(StringDecryptorD.decrypt("", (byte) 61, 67));
            }
            // Splits the long big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < key.length; i++) {
                key[i] = (byte) ((decryptionKey << i * Byte.SIZE) >>> 56);
            }
            // The IV is eight zero bytes, so equal plaintexts under one key give equal
            // ciphertexts.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Invalid Base64 throws IllegalArgumentException, and a wrong key usually surfaces as
            // BadPaddingException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings7[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @SuppressWarnings("unused")
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        Object target = null;
        try {
            // The found static method is adapted with asType to the requested type and wrapped in
            // a MutableCallSite, so site() later sees a target of exactly that type.
            target = new MutableCallSite(lookup.findStatic(EncodedStrings.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherB2.resolve("", (byte) 103, 69), EncodedStrings.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The message carries the requested name and type, and the original exception stays as
            // the cause.
            throw new RuntimeException(StringCipherD.decrypt("", (byte) 103, 67) + name + StringCipherA2.decode("", (byte) 103, 66) + type.toString(), exception);
        }
        return target;
    }

    @Override
    public int getId() {
        // Always throws an Error; the message wraps the label between slots 5 and 6.
        throw new Error(stringSite6(maskO2, keyO ^ keyOMask) + label() + stringSite7(maskN, keyB ^ keyM));
    }

    private static void initStrings() {
        try {
            keySeed = -185095961062264754L;
            // Decryption key
            long decryptedKey = keySeed ^ magicNumber;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (decryptedKey >>> 56);
            for (int i = 1; i < key.length; ++i) {
                key[i] = (byte) ((decryptedKey << i * Byte.SIZE) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs, filling all eight ciphertext slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings7[0x0] = ErrorTextDecoder.decrypt("", (byte) 105, 67);
                        encodedStrings7[0x1] = StringCipherF.unmask("", (byte) 105, 68);
                        encodedStrings7[0x2] = StringCipherL.resolve("", (byte) 105, 69);
                        encodedStrings7[0x3] = StringCipherG2.unmask("", (byte) 105, 68);
                        encodedStrings7[0x4] = StringCipherG2.unpack("", (byte) 105, 70);
                        encodedStrings7[0x5] = ErrorTextDecoder.decode("", (byte) 105, 66);
                        encodedStrings7[0x6] = ErrorMessageDecoder2.restore("", (byte) 105, 65);
                        encodedStrings7[0x7] = MessageDecoder.unpack("", (byte) 105, 70);
                        break;
                    case 1:
                        encodedStrings7[0x0] = StringDecryptorL.resolve("", (byte) 105, 69);
                        encodedStrings7[0x1] = StringCipherA2.decrypt("", (byte) 105, 67);
                        encodedStrings7[0x2] = StringDecryptorD.unmask("", (byte) 105, 68);
                        encodedStrings7[0x3] = StringCipherC.unmask("", (byte) 105, 68);
                        encodedStrings7[0x4] = MessageDecoder.unmask("", (byte) 105, 68);
                        encodedStrings7[0x5] = StringCipherA.decrypt("", (byte) 105, 67);
                        encodedStrings7[0x6] = StringCipherC2.decode("", (byte) 105, 66);
                        encodedStrings7[0x7] = StringCipherF.decrypt("", (byte) 105, 67);
                        break;
                    case 2:
                        encodedStrings7[0x0] = StringCipherF.unpack("", (byte) 105, 70);
                        break;
                    case 4:
                        encodedStrings7[0x0] = StringCipherF.restore("", (byte) 105, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Passes any failure out unchanged; in a static initializer it surfaces as
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    @Override
    public boolean isAvailable() {
        return availableFlag != 0;
    }

    /**
     * T is inferred as RuntimeException and the cast is erased, so checked throwables escape
     * without being declared; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String stringSite0(final int n, final long n2) {
        // Slot 0 of cells caches this call site; a null slot means it is not yet linked.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(0);
        if (callSiteLink == null) {
            try {
                // Runs the bootstrap with a lookup, an empty name and the (int, long) to String
                // type; site() checks the result.
                callSiteLink = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                // LinkageError includes BootstrapMethodError from site(), so a failed link is
                // stored and rethrown by get() on each later call instead of being retried.
                callSiteLink = CallSiteLink.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site() has already
            // confirmed for the target.
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            // Rethrows the target's failure unchanged, checked or not.
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle, shared by all eight string sites.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(1);
        if (callSiteLink == null) {
            try {
                // Searches this class for a static method with the bootstrap signature from
                // bootstrapType().
                callSiteLink = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(EncodedStrings.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                // Reflective failures are converted to the matching LinkageError so they are
                // cached like link errors.
                callSiteLink = CallSiteLink.keep(1, null, CallSiteLink.failure(ex));
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLink.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        Class[] parameterArray = new Class[3];
        parameterArray[0] = MethodHandles.Lookup.class;
        parameterArray[1] = String.class;
        parameterArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterArray);
    }

    private static MethodType siteType() {
        // The call site type: (int slot, long key) returning String, the same shape as a.
        Class[] parameterArray = new Class[2];
        parameterArray[0] = Integer.TYPE;
        parameterArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterArray);
    }

    private static String stringSite1(final int n, final long n2) {
        // Same linking as stringSite0, cached in cells slot 2.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(2);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String stringSite2(final int n, final long n2) {
        // Same pattern, cells slot 3.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(3);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String stringSite3(final int n, final long n2) {
        // Same pattern, cells slot 4.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(4);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String stringSite4(final int n, final long n2) {
        // Same pattern, cells slot 5.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(5);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String stringSite5(final int n, final long n2) {
        // Same pattern, cells slot 6.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(6);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String stringSite6(final int n, final long n2) {
        // Same pattern, cells slot 7.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(7);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String stringSite7(final int n, final long n2) {
        // Same pattern, cells slot 8, the last of the nine cells.
        CallSiteLink callSiteLink = CallSiteLink.cells.get(8);
        if (callSiteLink == null) {
            try {
                callSiteLink = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError linkageError) {
                callSiteLink = CallSiteLink.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLink.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so each cached slot yields
     * its result or its failure on every use.
     */
    private static final class CallSiteLink
    {
        /**
         * Nine slots: 1 for the bootstrap handle, and 0 and 2 to 8 for the eight string call
         * sites.
         */
        static final AtomicReferenceArray<CallSiteLink> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLink keep(final int n, final Object value, final LinkageError error) {
            // The first writer wins; racing threads get back whatever was stored first, so all
            // share one link.
            CallSiteLink.cells.compareAndSet(n, null, new CallSiteLink(value, error));
            return CallSiteLink.cells.get(n);
        }
        
        Object get() {
            // A stored failure is thrown again on each access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // array[0] to array[2] are the lookup, the name and the expected type, in the
                // order the bootstrap takes them.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type, so
                // invokeExact cannot meet a mismatch later.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (final Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first;
                // array[2] is the Class the result is checked against through identity.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly; otherwise the exception
            // type selects the error, with IncompatibleClassChangeError for any other kind.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError wrap = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                wrap = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                wrap = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                wrap = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the inner cause when there is one, otherwise the reflective exception
            // itself.
            wrap.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return wrap;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Same erased cast as rethrow, so callers can throw any Throwable unchanged.
            throw (T)t;
        }
        
        static {
            // Created once when CallSiteLink loads, before any keep or get reads it.
            cells = new AtomicReferenceArray<CallSiteLink>(9);
        }
    }
}
