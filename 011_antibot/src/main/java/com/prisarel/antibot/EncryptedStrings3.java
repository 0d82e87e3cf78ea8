/*
 * Keeps a two-entry table of Base64 ciphertexts that are decrypted on demand, and a handler that
 * returns its fallback only for one exact PacketContext instance. The static initializer sizes
 * both arrays and fills stringTable before any other member runs. When select rejects a context,
 * decryptCallSite and decryptCallSiteAlt build its message. Each links a MutableCallSite once
 * through bootstrap, whose target is the static method a, and a decrypts the requested entry with
 * a DES key taken from its long argument, caching the text in decryptedStrings. Linking results,
 * failures included, are stored in the shared CallSiteLinkage cells so later calls reuse them.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings3 extends StateHandlers {

    /**
     * Set only inside initStringTable, where it is XORed with the same constant that a uses to
     * derive its key.
     */
    private static long cipherKeyBits;
    /**
     * String id that select passes to decryptCallSiteAlt: rotating Integer.MIN_VALUE right by 255
     * mod 32 = 31 bits gives 1.
     */
    private static int keyIntSeed;
    /**
     * Length of decryptedStrings: 2^26 rotated right by 89 mod 32 = 25 bits gives 2.
     */
    private static int cacheSize;
    /**
     * Plaintext cache per string id; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Length of stringTable: Integer.reverse moves bit 30 to bit 1, giving 2.
     */
    private static int tableSize;
    /**
     * Base64 ciphertext per string id, indexed the same way as decryptedStrings.
     */
    private static String[] stringTable;
    /**
     * The only PacketContext instance that select accepts, compared by reference.
     */
    private final PacketContext guard;
    /**
     * Key argument that select pairs with keyIntSeed for the second part of its message.
     */
    private static long keyLongSeed;
    /**
     * XORed with cipherSeedBits in select to form the key argument for string 0.
     */
    private static long keyMask;
    private static long cipherSeedBits;
    /**
     * String id for the first part of select's message; rotating 0 gives 0.
     */
    private static int xorSeed;

    static {
        xorSeed = 0 >>> 181 | 0 << ~181 + 1;
        keyMask = Long.reverse(-6477644843017203895L);
        cipherSeedBits = Long.reverse(-1585267068834414592L);
        keyIntSeed = Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << ~255 + 1;
        keyLongSeed = Long.reverse(5483915767278833481L);
        cacheSize = (67108864 >>> 89 | 67108864 << ~89 + 1) & ~0;
        tableSize = Integer.reverse(1073741824);
        decryptedStrings = new String[cacheSize];
        stringTable = new String[tableSize];
        // Must run after both arrays are created because it writes into stringTable.
        initStringTable();
    }

    private static void initStringTable() {
        try {
            cipherKeyBits = -7858346580253648795L;
            long key = cipherKeyBits ^ 0xAFE69C8AE49F9749L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: byte i holds bits
            // 63-8i down to 56-8i, so the key 0x0102030405060708 gives bytes 01 02 03 04 05 06 07
            // 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), ivParameterSpec);
            int loop = 1;
            int index = 0;
            while (index < loop) {
                switch (index) {
                    case 0:
                        stringTable[0] = StringDecoderA.decode("", (byte) 124, 65);
                        stringTable[1] = ChatStrings.decode("", (byte) 124, 68);
                        break;
                    case 1:
                        stringTable[0] = StringCipherB.decode("", (byte) 124, 67);
                        stringTable[1] = TextDecoder.decode("", (byte) 124, 70);
                        break;
                    case 2:
                        stringTable[0] = CipherStringDecoder.decode("", (byte) 124, 66);
                        break;
                    case 4:
                        stringTable[0] = StringDecoderB.decode("", (byte) 124, 70);
                        break;
                }
                ++index;
            }
        } catch (Throwable throwable) {
            // Rethrows any failure unchanged, checked or not, so class initialization fails with
            // the original throwable.
            throw sneakyThrow(throwable);
        }
    }

    // Bootstrap that links call sites to the static string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        Object result;
        try {
            Class<?> owner = EncryptedStrings3.class;
            String name = new String(new byte[]{97}, StandardCharsets.UTF_8);
            // The descriptor is resolved through this class's own loader, so the types it names
            // resolve against that loader.
            MethodType type = MethodType.fromMethodDescriptorString(StringDecoderE2.decode("", (byte) 87, 65), EncryptedStrings3.class.getClassLoader());
            MethodHandle target = lookup.findStatic(owner, name, type);
            // asType adapts the found handle to the type the call site asked for; the
            // MutableCallSite starts with that adapted target.
            CallSite callSite = new MutableCallSite(target.asType(invokedType));
            result = callSite;
        } catch (Exception exception) {
            // Any lookup or type failure surfaces as a RuntimeException that carries the requested
            // name and type, with the original as its cause.
            throw new RuntimeException(MessageTextX.decode("", (byte) 87, 69) + invokedName + MessageTextG.decode("", (byte) 87, 66) + invokedType.toString(), exception);
        }
        return result;
    }

    // Decrypts the table entry once and caches the result.
    private static String a(int stringId, long splitKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes two XOR masks from the caller's key; because XOR is its own inverse, the order
        // of the two masks does not matter.
        long key = splitKey ^ 0x57L ^ 0xAFE69C8AE49F9749L;
        // No lock here: two threads can both decrypt the same id, but both decrypt the same stored
        // input for that slot.
        if (decryptedStrings[stringId] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to get the cipher or key factory becomes an unchecked
                // RuntimeException, and the original cause is not attached.
                throw new RuntimeException(StringDecoderB3.decode("", (byte) 81, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), ivParameterSpec);
            // stringId must be 0 or 1 for these two-slot arrays, otherwise
            // ArrayIndexOutOfBoundsException; the stored text is Base64-decoded, decrypted and
            // read as UTF-8.
            decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    /**
     * Passes fallback to StateHandlers as its first argument with the other two null, and keeps
     * guard for the reference check in select.
     */
    public EncryptedStrings3(BufferHolder fallback, PacketContext guard) {
        super(fallback, null, null);
        this.guard = guard;
    }

    @Nullable
    @Override
    public BufferHolder select(PacketContext packetContext) {
        // Reference comparison: a distinct PacketContext is rejected even if it is equal to guard,
        // and the message wraps both contexts with decrypted strings 0 and 1.
        if (packetContext != guard)
            throw new IllegalStateException(decryptCallSite(xorSeed, keyMask ^ cipherSeedBits) + packetContext + decryptCallSiteAlt(keyIntSeed, keyLongSeed) + guard);
        // Reached only for the guard instance; the inherited handler may be null, as the
        // annotation allows.
        return super.fallbackHandler;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
        throw (T) cause;
    }

    private static String decryptCallSite(int n, long l) {
        String object;
        // Cell 0 holds this method's linked CallSite, or the LinkageError that linking it
        // produced.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            CallSiteLinkage callSiteLinkage2;
            try {
                // Runs bootstrap with an empty name and the (int, long) -> String type; site
                // checks the resulting target type before the cell is kept.
                callSiteLinkage2 = CallSiteLinkage.keep(0, CallSiteLinkage.site((MethodHandle) EncryptedStrings3.bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "", (MethodType) EncryptedStrings3.decryptType()), null);
            } catch (LinkageError linkageError) {
                // The error is stored as well, so each later call rethrows the same LinkageError
                // instead of linking again.
                callSiteLinkage2 = CallSiteLinkage.keep(0, null, linkageError);
            }
            // keep returns whichever cell won the compareAndSet, so concurrent first calls all use
            // one shared result.
            callSiteLinkage = callSiteLinkage2;
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which site checked against
            // decryptType.
            object = (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // Passes the target's throwable through unchanged, including the checked cipher
            // exceptions declared by a.
            throw CallSiteLinkage.pass(throwable);
        }
        return object;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that both call-site methods share.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            CallSiteLinkage callSiteLinkage2;
            try {
                callSiteLinkage2 = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings3.class, "", EncryptedStrings3.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached like the other link errors.
                callSiteLinkage2 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage2 = CallSiteLinkage.keep(1, null, linkageError);
            }
            callSiteLinkage = callSiteLinkage2;
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * Builds bootstrap's signature, (Lookup, String, MethodType) returning Object, which the
     * bootstrap handle lookup needs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        Class<?>[] classArray2 = classArray;
        MethodType methodType = MethodType.methodType(Object.class, classArray2);
        return methodType;
    }

    /**
     * Builds (int, long) -> String, matching a's parameters and the invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        Class<?>[] classArray2 = classArray;
        MethodType methodType = MethodType.methodType(String.class, classArray2);
        return methodType;
    }

    /**
     * Works like decryptCallSite but keeps its own CallSite in cell 2, so the two links are stored
     * separately.
     */
    private static String decryptCallSiteAlt(int n, long l) {
        String object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            CallSiteLinkage callSiteLinkage2;
            try {
                callSiteLinkage2 = CallSiteLinkage.keep(2, CallSiteLinkage.site((MethodHandle) EncryptedStrings3.bootstrapHandle(), (MethodHandles.Lookup) MethodHandles.lookup(), "", (MethodType) EncryptedStrings3.decryptType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage2 = CallSiteLinkage.keep(2, null, linkageError);
            }
            callSiteLinkage = callSiteLinkage2;
        }
        try {
            object = (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
        return object;
    }

    /**
     * Holds one linking outcome that is set once: either a value or the LinkageError to throw in
     * its place.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * First writer wins: compareAndSet installs a cell only while slot n is still null, and
         * the stored cell is returned either way.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Throws the recorded error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals objectArray[2], the requested type; Errors pass through and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments((Object[]) objectArray);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                CallSite callSite = (CallSite) object;
                if (!callSite.getTarget().type().equals(objectArray[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, invokes it, and
         * passes the result through an identity handle for the class in objectArray[2], which
         * converts the result to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments((Object[]) objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type selects
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other type becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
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
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked rethrow as sneakyThrow to pass call-site throwables through
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Three slots: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
