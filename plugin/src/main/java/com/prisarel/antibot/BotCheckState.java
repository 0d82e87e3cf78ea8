/*
 * Holds one immutable bot-check result (flag, code, timestamp and an optional cause) and builds
 * its text form from labels that are stored as encrypted strings. Class initialization fills the
 * label index and key fields, allocates the encrypted and decrypted string arrays, then loads the
 * encrypted strings. toString calls five label methods. Each one links a call site once through
 * the bootstrap method, keeps it in a Linkage cell and invokes its target, which decrypts the
 * string at one index and caches the plaintext. A linkage failure is stored in its cell and thrown
 * again on every later call.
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

public class BotCheckState {
    static long causeLabelKeyB;
    /**
     * Whether the check flagged the connection; like the other instance fields it is final, so a
     * state never changes after construction.
     */
    final boolean flagged;
    static long closingLabelKeyB;
    static int closingLabelIndex;
    static int codeLabelIndex;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that string has not been
     * decrypted yet.
     */
    static String[] decryptedStrings;
    static int encryptedCount;
    static int timestampLabelMask;
    static int maskA;
    /**
     * Reversing the bits of zero gives zero, so offsetZero & maskA in toString is always 0 and
     * flaggedLabel always asks for index 0.
     */
    static int offsetZero = Integer.reverse(0);
    static int timestampLabelIndex;
    /**
     * Base64 ciphertexts read by a; filled once by loadEncryptedStrings during class
     * initialization.
     */
    static String[] encryptedStrings;
    final long timestamp;
    /**
     * May be null, as the three-argument constructor passes; toString then appends the text "null"
     * through string concatenation.
     */
    final Throwable cause;
    static int cacheSize;
    static long closingLabelKeyA;
    static long timestampLabelKey;
    static long flaggedLabelKey;
    static long codeLabelKeyB;
    static long seed;
    static long causeLabelKeyA;
    static int causeLabelIndex;
    static long codeLabelKeyA;
    final int code;

    static {
        // Shift counts on an int are taken modulo 32, so this rotates an all-ones value and maskA
        // stays all ones.
        maskA = (-1 >>> 43 | -1 << -43) & ~0;
        flaggedLabelKey = Long.reverse(-6918358642508613685L);
        codeLabelIndex = Integer.reverse(Integer.MIN_VALUE);
        codeLabelKeyA = Long.reverse(-6341897890205190197L);
        codeLabelKeyB = Long.reverse(4035225266123964416L);
        timestampLabelIndex = 64 >>> 165 | 64 << ~165 + 1;
        timestampLabelMask = Integer.reverse(-1);
        timestampLabelKey = Long.reverse(-6918358642508613685L);
        causeLabelIndex = Integer.reverse(-1073741824);
        causeLabelKeyA = Long.reverse(-6341897890205190197L);
        causeLabelKeyB = Long.reverse(4035225266123964416L);
        closingLabelIndex = (32768 >>> 109 | 32768 << -109) & ~0;
        closingLabelKeyA = Long.reverse(-6341897890205190197L);
        closingLabelKeyB = Long.reverse(4035225266123964416L);
        cacheSize = 2560 >>> 73 | 2560 << ~73 + 1;
        encryptedCount = Integer.reverse(-1610612736);
        // Both arrays must exist before loadEncryptedStrings runs, since it writes into
        // encryptedStrings; moving the call above these lines would fail on a null array.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Stores the four values as given with no checks; code and timestamp can be any value,
     * including negatives.
     */
    public BotCheckState(boolean flagged, int code, long timestamp, Throwable cause) {
        this.flagged = flagged;
        this.code = code;
        this.timestamp = timestamp;
        this.cause = cause;
    }

    // Bootstrap method: links a call site to the string decryption method "a".
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckState.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Decoder5.restore("",
                    (byte) 64, 70), BotCheckState.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(CountDecoder.decrypt("",
                    (byte) 64, 68) + name + ConfigStrings.decode("", (byte) 64, 67)
                    + type.toString(), exception);
        }
    }

    @Override
    public String toString() {
        // Each label call passes an index plus a key. For code, cause and closing labels the key
        // is the XOR of two stored longs, and a then mixes it further before building the DES key.
        // Getters are used so the text matches the accessor values.
        return flaggedLabel(offsetZero & maskA, flaggedLabelKey) + isFlagged()
                + codeLabel(codeLabelIndex, codeLabelKeyA ^ codeLabelKeyB) + getCode()
                + timestampLabel(timestampLabelIndex & timestampLabelMask, timestampLabelKey) + getTimestamp()
                + causeLabel(causeLabelIndex, causeLabelKeyA ^ causeLabelKeyB) + getCause()
                + closingLabel(closingLabelIndex, closingLabelKeyA ^ closingLabelKeyB);
    }

    /**
     * Convenience form for a result with no cause; delegates so the final fields are assigned in
     * one place.
     */
    public BotCheckState(boolean flagged, int code, long timestamp) {
        this(flagged, code, timestamp, null);
    }

    public Throwable getCause() {
        return cause;
    }

    public int getCode() {
        return code;
    }

    /**
     * Runs once from the static initializer. Any Throwable escapes unchanged through sneakyThrow;
     * because this happens in class initialization, a non-Error ends up wrapped in
     * ExceptionInInitializerError and the class becomes unusable.
     */
    static void loadEncryptedStrings() {
        try {
            seed = -3175986357618032667L;
            // Same XOR constant that a applies, so both derive keys the same way.
            long key = seed ^ 0x5f8cd5da1887ac4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first: byte 0 is bits 63..56, and
            // byte i is (key << 8*i) >>> 56. For example, i = 1 shifts out the top byte and keeps
            // bits 55..48.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The all-zero IV means each ciphertext is decrypted
            // independently of any earlier one.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count set to 1, the loop body runs only for slot 0.
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        // Indices 0 to 4 are written here, so encryptedStrings must hold at least
                        // five entries or this throws ArrayIndexOutOfBoundsException.
                        encryptedStrings[0] = KeyStrings.unmask("",
                                (byte) 68, 65);
                        encryptedStrings[1] = CipherStrings.decode("",
                                (byte) 68, 67);
                        encryptedStrings[2] = PayloadStrings.reveal("",
                                (byte) 68, 69);
                        encryptedStrings[3] = TableStrings.unscramble("",
                                (byte) 68, 66);
                        encryptedStrings[4] = EntryStrings.reveal("",
                                (byte) 68, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ConfigStrings.unscramble("",
                                (byte) 68, 66);
                        encryptedStrings[1] = BlockStrings.decode("",
                                (byte) 68, 67);
                        encryptedStrings[2] = RowStrings.unscramble("",
                                (byte) 68, 66);
                        encryptedStrings[3] = ConfigStrings.restore("",
                                (byte) 68, 70);
                        encryptedStrings[4] = ChunkStrings.decrypt("",
                                (byte) 68, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = SegmentStrings.reveal("",
                                (byte) 68, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = FragmentStrings.decode("",
                                (byte) 68, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so equal caller keys always give the same
        // DES key.
        long derivedKey = key ^ 0x1cL ^ 0x5f8cd5da1887ac4L;
        // Decrypts only on the first request for an index. Later calls return the cached string
        // without touching the cipher. The index must be valid for both arrays.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorStrings.reveal("",
                        (byte) 99, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. A wrong
            // key or corrupt data surfaces as BadPaddingException or IllegalBlockSizeException
            // from doFinal.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it. The unchecked cast is erased,
     * so the original object is thrown as is. The RuntimeException return type only lets callers
     * write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String flaggedLabel(int index, long key) {
        // Cell 0 holds this label's call site; the site is created only when the cell is still
        // empty.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so later calls rethrow the same error instead
                // of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String. Linkage.site
            // checks this when the site is created.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all five label methods, so it is looked up
        // at most once successfully.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotCheckState.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to the matching LinkageError before
                // being cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType labelType() {
        // Must match both the argument types each label method passes and the type that site
        // compares against the created call site.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String codeLabel(int index, long key) {
        // Same pattern as flaggedLabel, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String timestampLabel(int index, long key) {
        // Same pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String causeLabel(int index, long key) {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String closingLabel(int index, long key) {
        // Same pattern, using cell 5, the last of the six cells.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * Six cells: indices 0 and 2 to 5 hold label call sites and index 1 holds the bootstrap
         * handle. Each cell is written once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry. If two threads race, the loser discards
            // its own entry and both return the winner read back from the cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // An entry holds either a value or an error. Storing the error means every use of a
            // failed cell throws it again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the label methods. A call site of any
                // other type would make invokeExact fail, so it is rejected here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters, with a Lookup first, before it is
                // invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is treated as a Class, and the identity handle's invoke converts
                // the bootstrap result to that class, so a result of the wrong type fails there.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned directly rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and replaces it with the more specific
            // error for access, method or field failures. Since these exception types are
            // distinct, at most one replacement applies.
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
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so the label methods can pass on whatever the
         * call site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
