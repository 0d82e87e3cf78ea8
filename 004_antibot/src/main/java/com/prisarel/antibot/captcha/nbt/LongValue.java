/*
 * Holds one immutable long as an AbstractPacket: read builds it from eight bytes of a
 * DataInputStream and write emits the same eight bytes, while the numeric and boolean accessors
 * return or test that single value. Its text output (label, kind, description prefix, read-error
 * prefix) comes from a four-entry table of Base64 ciphertexts. The static initializer fills that
 * table, and method a decrypts an entry with DES on first use and caches it. Each text method
 * reaches a through a MutableCallSite that the bootstrap method builds once and a CallSiteLinkage
 * cell keeps, so the static block must finish before any text is requested.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderFoxtrot;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderDelta;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderEcho;
import com.prisarel.antibot.StringDecoderGolf;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderIndia;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.StringDecoderKilo;
import com.prisarel.antibot.CipherStringDecoder;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongValue extends AbstractPacket {

    /**
     * keyA ^ keyB is the key for the description text; seedK and keyL hold the same two reversed
     * constants, so errorPrefix receives the identical key, and kindKeyA ^ kindKeyB gives it again
     * for the kind text.
     */
    private static long keyA = Long.reverse(6335581308331458023L);
    private static long keyB = Long.reverse(-4467570830351532032L);
    private static long keyL = Long.reverse(-4467570830351532032L);
    private static long seedK = Long.reverse(6335581308331458023L);
    /**
     * seedI is reverse(0) = 0, the table index of the read-error prefix; modeI reverses the sign
     * bit to 1, the description's index; maskI is reverse(-1) = -1, so f & maskI leaves a flag
     * unchanged.
     */
    private static int seedI = Integer.reverse(0);
    private static int modeI = Integer.reverse(Integer.MIN_VALUE);
    private static long kindKeyA = Long.reverse(6335581308331458023L);
    private static long kindKeyB = Long.reverse(-4467570830351532032L);
    private static int maskI = Integer.reverse(-1);

    private static long labelKey = Long.reverse(-7643591935026561561L);
    /**
     * Integer.reverse moves bit 30 to bit 1, so labelFlag is 2 and label decrypts table entry 2
     * with labelKey.
     */
    private static int labelFlag = Integer.reverse(1073741824);

    private static long initSeed;
    /**
     * encodedStrings holds Base64 ciphertexts and decodedStrings the matching plaintexts; a null
     * slot in decodedStrings means that entry has not been decrypted yet.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    /**
     * Shifts use only the low five bits of their distance, so this is a rotate: 142 mod 32 = 14
     * and -142 mod 32 = 18, giving 0x10000 >>> 14 = 4 while 0x10000 << 18 overflows to 0, hence
     * rankValue is 4, the value getType returns.
     */
    private static int rankValue = 0x00010000 >>> 142 | 0x00010000 << ~142 +1;
    /**
     * Same rotation: 187 mod 32 = 27, so 2^27 >>> 27 = 1 and the left shift by 5 drops the bit;
     * trueBitsRank is 1 and falseBitsRank is 0, which makes isSet return value != 0.
     */
    private static int trueBitsRank = (134217728 >>> 187 | 134217728 << ~187 + 1) & ~0;
    private static int falseBitsRank = Integer.reverse(0);
    /**
     * reverse(0x80000000) is 1 and falseBitsBool is 0, so echoBoolean also reduces to value != 0
     * and ignores its fallback.
     */
    private static int trueBitsBool = Integer.reverse(0x80000000);
    private static int falseBitsBool = 0 >>> 132 | 0 << ~132 + 1;
    /**
     * 116 mod 32 = 20, so 2^20 rotates down to 1; with trueBitsEquals at 0, equals yields false on
     * its first branch and true on its second.
     */
    private static int falseBitsEquals = 0x00100000 >>> 116 | 0x00100000 << ~116 +1;
    private static int trueBitsEquals = Integer.reverse(0);
    /**
     * 232 mod 32 = 8 turns 0x400 into 4, and reverse(0x20000000) moves bit 29 to bit 2, so both
     * string tables have four slots, indices 0 to 3.
     */
    private static int encodedSize = 0x00000400 >>> 232 | 0x00000400 << -232;
    private static int decodedSize = Integer.reverse(0x20000000);

    /**
     * reverse(0xC0000000) sets bits 0 and 1, giving 3, the table index of the kind text.
     */
    private static int kindLabelFlag = Integer.reverse(-1073741824);

    static {
        encodedStrings = new String[encodedSize];
        decodedStrings = new String[decodedSize];
        // The arrays must exist before initTables runs, because it writes into encodedStrings.
        initTables();
    }

    public final long value;

    public String label() {
        int f = labelFlag;
        return labelText(f & maskI, labelKey);
    }

    @Override
    public void write(DataOutputStream outputStream) throws IOException {
        // writeLong emits eight bytes, high byte first, which is the layout readLong in read
        // expects.
        outputStream.writeLong(getValue());
    }

    @Override
    public String getKind() {
        return kindText(kindLabelFlag, kindKeyA ^ kindKeyB);
    }

    @Override
    public boolean echoBoolean(boolean fallback) {
        // For value -5 the test is true and picks trueBitsBool (1); for 0 it picks falseBitsBool
        // (0).
        boolean asBoolean = getValue() != 0L;
        return asBoolean ? ((trueBitsBool & 1) != 0) : ((falseBitsBool & 1) != 0);
    }

    @Override
    public long toLong() {
        return getValue();
    }

    @Override
    public int getType() {
        return rankValue;
    }

    @Override
    public boolean isSet() {
        boolean asBoolean = getValue() != 0L;
        return asBoolean ? ((trueBitsRank & 1) != 0) : ((falseBitsRank & 1) != 0);
    }

    @Override
    public long echoLong(long fallback) {
        // The fallback is ignored; the stored long is returned for every input.
        return getValue();
    }

    @Override
    public String describe() {
        // Entry 1 decrypted with keyA ^ keyB, followed by the value in decimal, e.g. 42 appends
        // "42" and -1 appends "-1".
        return describeText(modeI, keyA ^ keyB) + getValue();
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            // The condition is true for null, for a non-LongValue or for a different value, and
            // then yields trueBitsEquals (0, false); only another LongValue holding the same long
            // reaches falseBitsEquals (1, true).
            return !(other instanceof LongValue) || ((LongValue) other).value != this.value ? ((trueBitsEquals & 1) != 0) : ((falseBitsEquals & 1) != 0);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits, e.g. 0x100000005L hashes to 5 like 5L does; equal values
        // always get equal hashes.
        return (int) this.value;
    }

    // Decrypts the pooled string at the given index on first use and caches it.
    // Looked up by its name "a" from the bootstrap method.
    private static String a(int index, long key) throws InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyL = key ^ 0x43L ^ 0x3a5e4c1647855343L;
        // Decryption runs only while the slot is null; later calls with that index return the
        // cached string without using the key.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures to obtain the cipher or key factory become an unchecked
                // RuntimeException.
                throw new RuntimeException(ErrorMessages.unscramble("", (byte) 90, 68));
            }
            byte[] iv = new byte[8];
            byte[] key8 = new byte[8];
            // Spreads the long into eight bytes, most significant first: byte 0 is bits 63..56,
            // for p = 1 shifting left by 8 and then right by 56 isolates bits 55..48, and so on
            // down to bits 7..0 at p = 7.
            key8[0] = (byte) (int) (keyL >>> 56);
            for (int p = 1; p < 8; p++) {
                key8[p] = (byte) (int) (keyL << (p * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(key8);
            SecretKey secretKey = skf.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // A malformed Base64 entry makes the decoder throw IllegalArgumentException; a wrong
            // key typically surfaces from doFinal as BadPaddingException.
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[index]);
            decodedStrings[index] = new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Builds a DES cipher from initSeed with the same byte layout as a, then fills the
     * encodedStrings slots; any failure is rethrown unchanged through sneakyThrow, which makes
     * class initialization fail.
     */
    private static void initTables() {
        try {
            initSeed = -1747734138825132054L;
            long k = initSeed ^ 0x3a5e4c1647855343L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            byte[] iv = new byte[8];
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (k >>> 56);
            for (int p = 1; p < 8; p++)
                keyBytes[p] = (byte) (int) (k << (p * 8) >>> 56);

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With j fixed at 1 the loop runs once, for i = 0, so the stored entries are the four
            // from case 0.
            int j = 1;
            int i;
            for (i = 0; i < j; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = DescriptorDecryptor.unscramble("", (byte) 53, 68);
                        encodedStrings[1] = StringDecoderDelta.unmask("", (byte) 53, 69);
                        encodedStrings[2] = StringDecoderIndia.decode("", (byte) 53, 65);
                        encodedStrings[3] = StringDecoderFoxtrot.decipher("", (byte) 53, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderEcho.unmask("", (byte) 53, 69);
                        encodedStrings[1] = StringDecoderNine.decode("", (byte) 53, 65);
                        encodedStrings[2] = StringDecoderKilo.decrypt("", (byte) 53, 66);
                        encodedStrings[3] = ErrorMessageDecoder.decrypt("", (byte) 53, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderIndia.decipher("", (byte) 53, 67);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder.decipher("", (byte) 53, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * An IOException, such as EOFException when fewer than eight bytes remain, does not propagate;
     * the result is an NbtCaptchaMessage with entry 0 as prefix followed by the exception message.
     */
    public static AbstractPacket read(DataInputStream input) {
        try {
            return new LongValue(input.readLong());
        } catch (IOException e) {
            return new NbtCaptchaMessage(errorPrefix(seedI, seedK ^ keyL) + e.getMessage());
        }
    }

    // Bootstrap for the string call sites; binds them to the decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup callerClass, String name, MethodType type) {
        try {
            // Resolves the static method a with the caller's lookup, adapts it with asType to the
            // requested call-site type and wraps it in a MutableCallSite; the descriptor string
            // comes from StringDecoderGolf.
            return new MutableCallSite(callerClass.findStatic(LongValue.class,
                    new String(new byte[]{
                            0x61
                    },StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderGolf.decrypt("", (byte) 10, 66), LongValue.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup or type-adaptation failures become a RuntimeException naming the call site
            // and its type, with the original exception kept as cause.
            throw new RuntimeException(CipherStringDecoder.unpack("", (byte) 10, 70) + name + StringDecoderKilo.unmask("", (byte) 10, 69) + type.toString(), e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked throwable escapes
        // without a throws clause; the return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    public LongValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * Caches one linkage result per slot in cells: 0 label, 1 bootstrap handle, 2 description, 3
     * read-error prefix, 4 kind. Each record holds either a value or the LinkageError raised while
     * making it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells
                = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads race the first
            // record wins and both return that same record.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is rethrown on every later call, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the bootstrap with (lookup, name, type); the result must be a CallSite
                // whose target type equals arguments[2], otherwise ClassCastException or
                // WrongMethodTypeException is raised and then wrapped.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first, then passes the bootstrap
                // result through an identity handle of the class in arguments[2], which casts it
                // to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is
            // the default, replaced by the matching error for IllegalAccessException,
            // NoSuchMethodException or NoSuchFieldException, with the underlying cause, or the
            // exception itself, attached.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used so a throwable from invokeExact reaches
         * callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String labelText(int index, long key) {
        // Links slot 0 on first use through bootstrapHandle and site, then invokes the target with
        // the exact symbolic type (int, long) to String, which must match decryptType or
        // invokeExact throws.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = CallSiteLinkage.site(
                        bootstrap, MethodHandles.lookup(), "", decryptType());
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError e) {
                // The LinkageError is stored rather than thrown here; linkage.get() below rethrows
                // it now and on each later call.
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the static bootstrap method found with bootstrapType;
        // failure converts reflective exceptions so every later call rethrows the same
        // LinkageError.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(LongValue.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // Matches a's (int, long) to String signature, which every invokeExact call here depends
        // on.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String describeText(int index, long key) {
        // Same pattern as labelText on slot 2; describe calls it with index 1.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = CallSiteLinkage.site(
                        bootstrap, MethodHandles.lookup(), "", decryptType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String errorPrefix(int index, long key) {
        // Slot 3; read calls it with index 0 when an IOException occurs.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = CallSiteLinkage.site(
                        bootstrap, MethodHandles.lookup(), "", decryptType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String kindText(int index, long key) {
        // Slot 4; getKind calls it with index 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                Object site = CallSiteLinkage.site(
                        bootstrap, MethodHandles.lookup(), "", decryptType());
                linkage = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}
