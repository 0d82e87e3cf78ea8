/*
 * Carries a custom-payload packet made of a name and raw bytes, written as a string followed by
 * the payload. On protocols at or past NAME_REMAP_VERSION, a name equal to one stored string is
 * replaced by a second stored string. Those strings are held encrypted: the static block fills
 * encodedStrings, and decodeKeyed and decodeSeeded each link a MutableCallSite, through the
 * bootstrap handle, to method a. Method a derives a DES key from a long, decrypts a Base64 entry
 * and caches it in decodedStrings. CallSiteLinkage keeps each resolved site or handle, or its
 * linkage error, in a shared atomic array.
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

public class EncodedPacket implements Packet {
    private final byte[] payload;
    private static long seed;
    private static long keySeedLongA = Long.reverse(3100445927318145899L);
    /**
     * Each x >>> n | x << -n form rotates x right by n mod 32; rotating all-ones stays all-ones,
     * so offset & maskBits equals offset.
     */
    private static int maskBits = (-1 >>> (0 + 155) | -1 << ~(0 + 155) + 1) & ~0;
    private static String[] decodedStrings;
    private static int encodedCount;
    private static String[] encodedStrings;
    private static long key;
    /**
     * Rotating zero gives zero, so encode passes index 0 to decodeKeyed.
     */
    private static int offset = (0 >>> (0 + 7) | 0 << -7) & ~0;
    private final String name;
    private static int decodedCount;
    private static int shiftBits;

    static {
        // 256 rotated right by 72 (8 mod 32) gives 1, the index encode passes to decodeSeeded.
        shiftBits = (256 >>> 0 + 72 | 256 << ~(0 + 72) + 1) & ~0;
        // seed and keySeedLongA come from the same reversed constant, so both lookups in encode
        // pass equal longs.
        seed = Long.reverse(3100445927318145899L);
        // Reversing bit 30 gives bit 1, so decodedCount is 2.
        decodedCount = Integer.reverse(1073741824);
        // Shifts group after the additions: 4 >>> 225 is 4 >>> 1, which is 2, and 4 << -225 is 4
        // << 31, which is 0, so two encoded slots exist.
        encodedCount = 0 + 4 >>> 0 + 225 | 0 + 4 << -225;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must follow both array allocations, since it writes into encodedStrings.
        EncodedPacket.initStrings();
    }

    /**
     * Keeps the caller's array reference, so later changes to it show up in encode.
     */
    public EncodedPacket(String value, byte[] payload) {
        this.name = value;
        this.payload = payload;
    }

    // Links call sites to the static string lookup method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // asType adapts the found handle to the requested type, which site() then checks
            // against the call site's target.
            return new MutableCallSite(lookup.findStatic(EncodedPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.decode("", (byte)41, 70), EncodedPacket.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // The message includes the requested name and type to identify the failing link.
            throw new RuntimeException(EncodedTextI.decode("", (byte)41, 65) + string + DetailText.decode("", (byte)41, 66) + methodType.toString(), exception);
        }
    }

    private static void initStrings() {
        try {
            key = -2966929893826273114L;
            // The key is the eight bytes of this long in big-endian order, built the same way as
            // in a.
            long l = key ^ 0x6EC160B7041B40BEL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n at 1 the loop runs once with i at 0, filling both slots of encodedStrings.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        EncodedPacket.encodedStrings[0] = EncodedTextP.decode("", (byte)35, 66);
                        EncodedPacket.encodedStrings[1] = ReasonMessages.decode("", (byte)35, 68);
                        break;
                    }
                    case 1: {
                        EncodedPacket.encodedStrings[0] = HintText.decode("", (byte)35, 69);
                        EncodedPacket.encodedStrings[1] = EncodedTextD.decode("", (byte)35, 69);
                        break;
                    }
                    case 2: {
                        EncodedPacket.encodedStrings[0] = CaptionText.decode("", (byte)35, 70);
                        break;
                    }
                    case 4: {
                        EncodedPacket.encodedStrings[0] = CipherStrings.decode("", (byte)35, 66);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Passes any failure on unchanged, including checked exceptions, without wrapping it.
            throw EncodedPacket.rethrow$(throwable);
        }
    }

    @Override
    public void encode(ByteBuf byteBuf, ProtocolVersion protocol2) {
        // The stored name is written only when the protocol is new enough and the name equals
        // decoded entry 0; in every other case the packet's own name is written.
        IntCodec.writeString(byteBuf, !protocol2.isAtLeast(ProtocolVersion.NAME_REMAP_VERSION) || !EncodedPacket.decodeKeyed(offset & maskBits, keySeedLongA).equals(this.name) ? this.name : EncodedPacket.decodeSeeded(shiftBits, seed));
        // The payload follows the name with no length prefix.
        byteBuf.writeBytes(this.payload);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.CUSTOM_PAYLOAD;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's long with two constants to form the 64-bit DES key material.
        long l2 = l ^ 0x72L ^ 0x6EC160B7041B40BEL;
        // A null slot marks an entry not yet decrypted; later calls return the cached string
        // without touching the cipher.
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(DescriptorStrings.decode("", (byte)116, 68));
            }
            byte[] byArray = new byte[8];
            // Shifting left by 8*i drops the higher bytes, so >>> 56 yields byte i; for i = 1 that
            // is the second-highest byte.
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to ciphertext first, then decrypted and read as UTF-8.
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String decodeKeyed(int n0, long l0) {
        // Slot 0 caches the call site for this method alone.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The call site is built once and stored with compareAndSet, so concurrent callers
                // all end up with the first stored value.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decode4Type()), null);
            }
            catch (LinkageError error) {
                // A failed link is cached too, so each later call rethrows the same error instead
                // of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type that decode4Type gives; other
            // argument or result types throw WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n0, l0);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle shared by both string lookups.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The looked-up signature is bootstrapType, which matches bootstrap's parameters
                // and result.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncodedPacket.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so they can be cached and
                // rethrown like the others.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decode4Type() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decodeSeeded(int n1, long l1) {
        // Same scheme as decodeKeyed, but with its own call site in slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decode4Type()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n1, l1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily resolved call site or handle, or the linkage error it failed with.
    private static final class CallSiteLinkage {
        /**
         * Slots: 0 and 2 hold the two call sites, 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // Only the first writer for a slot wins; rereading returns that winner even when this
            // call's value was dropped.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return CallSiteLinkage.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every access.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Arguments are lookup, name and requested type, matching bootstrap's parameters.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType; a target of any other type is
                // rejected.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors, including LinkageErrors, pass through unchanged; any other throwable
                // becomes a BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle object, Object ... objectArray) {
            try {
                // The handle must take at least two parameters and start with a Lookup, like a
                // bootstrap method.
                if (object.type().parameterCount() < 2 || object.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Running the result through identity of the Class in objectArray[2] casts it to
                // that type, failing if it does not fit.
                return MethodHandles.identity((Class)objectArray[2]).invoke(object.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException object) {
            // A LinkageError already present as the cause is returned as is.
            if (object.getCause() instanceof LinkageError) {
                return (LinkageError)object.getCause();
            }
            // Maps each reflective exception to the matching error, defaulting to
            // IncompatibleClassChangeError; a NoSuchMethodException becomes a NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(object.getMessage());
            if (object instanceof IllegalAccessException) {
                error = new IllegalAccessError(object.getMessage());
            }
            if (object instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(object.getMessage());
            }
            if (object instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(object.getMessage());
            }
            // The cause is the original's cause when present, otherwise the exception itself.
            error.initCause(object.getCause() == null ? object : object.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
