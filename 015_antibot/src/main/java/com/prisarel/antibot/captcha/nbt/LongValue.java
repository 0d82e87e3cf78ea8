/*
 * Holds one 64-bit value as a tag that is written as eight bytes with DataOutputStream.writeLong
 * and read back by the static read with readLong; the accessors all return that one final field.
 * Its display text (prefix, suffix, kind and the read-error message) comes from a four-entry table
 * of Base64 strings that the static initializer fills and that is decrypted one entry at a time on
 * first use. Each lookup goes through decodedString, which links a MutableCallSite once, caches it
 * in CallSiteLinkage slot 0, and invokes its target with a table index and a long key. The static
 * block must fill the table before any lookup, since decryption reads entries by index.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.StringDecoderB3;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongValue extends NbtTag {
    /**
     * Base64 ciphertexts, filled once by initStrings; entries 0 to 3 are the ones the instance
     * methods read.
     */
    private static String[] encryptedStrings;
    /**
     * Per-entry plaintext cache; a null slot means the entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long keySeed;

    // String table indices, index masks and decryption keys
    private static long readErrorKey;
    private static long readErrorKeyMask;

    private static int suffixIndex;
    private static int suffixIndexMask;
    private static long suffixKey;

    private static int kindIndex;
    private static int kindIndexMask;
    private static long kindKey;

    private static int prefixIndex;

    /**
     * Any rotation of 0 is still 0, so the read-error message is entry 0.
     */
    private static int readErrorIndex = ((0 >>> 168) | (0 << -168))&~0;

    private static int prefixIndexMask;

    private static long prefixKey;

    /**
     * Set once in the static block and returned by getType for every instance.
     */
    private static int typeId;

    // Flags whose lowest bit is the returned boolean
    private static int nonZeroResult;
    private static int zeroResult;
    private static int matchNonZeroResult;
    private static int matchZeroResult;
    private static int equalResult;
    private static int unequalResult;

    /**
     * Both counts evaluate to 4, matching the four entries that initStrings writes.
     */
    private static int decodedCount;
    private static int encryptedCount;

    static {
        readErrorKey = Long.reverse(3833482032749855398L);
        readErrorKeyMask = Long.reverse(-4899916394579099648L);
        // Integer.reverse(-2147483648) moves the sign bit to bit 0, giving 1, and a mask of -1
        // keeps every bit, so the suffix is entry 1; the same pattern gives kind entry 2 (reverse
        // of 1073741824) and prefix entry 3 (reverse of -1073741824).
        suffixIndex = Integer.reverse(-2147483648);
        suffixIndexMask = (-1 >>> 121) | (-1 << (~121 + 1));
        suffixKey = Long.reverse(-8560424141773749594L);
        kindIndex = Integer.reverse(1073741824);
        kindIndexMask = ((-1 >>> 198) | (-1 << -198))&~0;
        kindKey = Long.reverse(-8560424141773749594L);
        prefixIndex = Integer.reverse(-1073741824);
        prefixIndexMask = Integer.reverse(-1);
        prefixKey = Long.reverse(-8560424141773749594L);
        // A shift count is taken mod 32, so this rotates 8192 (2^13) right by 139 mod 32 = 11,
        // giving 2^2 = 4.
        typeId = (8192 >>> 139) | (8192 << ~139 + 1);
        // Reversing -2147483648 gives 1, so the low bit of nonZeroResult and matchNonZeroResult is
        // set, while zeroResult and matchZeroResult stay 0.
        nonZeroResult = Integer.reverse(-2147483648);
        zeroResult = (0 >>> 66) | (0 << -66);
        matchNonZeroResult = Integer.reverse(-2147483648);
        matchZeroResult = ((0 >>> 234) | (0 << ~234 + 1))&~0;
        // 8388608 is 2^23 and 215 mod 32 = 23, so it rotates down to 1; with unequalResult at 0,
        // equals yields true only on the equal branch.
        equalResult = (8388608 >>> 215) | (8388608 << -215);
        unequalResult = Integer.reverse(0);
        // 524288 (2^19) rotated right by 241 mod 32 = 17 and 1073741824 (2^30) rotated right by
        // 252 mod 32 = 28 both come to 4.
        decodedCount = ((524288 >>> 241) | (524288 << ~241 + 1))&~0;
        encryptedCount = (1073741824 >>> 252) | (1073741824 << -252);
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs after both arrays are allocated, since it writes into encryptedStrings.
        initStrings();
    }

    // Bootstrap that links call sites to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // Builds a MutableCallSite over a static method of this class and adapts it with
            // asType to the requested type, so invokeExact in decodedString matches (int, long) to
            // String.
            return new MutableCallSite(caller.findStatic(LongValue.class, new String(new byte[] { 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.unmask("", (byte) 86, 67), LongValue.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // Any lookup or type failure becomes an unchecked exception whose message carries the
            // requested name and type.
            throw new RuntimeException (CipherErrorFactory.restore("", (byte) 86, 70) + invokedName + StringDecoderI.decode("", (byte) 86, 65) + invokedType.toString(), e);
        }
    }

    private static String decodedString(int entry, long key) {
        // Slot 0 holds the linked call site; a LinkageError during linking is stored in the slot
        // too, so later calls rethrow it rather than retry.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0); if (cached == null) { try { cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null); } catch (LinkageError e) { cached = CallSiteLinkage.keep(0, null, e); } } try { CallSite cs = (CallSite) cached.get();
             MethodHandle target = cs.getTarget();
              // Anything the target throws, checked or not, is passed on unchanged through
              // CallSiteLinkage.pass.
              return (String) target.invokeExact(entry, key); } catch (Throwable thrown) { throw CallSiteLinkage.pass(thrown); }
    }

    // Decrypts the string table entry at the given index and caches it
    private static String a(int entry, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with two fixed constants before use.
        long p = key;
        p = p ^ 0x3dL;

        p = p ^ 0x735193c8404a0058L;

        // Only the first request for an entry pays for cipher setup and decryption; later calls
        // return the cached string.
        if(decodedStrings[entry]==null) {
            Cipher c2;
            SecretKeyFactory securityFactory;
            try {
                c2 = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
                securityFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException (StringCipherH.decrypt("", (byte) 54, 66));
            }

            byte[] byteKey = new byte[8];

            // Splits p into eight bytes, most significant first: byte i is (p << 8i) >>> 56, so
            // 0x0102030405060708 gives 01, 02, up to 08.
            byteKey[0] = (byte) (p >>> 56) ;
            for(int i=1; i<8; i++) {
                byteKey[i] = (byte) (p << (8*i) >>> 56) ;
            }

            // The IV is eight zero bytes.
            c2.init(Cipher.DECRYPT_MODE, securityFactory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            decodedStrings[entry] = new String(c2.doFinal(Base64.getDecoder().decode(encryptedStrings[entry])), StandardCharsets.UTF_8);
        }
        return decodedStrings[entry];
    }

    private static void initStrings() {
        try {
            keySeed = 7296859957687930028L;
            long p = keySeed;
            p = p ^ 0x735193c8404a0058L;

            Cipher c2 = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            SecretKeyFactory securityFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));

            byte[] byteKey = new byte[8];

            byteKey[0] = (byte) (p >>> 56) ;
            for(int i=1; i<8; i++) {
                byteKey[i] = (byte) (p << (8*i) >>> 56) ;
            }

            c2.init(Cipher.DECRYPT_MODE, securityFactory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            // With i = 1 the loop runs once, at level 0, which fills all four entries.
            int i=1;
            for(int level=0; level<i; level++) {
                switch (level) {

                case 0: {
                    encryptedStrings[0] = StringDecoderB3.decrypt("", (byte) 0x7c, 66);
                    encryptedStrings[1] = DescriptorStrings.unscramble("", (byte) 0x7c, 68);
                    encryptedStrings[2] = StringDecoderE.unscramble("", (byte) 0x7c, 68);
                    encryptedStrings[3] = DescriptorStrings.unmask("", (byte) 0x7c, 67);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = CipherErrorFactory.reveal("", (byte) 0x7c, 69);
                    encryptedStrings[1] = StringDecoderK.decrypt("", (byte) 0x7c, 66);
                    encryptedStrings[2] = StringDecoderI.reveal("", (byte) 0x7c, 69);
                    encryptedStrings[3] = StringDecoderD.restore("", (byte) 0x7c, 70);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = StringCipherH.decode("", (byte) 0x7c, 65);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = StringDecoderI.restore("", (byte) 0x7c, 70);
                    break;
                }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Lets a checked Throwable leave without being wrapped, since the cast to T is erased at run
     * time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final long value;

    public LongValue(long value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return typeId;
    }

    public long getValue() {
        return this.value;
    }

    /**
     * An IOException is not thrown on; the caller gets a CaptchaMessage holding entry 0 followed
     * by the exception message instead of a LongValue.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            return new LongValue(in.readLong());
        } catch (IOException e) {
            return new CaptchaMessage(decodedString(readErrorIndex, (readErrorKey ^ readErrorKeyMask)) + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object o) {
        // True for the same reference or another LongValue with an equal value, false for null,
        // other types or other values.
        return this != o && ( !(o instanceof LongValue) || ((LongValue) o).value != this.value) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so 0x1_0000_0005 and 5 share hash 5; equal values still get
        // equal hashes.
        return (int) this.value;
    }

    @Override
    public String getPrefix() {
        return decodedString(prefixIndex & prefixIndexMask, prefixKey);
    }

    @Override
    public String getSuffix() {
        // Entry 1 followed by the value in decimal, for example the value 42 gives entry 1 then
        // "42".
        return decodedString(suffixIndex & suffixIndexMask, suffixKey) + this.getValue();
    }

    public String kind() {
        return decodedString(kindIndex & kindIndexMask, kindKey);
    }

    @Override
    public boolean isZero() {
        return getValue() != 0L? (nonZeroResult & 1) != 0 : (zeroResult & 1) != 0;
    }

    @Override
    public boolean matches(boolean bool) {
        return getValue() != 0L? (matchNonZeroResult & 1) != 0 : (matchZeroResult & 1) != 0;
    }

    @Override
    public long toLong(long ignored) {
        return this.getValue();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the same eight big-endian bytes that read consumes with readLong.
        out.writeLong(this.getValue());
    }

    @Override
    public long asValue() {
        return this.getValue();
    }

    // Lazily links and caches call sites and method handles, one slot each
    private static final  class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        /**
         * Five slots; slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(5);

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet keeps the first result stored in a slot, and returning cells.get means
         * racing callers all use that same result.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new CallSiteLinkage(value, error)); return cells.get(slot); }

        Object get() { if (error != null) { throw error; } return value; }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            // Checks that bootstrap returned a CallSite whose target type equals parameters[2],
            // the requested type; Errors pass through and anything else is wrapped in
            // BootstrapMethodError.
            try { Object result = bootstrap.invokeWithArguments(parameters); if (!(result instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) result).getTarget().type().equals(parameters[2])) { throw new WrongMethodTypeException(); } return result; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            // Requires a bootstrap with at least two parameters whose first is a Lookup, then
            // casts its result with an identity handle for the class in parameters[2].
            try { if (!(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException linkage) {
            // A LinkageError cause is returned as is; otherwise the reflective exception is mapped
            // to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or to
            // IncompatibleClassChangeError when none match.
            if (linkage.getCause() instanceof LinkageError) { return (LinkageError) linkage.getCause(); } LinkageError computed = new IncompatibleClassChangeError(linkage.getMessage());
            if (linkage instanceof IllegalAccessException) { computed = new IllegalAccessError(linkage.getMessage()); }
            if (linkage instanceof NoSuchMethodException) { computed = new NoSuchMethodError(linkage.getMessage()); }
            if (linkage instanceof NoSuchFieldException) { computed = new NoSuchFieldError(linkage.getMessage()); } computed.initCause(linkage.getCause() == null ? linkage : linkage.getCause()); return computed;
        }

        static <T extends Throwable> RuntimeException pass(Throwable checked) throws T { throw (T) checked; }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the bootstrap handle in slot 1, storing a lookup failure as a LinkageError so it
        // is rethrown on each later call.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1); if (cached == null) { try { cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LongValue.class, "", bootstrapType()), null); } catch (ReflectiveOperationException linkage) { cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkage)); } catch (LinkageError e) { cached = CallSiteLinkage.keep(1, null, e); } } return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

    private static MethodType siteType() { return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }

}
