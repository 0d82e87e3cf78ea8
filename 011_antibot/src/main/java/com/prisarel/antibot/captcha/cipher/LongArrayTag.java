/*
 * Holds an array of 64-bit values as a tag, writing it as a count followed by each value and
 * reading it back into a buffer that grows only as data arrives. Its display and error strings
 * come from resolvers that, on first use, link a mutable call site through a bootstrap method; the
 * call site's target decrypts a Base64 entry from a static table and caches the plain text. The
 * static initializer fills that table, so it has to finish before any resolver runs. Linked call
 * sites and link failures are shared across threads through a five-slot atomic array.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.StringDecoderF4;
import com.prisarel.antibot.ConfigStringDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongArrayTag extends Tag {

    /**
     * Reversing the bits of zero gives zero, so the read and write loops start at the first
     * element.
     */
    private static int readStartIndex = Integer.reverse(0);
    private static int writeStartIndex = Integer.reverse(0);
    private static int typeId = Integer.reverse(805306368);
    /**
     * The four flag fields are only ever read through their lowest bit, which becomes the boolean
     * returned by checkSize or equals.
     */
    private static int hasIndexFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int noIndexFlag = (0 >>> 250 | 0 << -250) & ~0;
    private static int equalFlag = 2 >>> 193 | 2 << ~193 + 1;
    private static int notEqualFlag = (0 >>> 171 | 0 << -171) & ~0;
    /**
     * Each int/long pair goes to one resolver: the int picks the slot in both string tables, and
     * the long feeds the key derivation in a.
     */
    private static int errorKeyA = Integer.reverse(0);
    private static long errorKeyB = Long.reverse(-5106820000955564678L);
    private static int typeKeyA = Integer.reverse(1073741824);
    private static long typeKeyB = Long.reverse(-5106820000955564678L);
    private static int nameKeyA = (384 >>> 7 | 384 << -7) & ~0;
    private static long nameKeyB = Long.reverse(-5106820000955564678L);
    private static int siteKeyA = Integer.reverse(Integer.MIN_VALUE);
    private static long siteKeyB = Long.reverse(7142970985492184442L);
    /**
     * describe combines this with siteKeyB by XOR before passing it on.
     */
    private static long siteKeyC = Long.reverse(-2738188573441261568L);
    /**
     * The number of bytes skip discards for each element in the stored count.
     */
    private static int entrySize = Integer.reverse(268435456);
    private static int stringCacheSize = 4096 >>> 42 | 4096 << -42;
    private static int encodedCacheSize = Integer.reverse(536870912);
    /**
     * Decrypted text, indexed the same way as encodedStrings; a null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decodedStrings = new String[stringCacheSize];
    private static String[] encodedStrings = new String[encodedCacheSize];
    private static long cipherKey5;
    static {
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey5 = 6827304083296552134L;
            long key5 = cipherKey5;
            long keyB = 0x321a122aa0d7c5d6L;
            // The cipher key is the XOR of two 64-bit constants; a repeats this with an extra XOR
            // of 0x5b.
            long rawKey = key5 ^ keyB;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            // Splits the key into bytes, most significant first; for example 0x0102030405060708
            // becomes {1, 2, 3, 4, 5, 6, 7, 8}.
            keyData[0] = (byte) (rawKey >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (rawKey << (i * 8) >>> 56);
            }

            DESKeySpec desKeySpec;
            SecretKey secretKey;
            desKeySpec = new DESKeySpec(keyData);
            secretKey = secretKeyFactory.generateSecret(desKeySpec);

            IvParameterSpec ivSpec = new IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, secretKey, ivSpec);

            int profileIndex = 0;
            // With profileCount fixed at 1, the loop runs once with profileIndex 0, which fills
            // the first four slots of encodedStrings.
            for(int profileCount = 1; profileIndex < profileCount; ++profileIndex) {
                switch(profileIndex) {
                    case 0: {
                        int index = 0;
                        encodedStrings[index++] = StringDecoderB4.decrypt("", (byte) 45, 66);
                        encodedStrings[index++] = ConfigStringDecoder.unscramble("", (byte) 45, 67);
                        encodedStrings[index++] = StringDecoderD2.unmask("", (byte) 45, 68);
                        encodedStrings[index++] = ConfigStringDecoder.restore("", (byte) 45, 70);
                        break;
                    }
                    case 1: {
                        int index = 0;
                        encodedStrings[index++] = StringDecoderD3.decrypt("", (byte) 45, 66);
                        encodedStrings[index++] = StringDecoderB2.reveal("", (byte) 45, 69);
                        encodedStrings[index++] = StringDecoderE.restore("", (byte) 45, 70);
                        encodedStrings[index++] = StringDecoderG.reveal("", (byte) 45, 69);
                        break;
                    }
                    case 2: {
                        int index = 0;
                        encodedStrings[index++] = StringDecoder14.decode("", (byte) 45, 65);
                        break;
                    }
                    case 4: {
                        int index = 0;
                        encodedStrings[index++] = StringDecoderB2.decrypt("", (byte) 45, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions without wrapping them, so the original exception type
            // reaches class initialization.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key5 = key;
        long keyB = 0x321a122aa0d7c5d6L;
        long rawKey = key5 ^ 0x5bL ^ keyB;
        // Only the first request for an index decrypts; later requests return the cached string,
        // whatever key they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.unmask("", (byte) 31, 68));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (rawKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (rawKey << (i * 8) >>> 56);
            }

            DESKeySpec desKeySpec;
            SecretKey secretKey;
            desKeySpec = new DESKeySpec(keyData);
            secretKey = secretKeyFactory.generateSecret(desKeySpec);

            IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            cipher.init(2, secretKey, ivSpec);

            // Base64-decodes the stored entry, decrypts it, and reads the bytes as UTF-8. The
            // index must be within both arrays.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The unchecked cast is erased, so any Throwable escapes without a throws clause; the return
     * type lets callers write throw sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each linked* method resolves its string through a lazily linked call site.
    private static String linkedName(int k1, long k2) {
        try {
            // invokeExact needs the call's exact types, so the (String) cast and the int/long
            // arguments must match linkedType.
            return (String) ((CallSite) nameInvokerCell().get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static CallSiteCell nameInvokerCell() {
        // Slot 3 holds the name resolver; the other resolvers use slots 4, 0 and 2, and slot 1
        // holds the bootstrap handle.
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                Object fn = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        linkedType());
                // keep stores the result only if the slot is still empty, so threads that race
                // here all end up with the first stored cell.
                cell = CallSiteCell.keep(3, fn, null);
            } catch (LinkageError err) {
                // A failed link is cached too; every later get() on the cell rethrows the same
                // error instead of trying again.
                cell = CallSiteCell.keep(3, null, err);
            }
        }
        return cell;
    }

    private static String linkedHeader(int k1, long k2) {
        try {
            return (String) ((CallSite) headerInvokerCell().get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static CallSiteCell headerInvokerCell() {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                Object fn = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        linkedType());
                cell = CallSiteCell.keep(4, fn, null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(4, null, err);
            }
        }
        return cell;
    }

    private static String linkedDetails(int k1, long k2) {
        try {
            return (String) ((CallSite) detailsInvokerCell().get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static CallSiteCell detailsInvokerCell() {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                Object fn = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        linkedType());
                cell = CallSiteCell.keep(0, fn, null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(0, null, err);
            }
        }
        return cell;
    }

    private static String linkedErrorText(int k1, long k2) {
        try {
            return (String) ((CallSite) errorInvokerCell().get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static CallSiteCell errorInvokerCell() {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                Object fn = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "",
                        linkedType());
                cell = CallSiteCell.keep(2, fn, null);
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(2, null, err);
            }
        }
        return cell;
    }

    /**
     * Finds the static bootstrap method once and caches it in slot 1; a lookup failure is cached
     * as a LinkageError and thrown by cell.get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(LongArrayTag.class,
                        "",
                        bootstrapType());
                cell = CallSiteCell.keep(1, handle, null);
            } catch (ReflectiveOperationException err) {
                // Reflective exceptions are turned into the matching LinkageError, so get() only
                // ever has an Error to throw.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(err));
            } catch (LinkageError err) {
                cell = CallSiteCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkedType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Builds the call site each resolver uses: its target is a static method of this class,
     * adapted with asType to the type the caller expects.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSiteName, MethodType expectedType) {
        try {
            return new MutableCallSite(lookup.findStatic(LongArrayTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringDecoder.reveal("", (byte) 125, 69), LongArrayTag.class.getClassLoader())).asType(expectedType));
        } catch (Exception e) {
            // The message names the requested call site and its expected type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(StringDecoderF4.unscramble("", (byte) 125, 67) + callSiteName + StringCipherB.decrypt("", (byte) 125, 66) + expectedType.toString(), e);
        }
    }

    /**
     * Shared with callers, not copied: getValue and getAsLongArray return this same array, so
     * changes made through them change the tag.
     */
    public final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // The element count goes first so readTag and skip know how many longs follow.
        output.writeInt(values.length);

        for (int i = writeStartIndex; i < values.length; i++) output.writeLong(values[i]);
    }

    @Override
    public long[] getValue() {
        return this.values;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    public long[] getAsLongArray() {
        return this.values;
    }

    static void skip(DataInputStream input) {
        try {
            int size = input.readInt();
            // Reads the count and discards that many elements; an IOException here is swallowed
            // and the stream stays wherever reading stopped.
            input.skipBytes(size * entrySize);
        } catch (IOException ignored) {}
    }

    public static Tag readTag(DataInputStream input) {
        try {
            int size = input.readInt();
            // A negative count is rejected before any allocation, and the IOException is turned
            // into an error tag below.
            if (size < 0) throw new IOException("Negative long array size: " + size);
            // Allocates at most 1024 slots up front, so a large declared size only costs memory as
            // values actually arrive.
            long[] list = new long[Math.min(size, 1024)];

            for (int i = readStartIndex; i < size; i++) {
                // Doubles the buffer, capped at size, with long arithmetic so the doubling cannot
                // overflow; for size 3000 the buffer grows 1024 to 2048 to 3000.
                if (i >= list.length) list = Arrays.copyOf(list, (int) Math.min((long) size, (long) list.length * 2));
                list[i] = input.readLong();
            }

            return new LongArrayTag(list);
        } catch (IOException err) {
            // Any read failure, including a stream that ends early, returns a text tag holding the
            // resolved prefix and the exception message, instead of throwing.
            return new EncryptedText(linkedErrorText(errorKeyA, errorKeyB) + err.getMessage());
        }
    }

    public String getName() {
        return linkedName(nameKeyA, nameKeyB);
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String describeHeader() {
        return linkedHeader(typeKeyA, typeKeyB);
    }

    @Override
    public String describe() {
        // The resolved label is followed by the element count, for example a three-element array
        // ends in 3.
        return linkedDetails(siteKeyA, siteKeyB ^ siteKeyC) + this.values.length;
    }

    @Override
    public boolean checkSize(int depth) {
        // Chooses between two flag constants depending on whether the array has at least depth
        // elements.
        if (this.values.length >= depth) return (hasIndexFlag & 1) != 0;

        return (noIndexFlag & 1) != 0;
    }

    @Override
    public boolean equals(Object object) {
        // Identity, or another LongArrayTag with equal contents, selects equalFlag; anything else
        // selects notEqualFlag. This matches hashCode, which also goes by Arrays contents.
        if (this != object && (!(object instanceof LongArrayTag) || !Arrays.equals(((LongArrayTag)object).values, this.values))) return (notEqualFlag & 1) != 0;

        return (equalFlag & 1) != 0;
    }

    @Override
    public long[] withValues(long[] valueArray) {
        return values;
    }

    /**
     * One cached outcome of a linking step: either a value or the LinkageError it produced.
     */
    private static final class CallSiteCell {

        /**
         * Five slots, one per cached item; a slot stays null until its first link attempt.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup, then passes the result through an
         * identity handle of the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * arguments are the lookup, the name and the expected MethodType; the result has to be a
         * CallSite whose target type equals that MethodType.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A LinkageError cause is returned as is; otherwise the exception type selects the
            // error: IllegalAccess, NoSuchMethod or NoSuchField, with IncompatibleClassChangeError
            // as the default.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(err.getMessage());
                }

                // The new error's cause is the exception's own cause, or the exception itself when
                // it has none.
                linkageError.initCause(err.getCause() == null ? err : err.getCause());
                return linkageError;
            }
        }

        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            AtomicReferenceArray<CallSiteCell> table = cells;
            CallSiteCell cell = new CallSiteCell(value, error);
            // compareAndSet only succeeds on an empty slot, so the cell returned is whichever one
            // was stored first, which may not be the one built here.
            table.compareAndSet(slot, null, cell);
            return table.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Same erased cast as sneakyThrow; it lets resolvers rethrow whatever the call-site target
         * threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
