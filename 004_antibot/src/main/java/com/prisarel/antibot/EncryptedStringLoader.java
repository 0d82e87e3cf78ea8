/*
 * Reads a one-line record from a resource on the parent class loader and parses it into a
 * CheckMode2, taking the resource name from a table of encrypted strings that are decrypted
 * lazily. The static initializer fills the encrypted table. readResourceRecord gets the name
 * through linkSite, which links a call site once with a bootstrap-shaped handle and then invokes
 * its target with an index and a long. Method a turns a long into an eight-byte DESKeySpec key,
 * decrypts the Base64 entry and caches the text per index. CallSiteLinkage keeps the linked site
 * and handle, or the error raised while linking them, in two atomic cells so each is resolved only
 * once.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringLoader {

    /**
     * Index into encryptedStrings/decryptedStrings; with both tables one entry long, only 0 is in
     * range.
     */
    private static int resourceKey = 0;
    /**
     * XORed with keyPartTwo in readResourceRecord to form the long passed to a.
     */
    private static long keyPartOne = Long.reverse(1240709988630240898L);
    private static long keyPartTwo = Long.reverse(5764607523034234880L);

    /**
     * These five fields are never reassigned, so every singletonList(x).get(...) below returns x
     * and acts as a plain null check.
     */
    private static int zeroSlotA = 0;
    private static int zeroSlotB = 0;
    private static int zeroIndexA = 0;
    private static int zeroIndexB = 0;
    private static int zeroIndexC = 0;
    private static long desKeyBits = 0;
    /**
     * Sizes decryptedStrings; a null slot there means that index has not been decrypted yet.
     */
    private static int decryptedCount = 1;
    private static int encryptedCount = 1;
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];

    static {
        initStrings();
    }

    private static void initStrings() {
        try {
            desKeyBits = 4717988712062381192L;
            long key = desKeyBits ^ 0x60306fbc0e4feb8cL;
            // Any checked exception from the cipher or key setup reaches the catch below and is
            // rethrown unchanged.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                // Shifting left by index*8 and then right by 56 keeps byte number index of key,
                // counted from the most significant end. For key 0x0102030405060708 this fills
                // keyBytes with 01 through 08.
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = BootstrapTextsD.decode("", (byte) 49, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = AccountTexts.decodeText("", (byte) 49, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStrings03.decode("", (byte) 49, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = AccountTexts.decodeValue("", (byte) 49, 67);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked Throwable escape a static initializer that cannot declare it.
            // Writing `throw` here tells the compiler the block ends.
            throw rethrow(throwable);
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Adapting the handle with asType makes the call site's target type equal the
            // requested type, which CallSiteLinkage.site checks.
            return new MutableCallSite(lookup.findStatic(EncryptedStringLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaTexts.decode("", (byte) 124, 70), EncryptedStringLoader.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The error message carries the requested name and type so a failed link can be
            // traced.
            throw new RuntimeException(GuiTexts.decodeValue("", (byte) 124, 67) + name + BootstrapTextsA.decodeText("", (byte) 124, 69) + type.toString(), exception);
        }
    }

    @Nullable
    public static CheckMode2 readResourceRecord() {
        try {
            ClassLoader delegate = EncryptedStringLoader.class.getClassLoader();
            // linkSite returns the decrypted string at resourceKey, which is used as the resource
            // path.
            InputStream resourceAsStream = delegate.getParent().getResourceAsStream(linkSite(resourceKey, keyPartOne ^ keyPartTwo));
            l1: {
                CheckMode2 record;
                try {
                    // A missing resource leaves the labelled block. The stream close below then
                    // does nothing, and the method returns null.
                    if (resourceAsStream == null) break l1;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8));
                    try {
                        // Only the first line is read. An empty resource gives readLine a null,
                        // which is passed to parse as is.
                        record = CheckMode2.parse(bufferedReader.readLine());
                    } catch (Throwable throwable) {
                        // The reader is closed on both the failing and the normal path before the
                        // stream is closed, much like nested try-with-resources.
                        if (Collections.singletonList(bufferedReader).get(zeroIndexA) != null) {
                            bufferedReader.close();
                        }
                        throw throwable;
                    }
                    if (Collections.singletonList(bufferedReader).get(zeroSlotA) != null) {
                        bufferedReader.close();
                    }
                } catch (Throwable throwable) {
                    if (Collections.singletonList(resourceAsStream).get(zeroIndexC) != null) {
                        resourceAsStream.close();
                    }
                    throw throwable;
                }
                if (Collections.singletonList(resourceAsStream).get(zeroSlotB) != null) {
                    resourceAsStream.close();
                }
                return record;
            }
            if (Collections.singletonList(resourceAsStream).get(zeroIndexB) != null) {
                resourceAsStream.close();
            }
            return null;
        } catch (IOException iOException) {
            // Only IOException is wrapped here; other throwables from parse or close propagate
            // unchanged.
            throw new RuntimeException(iOException);
        }
    }

    // Looked up by name from bootstrapCallSite, so the name has to stay "a".
    private static String a(int index, long keyBits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // keyBits is keyPartOne ^ keyPartTwo when called from readResourceRecord; two further
        // constants are XORed in before the bytes are taken.
        long key = keyBits ^ 0xaL ^ 0x60306fbc0e4feb8cL;
        // An index of 1 or more throws ArrayIndexOutOfBoundsException, because both tables hold
        // one entry.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorTextsA.decode("", (byte) 23, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The plain text is cached, so later calls with the same index skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The unchecked cast to T erases at runtime, so the throwable is thrown as is. The
     * RuntimeException return type only lets callers write `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkSite(int index, long key) {
        // Cell 0 holds the linked call site, or the error from linking it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap gets this class's lookup, an empty name and the (int, long)String
                // type, mirroring the arguments the JVM passes when linking an invokedynamic.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // The error is stored, so every later call rethrows the same error instead of
                // trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. The String cast and the
            // primitive arguments give exactly that, matching siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        // Cell 1 holds the method handle used as the bootstrap in linkSite.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup asks for a static method with bootstrapCallSite's shape: Lookup,
                // String and MethodType in, Object out.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringLoader.class, "", handleType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError before they are
                // stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType handleType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        Class[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static final class CallSiteLinkage {

        /**
         * Index 0 caches the call site and index 1 the bootstrap handle; each slot is set at most
         * once.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins the compareAndSet. A thread that loses a race gets back
            // the winner's entry, not its own.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached error is thrown again on every get, so one failed link keeps failing
                // the same way.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target with any other type is
                // rejected as the JVM would reject it.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError, as in invokedynamic linkage.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup, or
                // BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through an identity handle of the class in
                // arguments[2] casts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below replace it with
            // the specific error for access, method and field failures.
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
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow, so a checked throwable from
         * invokeExact leaves linkSite unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
