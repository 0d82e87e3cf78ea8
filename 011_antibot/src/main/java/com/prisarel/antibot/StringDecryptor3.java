/*
 * Supplies buffer holders for a packet context within a fixed index range, and builds its one
 * error message from encrypted text. lookup asks the StateHandlers repository for a holder and,
 * when none is found, gets its exception message through decryptMessage. decryptMessage links a
 * MutableCallSite once through bootstrap and LinkageCell, then calls its target, the static method
 * a. That method builds a DESKeySpec from its long argument, decrypts the Base64 entry of
 * encryptedStrings at the given index and keeps the text in decryptedCache. The static initializer
 * must size both arrays before initStrings fills encryptedStrings.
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

public class StringDecryptor3 implements StringProvider {
    private static long seed;
    private final StateHandlers repository;
    private final Settings settings;
    private final int startIndex;
    private final int endIndex;
    private static long keyPart;
    /**
     * XORed with keyPart to form the long that lookup passes to decryptMessage.
     */
    private static long keySalt = Long.reverse(-8847172265709635031L);
    private static int cacheSize;
    private static int encryptedCount;
    /**
     * Filled lazily by a, one entry per index of encryptedStrings, which holds the Base64
     * ciphertext for the same index.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    /**
     * Zero shifted either way stays zero, so messageKey is index 0.
     */
    private static int messageKey = 0 >>> 174 | 0 << ~174 + 1;

    public StringDecryptor3(StateHandlers repository, Settings settings, int startIndex, int endIndex) {
        this.repository = repository;
        this.settings = settings;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public BufferHolder lookup(PacketContext packetContext) {
        BufferHolder bufferHolder = this.repository.select(packetContext);
        // A context with no matching holder is rejected, with message text produced by
        // decryptMessage for index messageKey.
        if (bufferHolder == null) {
            throw new IllegalArgumentException(decryptMessage(messageKey, keySalt ^ keyPart));
        }
        return bufferHolder;
    }

    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The argument is XORed with a fixed constant before it becomes key material; initStrings
        // applies the same constant to seed.
        l ^= 59L ^ 0x5ac680fd6d3bf33eL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception, so
                // the declared checked exceptions come only from key setup and decryption.
                throw new RuntimeException(StringDecoderC.decode("", (byte) 93, 65));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            // The long is split big-endian: byte k is (l << 8k) >>> 56, so byte 0 holds the top
            // eight bits and byte 7 the lowest.
            for (int n2 = 1; n2 < 8; ++n2) {
                byArray[n2] = (byte) (l << n2 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of byArray.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The Base64 entry is decoded, decrypted and read as UTF-8 before being stored.
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    private static void initStrings() {
        try {
            seed = -7755746272729817951L;
            long l = seed ^ 0x5ac680fd6d3bf33eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int n = 1; n < 8; ++n) {
                byArray[n] = (byte) (l << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n = 1;
            // n is 1, so the body runs once with n2 equal to 0 and fills encryptedStrings[0].
            for (int n2 = 0; n2 < n; ++n2) {
                switch (n2) {
                    case 0:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 57, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageTextX.decode("", (byte) 57, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageTextG.decode("", (byte) 57, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = LabelDecoder.decode("", (byte) 57, 65);
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws the Throwable unchanged without a checked declaration; leaving the
            // static initializer, a non-Error becomes an ExceptionInInitializerError.
            throw StringDecryptor3.rethrow(throwable);
        }
    }

    @Override
    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    static {
        keyPart = Long.reverse(-2594073385365405696L);
        // 134217728 is 2^27 and int shift counts use only five bits, so >>> 91 is >>> 27, giving
        // 1, and << -91 is << 5, which overflows to 0; cacheSize is 1.
        cacheSize = 134217728 >>> 91 | 134217728 << -91;
        // Integer.reverse moves the sign bit to bit 0, so encryptedCount is also 1.
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Called last, because it writes into encryptedStrings, which must already be allocated.
        StringDecryptor3.initStrings();
    }

    // Links a call site to the static string lookup method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // The handle is adapted with asType to the caller's requested type, so the type check
            // in LinkageCell.site against that same type passes.
            return new MutableCallSite(lookup.findStatic(StringDecryptor3.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextG.decode("", (byte) 97, 68), StringDecryptor3.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The message appends the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(MessageTextL.decode("", (byte) 97, 70) + string + LiteralDecoderFive.decode("", (byte) 97, 68) + methodType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets any Throwable, checked or not, leave a method that declares
        // none.
        throw (T) throwable;
    }

    private static String decryptMessage(int n, long l) {
        // Cell 0 holds the linked call site; the first cell stored is reused by every later call.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(StringDecryptor3.bootstrapHandle(), MethodHandles.lookup(), "", StringDecryptor3.decryptType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is cached too, so each later call rethrows the same error
                // through get.
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's static type, (int, long) returning String, to match
            // decryptType exactly, which the cast and argument types provide.
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to the bootstrap method, found with bootstrapType's signature.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecryptor3.class, "", StringDecryptor3.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // failure converts the reflective exception into the matching LinkageError.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it; cells has two slots, 0
     * for the call site and 1 for the bootstrap handle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs only while the slot is still null, so racing threads all
            // return the first cell stored.
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on each access instead of retrying resolution.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // objectArray is (Lookup, name, MethodType), the arguments a bootstrap method
                // receives.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The linked target must have exactly the requested type, the third argument.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The bootstrap handle must take at least two parameters with a Lookup first.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in objectArray[2] casts the bootstrap result
                // to that class.
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it, so a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // decryptMessage relies on this to rethrow whatever the call site target throws,
            // without wrapping.
            throw (T) throwable;
        }
    }
}
