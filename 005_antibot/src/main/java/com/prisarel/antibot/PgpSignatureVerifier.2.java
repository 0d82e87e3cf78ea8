/*
 * Decrypts Base64 text entries by index with DES in CBC mode, deriving the eight key bytes from a
 * long and caching each plaintext. It also holds eight lazily linked call sites, each typed (int,
 * long) to String, whose targets come from invoking a bootstrap handle for a static method named c
 * in this class. CallSiteCell keeps every link result, or the LinkageError raised while linking,
 * in one shared atomic array. Slot 1 holds the bootstrap handle and the other eight slots hold one
 * call site each. A call flows from a decryptSite method to its cell, then to bootstrapHandle and
 * site if the slot is empty, and finally to invokeExact on the site's target.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

public class PgpSignatureVerifier {
    /**
     * Base64 ciphertexts indexed by the same id that decrypt receives; decrypt reads
     * decodedStrings[id], so the entry must be set before the first call for that id.
     */
    private static String[] decodedStrings;
    private static int noOpenOptionCount = Integer.reverse(0);
    /**
     * Per-id plaintext cache. Once a slot is filled, decrypt returns it for any later key.
     */
    private static String[] decryptedCache;

    // Decrypts the Base64 DES entry at the given index with a key derived from the long, caching the result.
    private static String decrypt(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with a fixed constant, so the DES key bytes come from the
        // mixed value, not the raw argument.
        key ^= 0x2eL ^ 0xbe46698b831eafcdL;

        // Only an empty slot triggers decryption, so the first key used for an id decides the
        // cached text.
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is rethrown unchecked, so
                // callers see it only at run time.
                throw new RuntimeException(StringDecoder11.decode("\u0192\u019f\u019e\u0161\u01a1\u019d\u0198\u01a1\u01ac\u019b\u0168\u019b\u01a9\u01b0\u01a6\u01a0\u01ae\u01b4\u0170\u04f7\u0505\u0503\u04fa\u050f\u04fd\u050e\u0509\u0513\u04f3", (byte) 88, 65));
            }
            // Splits the mixed long into eight bytes, most significant first: a value of
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (byte i = 1; i < 8; i++) {
                // Shifting left by i*8 moves byte i to the top, and the unsigned shift by 56 then
                // brings it down alone.
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV comes from a new eight-byte array rather than from the input, so each Base64
            // entry must hold only the cipher blocks.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            // A padding or block-size failure throws before the store, leaving the slot empty so a
            // later call retries.
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    /**
     * Casts to an unchecked type parameter so any Throwable, checked or not, is thrown without
     * being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Looks up its own call site in slot 0, linking it on first use, then calls the target with
     * both arguments. A link failure is stored in the cell and rethrown on this and every later
     * call.
     */
    private static String decryptSite0(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // The name string is one of two used across the sites: sites 0, 2, 4 and 6 pass
                // one, and sites 1, 3, 5 and 7 pass the other.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the target's type to be exactly (int, long) to String; site checks
            // this when linking.
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Resolves the static method c with the bootstrapType signature once, caching the handle or
     * its linkage failure in slot 1, which all sites share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PgpSignatureVerifier.class, "c", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError so that get
                // rethrows it in the same way as an error raised directly.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(1, null, linkageError);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    /**
     * This type is both passed to the bootstrap call and checked by site against the returned
     * target.
     */
    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    /**
     * Same pattern as decryptSite0, using slot 2.
     */
    private static String decryptSite1(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decryptSite2(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decryptSite3(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(4, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decryptSite4(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(5, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decryptSite5(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(6, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decryptSite6(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(7, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decryptSite7(int param0, long param1) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                cell = CallSiteCell.keep(8, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite)cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Holds one lazily computed link result, either a value or the LinkageError that replaced it.
     */
    private static final class CallSiteCell {
        /**
         * Nine slots: eight call sites and the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet lets only the first cell stored in a slot stick. Racing threads each
         * return whatever the slot holds, so all of them share one result, success or failure.
         */
        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return cells.get(n);
        }

        /**
         * Throws the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, and accepts only a CallSite whose
         * target type equals that type (arrobject[2]). Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arrobject) {
            try {
                Object object = methodHandle.invokeWithArguments(arrobject);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arrobject[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup. The handle's
         * result is passed through an identity handle for the class in arrobject[2], which casts
         * it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... arrobject) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause when it already is a LinkageError. Otherwise an
         * IncompatibleClassChangeError is the default, replaced for IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException. For example, a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            block0 : {
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                    break block0;
                }
                if (!(reflectiveOperationException instanceof NoSuchFieldException)) break block0;
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Never returns. Callers write throw pass(t) only so the compiler sees the method end,
         * while the original throwable is the one that actually propagates.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
