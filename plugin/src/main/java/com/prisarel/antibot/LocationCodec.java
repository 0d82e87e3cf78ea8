/*
 * Converts Bukkit Locations to and from Base64 text by running a shared LocationSerializer over
 * in-memory data streams, and also exposes that serializer and an ItemSerializer. Its error
 * messages are not written as literals. Instead, each one comes from a two-entry string table that
 * initEncryptedStrings fills when the class loads and that the cipher-based method a turns into
 * text on first use. The two error paths reach a through CallSiteLinkage, which builds a
 * MutableCallSite via bootstrap once per slot. It keeps either the result or the linkage failure
 * in an atomic array, so later calls reuse it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.serializer.item.ItemSerializer;
import com.prisarel.antibot.lib.ncore.bukkit.serializer.location.LocationSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import org.bukkit.Location;

public class LocationCodec {

    /**
     * Plain-text results of a, one per index; a null entry means that index has not been decrypted
     * yet.
     */
    static String[] decryptedCache;
    /**
     * Base64 cipher text per index, set by initEncryptedStrings; both arrays hold two entries, so
     * the valid indexes are 0 and 1.
     */
    static String[] encryptedStrings;

    static {
        // The arrays must exist before initEncryptedStrings writes into them. Static initializers
        // run in source order, so this block also finishes before the serializer fields below are
        // assigned.
        decryptedCache = new String[2];
        encryptedStrings = new String[2];
        initEncryptedStrings();
    }

    static final ItemSerializer itemSerializer = ItemSerializer.createSerializer();
    static final LocationSerializer locationSerializer = new LocationSerializer();

    /**
     * Reverses serialize: Base64-decodes the text and lets the location serializer read from the
     * bytes; null input returns null rather than throwing. Malformed Base64 raises
     * IllegalArgumentException from the decoder, which is not wrapped; only an IOException while
     * reading becomes a RuntimeException.
     */
    public static Location deserialize(String serialized) {
        try {
            if (serialized == null) return null;
            byte[] decode = Base64.getDecoder().decode(serialized.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream in = new ByteArrayInputStream(decode);
            try(DataInputStream dataInputStream = new DataInputStream(in)) {
                return locationSerializer.deserializeLocation(dataInputStream);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The message is string index 1, fetched through the call site cached in slot 0; the
            // seed is computed from two reversed constants at run time.
            throw new RuntimeException(readErrorMessage(1, Long.reverse(-2191400083153253100L) ^ Long.reverse(-432345564227567616L)), e);
        }
    }

    public static ItemSerializer getItemSerializer() {
        return itemSerializer;
    }

    // Bound by name from bootstrap; decrypts the string at the given index once and caches it.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long mixed = seed ^ 0x5FL;
        final long key = mixed ^ 0x67F469269E58B1AEL;
        if (LocationCodec.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // If either factory lookup fails, the original exception is dropped and only a
                // fixed message is thrown.
                throw new RuntimeException(ChatStrings.decodeText("", (byte)108, 70));
            }
            // Key bytes are the long's bytes, most significant first.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int pos = 1; pos < 8; ++pos) {
                // Shifting left by pos*8 and then unsigned right by 56 isolates byte pos; for
                // example, pos 1 keeps bits 55 to 48, the second-highest byte.
                keyBytes[pos] = (byte)(key << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            LocationCodec.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(LocationCodec.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return LocationCodec.decryptedCache[index];
    }

    /**
     * Writes the location through the shared serializer into an in-memory buffer and returns the
     * buffer's bytes as Base64 text; the bytes are taken inside the try block, before the data
     * stream is closed.
     */
    public static String serialize(Location location) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try(DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
                locationSerializer.serializeLocation(location, dataOutputStream);
                return new String(Base64.getEncoder().encode(byteArrayOutputStream.toByteArray()), StandardCharsets.UTF_8);
            } finally {
                byteArrayOutputStream.close();
            }
        } catch (IOException e) {
            // Uses string index 0 through the call site in slot 2, with the same derived seed as
            // deserialize.
            throw new RuntimeException(writeErrorMessage(0, Long.reverse(-2191400083153253100L) ^ Long.reverse(-432345564227567616L)), e);
        }
    }

    public static LocationSerializer getLocationSerializer() {
        return locationSerializer;
    }

    /**
     * Sets up a cipher the same way a does and then fills encryptedStrings from the decoder
     * classes; any failure escapes through rethrow and stops class initialization.
     */
    static void initEncryptedStrings() {
        try {
            final long keySeed = 2932343928284342663L;
            final long key = keySeed ^ 0x67F469269E58B1AEL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte)(key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1 the loop runs once, with i = 0, so only case 0 executes and it
            // sets both table entries.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        LocationCodec.encryptedStrings[0] = PrimaryTextDecoder.decode("", (byte) 81, 68);
                        LocationCodec.encryptedStrings[1] = ChatStrings.decodeEntry("", (byte) 81, 69);
                        break;
                    }
                    case 1: {
                        LocationCodec.encryptedStrings[0] = AlternateTextDecoder.decode("", (byte) 81, 66);
                        LocationCodec.encryptedStrings[1] = MessageDecoderF.decode("", (byte) 81, 65);
                        break;
                    }
                    case 2: {
                        LocationCodec.encryptedStrings[0] = FallbackTextDecoder.decode("", (byte) 81, 67);
                        break;
                    }
                    case 4: {
                        LocationCodec.encryptedStrings[0] = ReserveTextDecoder.decode("", (byte) 81, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Relies on erasure: the cast to T is unchecked, so a checked exception passes without a
     * throws clause. It never returns normally, and callers write throw rethrow(t) so the compiler
     * sees that the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * On the first call it links a call site in slot 0 by invoking the bootstrap handle with this
     * class's lookup and the (int, long)String type, then stores either that site or the
     * LinkageError. After that it invokes the target; a stored error is thrown again on every
     * later call.
     */
    private static String readErrorMessage(final int index, final long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long)String, which the
            // String cast and the primitive arguments supply; any mismatch throws
            // WrongMethodTypeException.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches, in slot 1, a static method of this class found with bootstrapType. Reflective
     * failures are converted by failure into the matching LinkageError, so they are stored and
     * rethrown the same way as other linkage errors.
     */
    private static MethodHandle bootstrapHandle() {

        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LocationCodec.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape matches bootstrap's parameters and return type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape of a, which both error-message call sites expose.
     */
    private static MethodType decryptType() {
        final Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;

        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like readErrorMessage but caches in slot 2, so the two error paths link separately.
     */
    private static String writeErrorMessage(final int index, final long seed) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Links a string call site to the static method "a" of this class.
    static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        try {
            // asType adapts the handle for a to the requested methodType; a failure in the lookup
            // or the adaptation is wrapped with the name and type in its message.
            return new MutableCallSite(lookup.findStatic(LocationCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderE.decode("", (byte) 10, 68), LocationCodec.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(CipherFailureFactory.decode("", (byte) 10, 66) + name + MessageDecoderF.decode("", (byte) 10, 65) + methodType.toString(), ex);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, in one of three
     * cells: 0 and 2 for the call sites, 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet keeps only the first entry stored in a cell; a racing thread's entry
            // is discarded and every caller returns the stored one, so all threads see the same
            // outcome.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, linkageError));
            return CallSiteLinkage.cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the handle with the given arguments, which must number at least three. It checks
         * that the result is a CallSite whose target type equals arguments[2], the requested type,
         * and reports any non-Error failure as a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle that takes at least two parameters, the first of type Lookup. It runs
         * the handle and passes the result through an identity handle for the class in
         * arguments[2], which casts it to that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. For example, a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError whose cause is the exception itself, while a
         * cause that already is a LinkageError is returned unchanged.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return error;
        }

        /**
         * Uses the same unchecked-rethrow approach as rethrow, so the Throwable declared by
         * invokeExact reaches callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            // Three cells, indexed 0 to 2 by the linking methods above.
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
