/*
 * Holds a byte payload with a status code and an optional error, and builds its toString from four
 * text fragments that are decrypted on first use. The static initializer fills encodedStrings
 * once. Each fragment is then reached through its own siteString method, which links a call site
 * whose target is the static method a. That method turns a long into an 8-byte key, decrypts the
 * Base64 text and caches the result in decodedCache. CallLinkage.cells keeps the first link or
 * link failure stored for each slot, and later calls reuse it.
 */
package com.prisarel.antibot;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EncryptedStrings {

    /**
     * Seed assigned in initEncodedStrings. XORed with a constant, it gives that method's
     * decryption key.
     */
    private static long cipherKeySeed;

    /**
     * Indexed by fragment id. A null entry means that fragment has not been decrypted yet.
     */
    private static String[] decodedCache;
    private static String[] encodedStrings;

    static {
        // Four slots, matching the four fragments that toString requests.
        decodedCache = new String[4];
        encodedStrings = new String[4];
        // Must run after both arrays exist, because it writes into encodedStrings.
        initEncodedStrings();
    }

    private final byte[] data;
    private final int status;
    private final Throwable error;

    public EncryptedStrings(byte[] data, int status) {
        // The two-argument form leaves error null.
        this(data, status, null);
    }

    // Resolved by the name "a" in bootstrap()
    private static String a(int id, long callSiteKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's callSiteKey with two constants. Every caller in toString
        // passes its key through the siteString methods.
        long key = callSiteKey ^ 0x79L ^ 0xA659E620899677EBL;
        if (decodedCache[id] == null) {
            Cipher aes0;
            SecretKeyFactory aes;
            try {
                aes0 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                aes = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Failing to obtain the cipher or the key factory becomes a RuntimeException. The
                // checked errors from init and doFinal propagate through the throws clause
                // instead.
                throw new RuntimeException(DebugMessages.decode("", (byte) 0x68, 0x41));
            }
            byte[] encodedKey = new byte[8];
            // Splits the key big-endian: byte 0 takes the top 8 bits, and byte i shifts left by 8i
            // and keeps the top 8 bits. For example, 0x0102030405060708L gives bytes 01 through
            // 08.
            encodedKey[0] = (byte) (int) (key >>> 56L);
            for (int i = 1; i < 8; i++) {
                encodedKey[i] = (byte) (int) (key << i * 8L >>> 56L);
            }
            aes0.init(Cipher.DECRYPT_MODE, aes.generateSecret(new DESKeySpec(encodedKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8. Later
            // calls with the same id skip all of this and return the cached string.
            decodedCache[id] = new String(aes0.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedCache[id];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(EncryptedStrings.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher20.unscramble("", (byte) 0x0B, 0x45), EncryptedStrings.class.getClassLoader()));
            // asType adapts the found handle to the type the caller requested. A MutableCallSite
            // allows the target to be swapped later.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception ex) {
            // The failure message carries the requested name and type, with the original exception
            // kept as the cause.
            throw new RuntimeException(Cipher17.unmask("", (byte) 0x0B, 0x43) + name + Cipher17.decode("", (byte) 0x0B, 0x41) + type.toString(), ex);
        }
    }

    private static void initEncodedStrings() {
        cipherKeySeed = 4866485029520677723L;
        // Uses only the seed and the shared constant, while method a also mixes in its callSiteKey
        // and a second constant.
        long key = cipherKeySeed ^ 0xA659E620899677EBL;
        try {
            Cipher aes0 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory aes = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] encodedKey = new byte[8];
            encodedKey[0] = (byte) (int) (key >>> 56L);
            for (int i = 1; i < 8; i++) {
                encodedKey[i] = (byte) (int) (key << i * 8L >>> 56L);
            }
            aes0.init(Cipher.DECRYPT_MODE, aes.generateSecret(new DESKeySpec(encodedKey)), new IvParameterSpec(new byte[8]));
            final int callCount = 1;
            for (int callId = 0; callId < callCount; callId++) {
                switch (callId) {
                    case 0:
                        encodedStrings[0] = MessageKeys.unmask("", (byte) 0x10, 0x43);
                        encodedStrings[1] = Cipher2.unscramble("", (byte) 0x10, 0x45);
                        encodedStrings[2] = StringDecoderK.decrypt("", (byte) 0x10, 0x42);
                        encodedStrings[3] = Cipher17.decode("", (byte) 0x10, 0x41);
                        break;
                    case 1:
                        encodedStrings[0] = ByteStringDecoder.reveal("", (byte) 0x10, 0x46);
                        encodedStrings[1] = Cipher20.reveal("", (byte) 0x10, 0x46);
                        encodedStrings[2] = Cipher1.unscramble("", (byte) 0x10, 0x45);
                        encodedStrings[3] = StringDecoderB2.restore("", (byte) 0x10, 0x44);
                        break;
                    case 2:
                        // unreachable
                        encodedStrings[0] = DebugMessages.decode("", (byte) 0x10, 0x41);
                        break;
                    case 4:
                        // unreachable
                        encodedStrings[0] = Cipher20.reveal("", (byte) 0x10, 0x46);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // rethrow throws the original Throwable without wrapping, so a failure here surfaces
            // from class initialization.
            throw rethrow(ex);
        }
    }

    public String asString() {
        // Null data yields null rather than an empty string.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public boolean isActive() {
        // Picks one of two constant bit expressions depending on whether status is nonzero.
        return status != 0 ? (1 << 0 & 4 >>> 2) != 0 : (1 << 1 & 2 >>> 1) != 0;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so any Throwable, checked or not, is thrown without being
        // declared.
        throw (T) throwable;
    }

    /**
     * Caches, for each slot, either a linked value or the LinkageError that linking produced.
     */
    private static final class CallLinkage {

        /**
         * Five cells: slots 0, 2, 3 and 4 belong to the four string sites, and slot 1 holds the
         * bootstrap handle.
         */
        private static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(5);

        private final Object value;
        private final LinkageError error;

        private CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored. A thread that loses the race gets
            // the winner's entry from cells.get.
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        private Object get() {
            if (error != null) {
                // A stored error is thrown again on every call, so a failed link never retries.
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle handle, Object... args) {
            try {
                // args are the lookup, the name and the requested MethodType, passed on to the
                // bootstrap handle.
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) callSite;
                // args[2] is the requested MethodType, and a site whose target type differs is
                // rejected.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle handle, Object... args) {
            try {
                // Requires at least two parameters, with a Lookup first.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity, typed with the class in args[2], casts the bootstrap result to that
                // class when invoked.
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type chooses the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                out = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            out.initCause(ex.getCause() == null ? ex : ex.getCause());
            return out;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    @SuppressWarnings("all")
    private static String siteString0(int arg0, long arg1) {
        // Slot 0 is linked lazily on first call. Later calls read the cached entry.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                // Builds the call site by invoking the handle from bootstrapHandle with this
                // class's lookup and the (int, long) to String type.
                Object created = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallLinkage.keep(0, created, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which is what stringSiteType
            // describes.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            // Rethrows anything from the target, such as checked decryption exceptions, without
            // wrapping it.
            throw CallLinkage.pass(throwable);
        }
    }

    @SuppressWarnings("all")
    private static MethodHandle bootstrapHandle() {
        // The handle is cached in slot 1. Reflective lookup failures are converted into
        // LinkageErrors by failure.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                Object created = MethodHandles.lookup().findStatic(EncryptedStrings.class, "", bootstrapType());
                linked = CallLinkage.keep(1, created, null);
            } catch (ReflectiveOperationException roe) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(roe));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    @SuppressWarnings("all")
    private static MethodType bootstrapType() {
        // Descriptor for (Lookup, String, MethodType) returning Object, the same signature as
        // bootstrap.
        return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/Object;", null);
    }

    @SuppressWarnings("all")
    private static MethodType stringSiteType() {
        // Descriptor for (int, long) returning String, the same signature as method a.
        return MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", null);
    }

    @SuppressWarnings("all")
    private static String siteString1(int arg0, long arg1) {
        // Same pattern as siteString0, but for slot 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object created = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallLinkage.keep(2, created, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    @SuppressWarnings("all")
    private static String siteString2(int arg0, long arg1) {
        // Same pattern as siteString0, but for slot 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object created = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallLinkage.keep(3, created, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    @SuppressWarnings("all")
    private static String siteString3(int arg0, long arg1) {
        // Same pattern as siteString0, but for slot 4.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                MethodType type = stringSiteType();
                Object created = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type);
                linked = CallLinkage.keep(4, created, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }
    @Override
    public String toString() {
        // Interleaves the four fragments with the data array (through Arrays.toString), the status
        // and the error. The first three fragments share one key expression, and the fourth uses a
        // different one.
        return siteString0(0, Long.reverse(-2677272865008741950L) ^ Long.reverse(-7061644215716937728L)) + Arrays.toString(data) + siteString1(1, Long.reverse(-2677272865008741950L) ^ Long.reverse(-7061644215716937728L)) + status + siteString2(2, Long.reverse(-2677272865008741950L) ^ Long.reverse(-7061644215716937728L)) + error + siteString3(3, Long.reverse(4960832103011619266L));
    }
}
