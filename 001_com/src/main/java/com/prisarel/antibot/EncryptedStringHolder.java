/*
 * Holds a text value and, in toString, wraps it between two strings taken from a static table of
 * Base64 entries that are DES-decrypted on first use and cached per index. Static setup sizes the
 * encrypted and decrypted tables, then fills the encrypted one. Each lookup goes through a
 * MutableCallSite built once by bootstrap and kept in a CallSiteCell slot; the site's target is
 * the static method a, which derives the key from its long argument and decrypts the entry for its
 * int argument.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringHolder implements TextSource {

    private final String text;

    EncryptedStringHolder(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    private static String[] encryptedStrings;
    private static long cipherKey;
    private static String[] decryptedCache;

    /**
     * Both operands are zero shifts of zero, so this evaluates to 0, the index toString passes for
     * the prefix string.
     */
    private static int zeroOffset = (0 >>> 254 | 0 << -254) & ~0;

    private static long keyHigh = Long.reverse(5958644490279360559L);

    private static long keyLow = Long.reverse(-5908722711110090752L);

    private static int maskHigh;

    private static int maskLow;

    private static long keySeed;

    private static int cacheCapacity;

    private static int cacheSize;

    /**
     * Must run after the static block allocates encryptedStrings, since it writes into that array.
     */
    private static void initStrings() {
        try {
            cipherKey = -857637074539737782L;
            // The key is taken from this mixed value, most significant byte first, in the loop
            // below.
            long hash = cipherKey ^ 0x30883b51d9e486bfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (hash >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 discards the i higher bytes and >>>56 keeps the next one,
                // so for i = 1 this yields the second most significant byte of hash.
                key[i] = (byte) (hash << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(key);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            byte b = -1;
            // b starts at -1 and the loop stops once it reaches 1, so the body runs only with b
            // equal to 0, and only case 0 fills both table entries.
            while (++b < (byte) 1) {
                switch (b) {
                    case 0: {
                        encryptedStrings[0] = EncodedTextI.decode("", (byte) 10, 70);
                        encryptedStrings[1] = EncodedTextH.decode("", (byte) 10, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageBundleFour.decode("", (byte) 10, 67);
                        encryptedStrings[1] = EncodedTextJ.decode("", (byte) 10, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = CaptionText.decode("", (byte) 10, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EncodedTextO.decode("", (byte) 10, 66);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked exception escape a static initializer path without being
            // wrapped.
            throw rethrow(throwable);
        }
    }

    // Looked up by name from bootstrap(), so the name must stay "a".
    private static String a(int id, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming hash is mixed with two constants before use, so callers pass a pre-mixed
        // value and the key never appears as a literal in the call.
        hash = hash ^ 0x75L ^ 0x30883b51d9e486bfL;
        // Each index is decrypted at most once; later calls return the cached string, so id must
        // be below decryptedCache.length or an ArrayIndexOutOfBoundsException follows.
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keySpec;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keySpec = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextM.decode("", (byte) 61, 67));
            }
            byte[] byteArray = new byte[8];
            byteArray[0] = (byte) (hash >>> 56);
            for (int i = 1; i < 8; ++i) {
                byteArray[i] = (byte) (hash << i * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byteArray);
            cipher.init(2, keySpec.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));
            // Decoding order is Base64 first, then DES with a zero IV, then UTF-8; a wrong key
            // usually surfaces as BadPaddingException from doFinal.
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    static {
        // The shift counts reduce modulo 32 to 14 and 18, giving 16384>>>14 = 1 and 16384<<18 = 0,
        // so maskHigh is 1.
        maskHigh = (16384 >>> 238 | 16384 << -238) & ~0;
        maskLow = Integer.reverse(-1);
        keySeed = Long.reverse(-238308596982441937L);
        // Reversing the single bit 2^30 gives 2, and cacheSize below is 2 | 0 = 2 because 8<<30
        // overflows to zero, so both tables hold two entries.
        cacheCapacity = Integer.reverse(1073741824);
        cacheSize = 8 >>> 2 | 8 << -2;
        // The arrays must exist before initStrings runs, or its writes would throw
        // NullPointerException.
        decryptedCache = new String[cacheCapacity];
        encryptedStrings = new String[cacheSize];
        EncryptedStringHolder.initStrings();
    }

    @Override
    public String toString() {
        // With zeroOffset = 0 and maskHigh & maskLow = 1 & -1 = 1, the prefix is table entry 0 and
        // the suffix entry 1.
        return EncryptedStringHolder.decryptFirst(zeroOffset, keyHigh ^ keyLow) + this.text + EncryptedStringHolder.decryptSecond(maskHigh & maskLow, keySeed);
    }

    // Links a call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            Class<EncryptedStringHolder> clazz = EncryptedStringHolder.class;
            MethodHandle methodHandle = lookup.findStatic(clazz, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(HintText.decode("", (byte) 88, 66), clazz.getClassLoader()));
            // asType adapts the found handle to the type the caller asked for, so site() can then
            // compare the target type with that request.
            methodHandle = methodHandle.asType(methodType);
            return new MutableCallSite(methodHandle);
        } catch (Exception exception) {
            throw new RuntimeException(EncodedTextL.decode("", (byte) 88, 67) + string + ButtonText.decode("", (byte) 88, 65) + methodType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Slot 0 holds this method's call site; a LinkageError from linking is stored instead, so
     * every later call rethrows the same error rather than retrying.
     */
    private static String decryptFirst(int id, long hash) {
        CallSiteCell localObject = CallSiteCell.cells.get(0);
        if (localObject == null) {
            try {
                localObject = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                localObject = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            MethodHandle localMethodHandle = ((CallSite)localObject.get()).getTarget();
            // invokeExact needs the target type to be exactly (int, long)String, which decryptType
            // supplies and site() checks.
            return (String)localMethodHandle.invokeExact(id, hash);
        } catch (Throwable localThrowable) {
            throw CallSiteCell.pass(localThrowable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by both call sites; reflective lookup failures
        // are turned into the matching LinkageError before being stored.
        CallSiteCell localObject = CallSiteCell.cells.get(1);
        if (localObject == null) {
            try {
                localObject = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(EncryptedStringHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException localReflectiveOperationException) {
                localObject = CallSiteCell.keep(1, null, CallSiteCell.failure(localReflectiveOperationException));
            } catch (LinkageError localLinkageError) {
                localObject = CallSiteCell.keep(1, null, localLinkageError);
            }
        }
        return (MethodHandle)localObject.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Same linking as decryptFirst but with its own call site in slot 2, so the two lookups link
     * independently.
     */
    private static String decryptSecond(int id, long hash) {
        CallSiteCell localObject = CallSiteCell.cells.get(2);
        if (localObject == null) {
            try {
                localObject = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError localLinkageError) {
                localObject = CallSiteCell.keep(2, null, localLinkageError);
            }
        }
        try {
            MethodHandle localMethodHandle = ((CallSite)localObject.get()).getTarget();
            return (String)localMethodHandle.invokeExact(id, hash);
        } catch (Throwable localThrowable) {
            throw CallSiteCell.pass(localThrowable);
        }
    }

    private static final class CallSiteCell {

        /**
         * Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps whichever cell reached the slot first, so racing threads all end
            // up using one result; reading back the slot returns that winner, not necessarily the
            // cell built here.
            cells.compareAndSet(id, null, new CallSiteCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                // A stored linkage failure is thrown on every access, making a failed link
                // permanent for that slot.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Arguments are the lookup, the name and the expected MethodType; the result must
                // be a CallSite whose target type equals that MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; the result
                // is then converted through an identity handle for the class in arguments[2],
                // which casts or unboxes it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object made = bootstrap.invokeWithArguments(arguments);
                made = MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception kind picks the
            // error type, defaulting to IncompatibleClassChangeError, with the original cause, or
            // the exception itself, attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws any throwable unchecked; callers write "throw pass(...)" only so the compiler
            // sees the method end.
            throw (T) thrown;
        }
    }
}
