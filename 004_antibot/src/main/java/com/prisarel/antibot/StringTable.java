/*
 * A singleton log sink whose log method prints formatted messages to standard output and whose
 * getName returns text cached in DEC_MESSAGES after DES decryption of a Base64 entry from
 * ENC_MESSAGES. getName reaches the decryption through a call site linked on first use: invokeSite
 * fetches the bootstrap handle, runs it to build a MutableCallSite, and invokes that site's target
 * with an int id and a long key. LinkageCell slots keep both successful linking results and
 * linking errors, so later calls reuse the first stored outcome. The static initializer fills
 * ENC_MESSAGES before any of this can run.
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

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StringTable implements LogSink {

    /**
     * Shared instance; the private constructor prevents any other from being made.
     */
    public static final StringTable instance = new StringTable();
    /**
     * One-element arrays indexed by the id passed to a; a null in DEC_MESSAGES marks a message not
     * yet decrypted.
     */
    private static final String[] ENC_MESSAGES = new String[1];
    private static final String[] DEC_MESSAGES = new String[1];
    private static final long STATIC_KEY = 7954252931563266277L;

    // Reads an encrypted message in ENC_MESSAGES, and if it was already returned earlier, returns previous decryption.
    // If not, decrypts it and saves it in DEC_MESSAGES, so the next reads of the same message returns only that.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // The caller's key is combined with two fixed constants to give the 64-bit value whose
        // bytes become the DES key.
        long xorKey = key ^ 0x18L ^ 0xf89bf35d829db35bL;
        if (DEC_MESSAGES[id] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception, so
                // callers see no checked exception.
                throw new RuntimeException(CipherStringDecryptor.decode("", (byte) 114, 65));
            }
            // Splits the long into 8 bytes, most significant first: shifting left by i*8 and then
            // unsigned right by 56 isolates byte i, so 0x0102030405060708 gives 01, 02, ..., 08.
            byte[] decryptKey = new byte[8];
            decryptKey[0] = (byte)(xorKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                decryptKey[i] = (byte)(xorKey << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and keeps the UTF-8 text, so later
            // calls with the same id skip the cipher work.
            DEC_MESSAGES[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ENC_MESSAGES[id])), StandardCharsets.UTF_8);
        }
        return DEC_MESSAGES[id];
    }

    @Override
    public void log(String message) {
        System.out.println(TextFormatter.format(message, true));
    }

    @Override
    public boolean isEnabled(String name) {
        // Reports every name as enabled.
        return true;
    }

    @Override
    public <T> T isEnabled2() {
        // Not supported by this sink; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName() {
        // 0 & 0 is 0, the only valid index into the one-element arrays; the int and long match the
        // (int id, long key) parameters of a, which the call site's target receives.
        return invokeSite(0 & 0, Long.reverse(-4682601307268921738L));
    }

    @Override
    public void print(String message) {
        // Not supported by this sink; every call throws.
        throw new UnsupportedOperationException();
    }

    static {
        // Prepares the DES decryption key and loads the encoded messages into ENC_MESSAGES
        try {
            // Derives the key bytes in the same way as a, but starting from STATIC_KEY.
            long xorKey = STATIC_KEY ^ 0xf89bf35d829db35bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decryptKey = new byte[8];
            decryptKey[0] = (byte)(xorKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                decryptKey[i] = (byte)(xorKey << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));
            int msgId = 0;

            switch (msgId) {
                case 0x0: ENC_MESSAGES[0] = AccountTexts.decode("", (byte) 28, 69); break;
                case 0x1: ENC_MESSAGES[0] = MessageStringDC.decode("", (byte) 28, 70); break;
                case 0x2: ENC_MESSAGES[0] = EncodedStrings03.decode("", (byte) 28, 65); break;
                case 0x4: ENC_MESSAGES[0] = BootstrapTextsD.decode("", (byte) 28, 67); break;
                default: break;
            }
        } catch (Throwable thrown) {
            // Any failure leaves the initializer without being wrapped here, so the class fails to
            // initialize.
            throw rethrow(thrown);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so a checked throwable leaves
        // without being wrapped or declared; the RuntimeException return type lets callers write
        // throw rethrow(...).
        throw (T) thrown;
    }

    private static String invokeSite(int k1, long k2) {
        // Slot 0 holds the linked call site, or the error from linking it.
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // site runs the bootstrap handle with this class's lookup, a name and siteType,
                // then checks the result; keep stores only the first cell written, so threads that
                // race here still agree on one site.
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // The linking error is stored as well, so every later call throws that same error
                // instead of trying to link again.
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which site has already
            // checked and the cast to String supplies.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable thrown) {
            // Anything the target throws passes through unwrapped.
            throw LinkageCell.pass(thrown);
        }
    }

    // Holds a linked call site or bootstrap handle, or the error from linking it
    @SuppressWarnings({"rawtypes", "unused"})
    private static final class LinkageCell {

        final Object value;
        final LinkageError error;
        // Slot 0 holds the call site and slot 1 the bootstrap method handle.
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(2);

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled; if another thread got there first, its cell is kept
            // and returned in place of the new one.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every read.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                Object value = method.invokeWithArguments(args);
                // Rejects a bootstrap result that is not a CallSite or whose target type differs
                // from the type requested in args[2]. Any non-Error failure becomes a
                // BootstrapMethodError, matching what the JVM does for invokedynamic.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                // Requires a handle that takes at least two parameters with a Lookup first. The
                // result passes through an identity handle of the class in args[2], which casts it
                // to that class.
                if (((MethodHandle) method).type().parameterCount() < 2 || ((MethodHandle) method).type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(((MethodHandle) method).invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to the matching Error, and any
            // other exception maps to IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            // The new error takes the original cause when there is one, and otherwise the
            // exception itself.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, or the failure to find it, in the same way as slot 0.
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringTable.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted so that the cell always stores a
                // LinkageError.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, the shape bootstrap is declared with.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // (int, long) returning String; site compares the bootstrapped target against this type.
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Bootstrap of the call site in getName; binds it to the static method a of this class
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle current = caller.findStatic(StringTable.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings01.decode("", (byte) 108, 67), StringTable.class.getClassLoader()));
            // asType adapts the found handle to the requested type and throws
            // WrongMethodTypeException if the two are incompatible; a MutableCallSite allows its
            // target to be replaced later.
            return new MutableCallSite(current.asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped, with the site name and type in the message and the
            // original exception kept as the cause.
            throw new RuntimeException(EncodedStrings09.decode("", (byte) 108, 67) + name + PathStringC.decode("", (byte) 108, 67) + type.toString(), e);
        }
    }
}
