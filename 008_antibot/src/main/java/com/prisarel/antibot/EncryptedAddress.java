/*
 * Wraps a raw IP address byte array as a packet codec: writeTo sends the bytes, getAddress parses
 * them, and toString frames them with two strings held in encrypted form. Those strings are
 * resolved lazily. linkDecryptA or linkDecryptB links a call site through bootstrapHandle and
 * bootstrap, the site's target decrypts a Base64 entry of the encoded table with a DES key, and
 * the plain text is cached per index. Class initialization must fill encoded before any decryption
 * runs. CallSiteLinkage records each linked handle, or its failure, once per slot.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class EncryptedAddress implements PacketCodec2 {

    /**
     * Stored as given and never copied; getAddressBytes and getRawBytes return this same array, so
     * changing it changes what writeTo sends and what getAddress parses.
     */
    final byte[] addressBytes;
    /**
     * Integer.reverse(0) is 0, so toString asks for table entry 0 through linkDecryptA.
     */
    static int baseValue = Integer.reverse(0);
    static long keySeed;
    static long seed = Long.reverse(7424575034713678961L);
    static long seedMask = Long.reverse(5188146770730811392L);
    /**
     * Both shift counts reduce to 0 modulo 32, so this is 1 | 1 = 1.
     */
    static int indexSeed = (1 >>> 192 | 1 << -192) & ~0;
    /**
     * Rotating -1 by 12 bits leaves -1, so indexSeed & indexMask in toString is 1.
     */
    static int indexMask = -1 >>> 12 | -1 << ~12 + 1;
    static long valueSeed = Long.reverse(3389349768589714545L);
    /**
     * Reversing bit 30 gives bit 1, so cacheSize is 2.
     */
    static int cacheSize = Integer.reverse(1073741824);
    /**
     * 4 >>> 129 shifts by 1 to give 2, and 4 << -129 shifts by 31, pushing the bit out to 0, so
     * tableSize is 2; cache and encoded hold indexes 0 and 1 only.
     */
    static int tableSize = 4 >>> 129 | 4 << ~129 + 1;
    static String[] cache = new String[cacheSize];
    static String[] encoded = new String[tableSize];

    static {
        // Static initializers run in source order, so cache and encoded already exist when this
        // fills encoded; an exception here aborts class initialization and surfaces as
        // ExceptionInInitializerError.
        EncryptedAddress.loadEncodedStrings();
    }

    @Override
    public void writeTo(ByteBuf buf, int protocol_version) {
        // protocol_version is ignored, so the output is the same for every protocol version.
        VarIntReader.writeByteArray(buf, addressBytes);
    }

    @Override
    public void skipWrite(ByteBuf buf, int protocol_version) {
        return;
    }

    @Override
    public String toString() {
        // The first toString call pays for linking and decryption; later calls read the cached
        // strings.
        String varA = EncryptedAddress.linkDecryptA(baseValue, seed ^ seedMask);
        String address = Arrays.toString(this.getAddressBytes());
        String separator = EncryptedAddress.linkDecryptB(indexSeed & indexMask, valueSeed);
        return varA + address + separator;
    }

    // Fills the table of encoded strings that a(int, long) decrypts on demand
    static void loadEncodedStrings() {
        try {
            keySeed = -8203893808559648538L;
            long key = keySeed ^ 0x66c47c736d4bd01aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Same key-byte layout as in a(int, long): most significant byte first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With steps fixed at 1 the loop runs once, with step 0, so case 0 fills encoded[0]
            // and encoded[1].
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0: {
                        EncryptedAddress.encoded[0] = StringDecoderJ2.decode("", (byte) 31, 68);
                        EncryptedAddress.encoded[1] = DescriptorDecoder.decode("", (byte) 31, 67);
                        break;
                    }
                    case 1: {
                        EncryptedAddress.encoded[0] = StringDecoderE3.decode("", (byte) 31, 68);
                        EncryptedAddress.encoded[1] = ErrorMessages.decode("", (byte) 31, 67);
                        break;
                    }
                    case 2: {
                        EncryptedAddress.encoded[0] = DecoderZeta.decode("", (byte) 31, 65);
                        break;
                    }
                    case 4: {
                        EncryptedAddress.encoded[0] = StringDecoderD.decode("", (byte) 31, 69);
                        break;
                    }
                }
            }
        } catch (Throwable failure) {
            // The original throwable is rethrown without wrapping, even when it is checked.
            throw sneakyThrow(failure);
        }
    }

    EncryptedAddress(byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }

    public byte[] getAddressBytes() {
        return this.addressBytes;
    }

    // Bootstrap for the dynamic call sites; links them to the static method named "a"
    static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            byte[] nameBytes = new byte[]{97};
            // asType adapts the found handle to the type the caller requested, which
            // CallSiteLinkage.site then checks against; a failed lookup or descriptor parse
            // becomes a RuntimeException whose message includes the requested name and type.
            return new MutableCallSite(lookup.findStatic(EncryptedAddress.class, new String(nameBytes, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN.decode("", (byte)76, 69), EncryptedAddress.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderE2.decode("", (byte)76, 69) + string + StringDecoder1.decode("", (byte)76, 65) + methodType.toString(), e);
        }
    }

    @Override
    public byte[] getRawBytes() {
        return this.addressBytes;
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        // InetAddress.getByAddress accepts only 4-byte or 16-byte arrays, throws
        // UnknownHostException otherwise, and does no name lookup.
        return InetAddress.getByAddress(this.addressBytes);
    }

    // Decrypts and caches one entry of the encoded table; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed masks; the cache is keyed by index alone, so
        // whichever key first decrypts an entry decides what every later caller gets.
        long finalKey = key ^ 0x12L ^ 0x66c47c736d4bd01aL;
        // There is no locking, so concurrent first calls may each decrypt and write the same
        // entry.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached as a cause.
                throw new RuntimeException(StringDecoderN.decode("", (byte) 56, 69));
            }
            byte[] keyBytes = new byte[8];
            // Spreads the long into 8 big-endian bytes: byte i holds bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives 01, 02, up to 08; DESKeySpec needs at least 8 bytes.
            keyBytes[0] = (byte)(finalKey >>> 56);
            int i = 1;
            while (i < keyBytes.length) {
                keyBytes[i] = (byte)(finalKey << 8 * i >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text; the decoded bytes are decrypted and the result read as
            // UTF-8.
            EncryptedAddress.cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return EncryptedAddress.cache[index];
    }

    /**
     * The cast to T is unchecked after erasure, so any throwable, checked or not, escapes
     * undeclared; the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkDecryptA(int index, long key) {
        MethodHandle INVOKE;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links once, passing this class's lookup and the (int, long) to String type from
                // decryptType.
                Object site = CallSiteLinkage.site(EncryptedAddress.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedAddress.decryptType());
                // If another thread stored first, keep returns that entry, so all threads share
                // one call site.
                linkage = CallSiteLinkage.keep(0, site, null);
            }
            catch (LinkageError failed) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // rather than retrying.
                linkage = CallSiteLinkage.keep(0, null, failed);
            }
        }
        try {
            INVOKE = ((CallSite)linkage.get()).getTarget();
            // invokeExact needs exactly (int, long) to String, so the String cast and primitive
            // arguments must stay in step with decryptType.
            return (String)INVOKE.invokeExact(index, key);
        }
        catch (Throwable trouble) {
            // pass rethrows unchanged, including checked exceptions from the decrypting target.
            throw CallSiteLinkage.pass(trouble);
        }
    }

    private static String linkDecryptB(int index, long key) {
        MethodHandle INVOKE;
        // Same steps as linkDecryptA but on slot 2, so the two call sites are linked and cached
        // separately.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(EncryptedAddress.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedAddress.decryptType());
                linkage = CallSiteLinkage.keep(2, site, null);
            }
            catch (LinkageError failed) {
                linkage = CallSiteLinkage.keep(2, null, failed);
            }
        }
        try {
            INVOKE = ((CallSite)linkage.get()).getTarget();
            return (String)INVOKE.invokeExact(index, key);
        }
        catch (Throwable trouble) {
            throw CallSiteLinkage.pass(trouble);
        }
    }

    /**
     * (Lookup, String, MethodType) to Object, the signature of bootstrap that bootstrapHandle
     * looks up.
     */
    private static MethodType bootstrapType() {
        Class<MethodHandles.Lookup> lookupClass = MethodHandles.Lookup.class;
        Class<?>[] parameters = new Class[]{lookupClass, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle so the reflective lookup runs at most once per stored
        // result.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<EncryptedAddress> clazz = EncryptedAddress.class;
                MethodType methodType = EncryptedAddress.bootstrapType();
                MethodHandle STATIC = lookup.findStatic(clazz, "", methodType);
                linkage = CallSiteLinkage.keep(1, STATIC, null);
            }
            catch (ReflectiveOperationException broken) {
                // Converted to the matching LinkageError so it can be stored and rethrown by
                // get().
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(broken));
            }
            catch (LinkageError failed) {
                linkage = CallSiteLinkage.keep(1, null, failed);
            }
        }
        // Throws the stored error on each call if the lookup failed.
        return (MethodHandle)linkage.get();
    }

    /**
     * (int, long) to String, matching a(int, long) and both link methods.
     */
    private static MethodType decryptType() {
        Class<Integer> intType = Integer.TYPE;
        Class<Long> longType = Long.TYPE;
        Class<String> stringType = String.class;
        Class<?>[] parameters = new Class[]{intType, longType};
        return MethodType.methodType(stringType, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking, one per slot of cells.
     */
    private static final class CallSiteLinkage {

        final Object value;
        final LinkageError error;
        /**
         * Three slots: 0 for linkDecryptA's call site, 1 for the bootstrap handle, 2 for
         * linkDecryptB's call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored entry final; reading the slot back
            // gives callers the winner, not necessarily their own entry.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2], the requested MethodType; the WrongMethodTypeException or
         * ClassCastException thrown here is caught below and wrapped in BootstrapMethodError,
         * while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (value instanceof CallSite) {
                    CallSite site = (CallSite)value;
                    if (site.getTarget().type().equals(arguments[2])) {
                        return site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error failure) {
                throw failure;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(value);
            }
            catch (Error failure) {
                throw failure;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T)failure;
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching Error and anything else to IncompatibleClassChangeError; a cause that already
         * is a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError)reflective.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflective.getMessage());
            }
            // The new error's cause is the original's cause when present, otherwise the exception
            // itself.
            Throwable cause = reflective.getCause() == null ? reflective : reflective.getCause();
            failure.initCause(cause);
            return failure;
        }
    }
}
