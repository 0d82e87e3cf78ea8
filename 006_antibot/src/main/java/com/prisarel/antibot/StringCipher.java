/*
 * Instances are cloneable holders for an owner id, sequence number, creation time, size,
 * FilterMode owner and a closed flag. Statically, the class fills a table of Base64 cipher texts
 * once at class load and decrypts entries on demand with a key derived from a 64-bit seed, caching
 * each result. callSite reaches that decryption through a MutableCallSite made by bootstrap, with
 * the call site and the bootstrap handle each linked once and kept in CallSiteCell slots. copy
 * uses this path only to build its exception message.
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

public class StringCipher implements Cloneable {
    /**
     * Static, non-final seed XORed with fixedKey in initStrings to form the key.
     */
    private static long seedKey = -618526298791332108L;
    private final long ownerId;
    final long sequence;
    private final int size;
    private final FilterMode owner;
    private boolean closed;
    /**
     * Passed as the seed to callSite from copy.
     */
    private static final long key = Long.reverse(-1050339003113318673L);
    private static final long fixedKey = 0x487e094bf5a21618L;
    /**
     * Base64 texts indexed like decryptedCache; both arrays have one slot, so 0 is the only valid
     * index.
     */
    private static String[] cipherTexts;
    private static String[] decryptedCache;
    private static int cacheSize;
    private static int stringCount;
    private final long createdAt;

    static {
        // The arrays must exist before initStrings runs, since it writes into cipherTexts.
        cacheSize = 1;
        stringCount = 1;
        decryptedCache = new String[cacheSize];
        cipherTexts = new String[stringCount];
        initStrings();
    }

    public StringCipher(long ownerId, long sequence, long createdAt, int size, FilterMode owner) {
        this.ownerId = ownerId;
        this.sequence = sequence;
        this.createdAt = createdAt;
        this.size = size;
        this.owner = owner;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Object.clone copies field by field, so the owner reference is shared and the closed flag
     * carries over; because the class implements Cloneable, super.clone does not throw here.
     */
    public StringCipher copy() {
        try {
            return (StringCipher) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(callSite(0, key), e);
        }
    }

    public boolean isClosed() {
        return this.closed;
    }

    public long getSequence() {
        return this.sequence;
    }

    // links call sites to the static method "a" of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, which CallSiteCell.site then
            // checks; a lookup failure is rethrown with the name and type in its message.
            return new MutableCallSite(
                    lookup.findStatic(
                            StringCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(CipherStringsEight.decrypt("", (byte) 98, 67),
                                    StringCipher.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageStringsJ.unscramble("", (byte) 98, 68) + name + DecoderTwo.decrypt("", (byte) 98, 67) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            // The XORed key is split big-endian into eight bytes, byte i being (key << 8*i) >>>
            // 56, so 0x0102030405060708 gives bytes 01 through 08.
            long cipherKey = seedKey ^ fixedKey;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV of zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stringCount at 1, only case 0 runs and fills cipherTexts[0].
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        cipherTexts[0] = EncodedStrings05.decode("", (byte) 112, 66);
                        break;
                    case 1:
                        cipherTexts[0] = MessageStringsH.unmask("", (byte) 112, 69);
                        break;
                    case 2:
                        cipherTexts[0] = EncodedStrings04.decode("", (byte) 112, 66);
                        break;
                    case 4:
                        cipherTexts[0] = DecoderOne.decode("", (byte) 112, 66);
                        break;
                }

            }
        }
        catch (Throwable throwable){
            // Lets any throwable, checked ones included, leave the static initializer unwrapped;
            // the throw keyword tells the compiler the path ends.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to the erased type parameter lets the compiler accept the throw as unchecked, so
     * the original throwable propagates as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is seed ^ 0x7b ^ fixedKey; once an index is cached the seed is not consulted
        // again, so a later call with another seed returns the first result.
        long cipherKey = seed ^ 0x7bL ^ fixedKey;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageStringsJ.decode("", (byte) 99, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext bytes as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public FilterMode getOwner() {
        return this.owner;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    public void setClosed(boolean b) {
        this.closed = b;
    }

    private static String callSite(int index, long seed) {
        // Cell 0 is linked once by invoking bootstrapHandle with a lookup, a name and decryptType;
        // the call site, or the LinkageError from linking, is stored and reused, and a stored
        // error is rethrown on every call.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String to match decryptType
            // exactly, hence the String cast.
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw without wrapping.
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; failure turns reflective lookup errors into
        // LinkageErrors so they can be stored like any other.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        // Shape of bootstrap: Lookup, String and MethodType in, Object out.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Shape of a: int and long in, String out.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; slot 0 of cells is
     * the call site and slot 1 the bootstrap handle.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot and the slot is then read back, so racing
            // threads all get the first stored cell.
            cells.compareAndSet(cellIndex, null, new CallSiteCell(value, error));
            return cells.get(cellIndex);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                // args are lookup, name and type; the result must be a CallSite whose target type
                // equals args[2]. Errors pass through, and any other throwable becomes a
                // BootstrapMethodError.
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object callSite = (CallSite) result;
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // Needs a bootstrap with at least two parameters and Lookup first; the result goes
                // through identity on the class in args[2], which checks it against that type.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError, with the cause set to the
            // original cause or the exception itself.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            } else {
                Object linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                ((LinkageError) linkageError).initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
                return (LinkageError) linkageError;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
