/*
 * Holds one float value for the antibot captcha data stream as an immutable DataBlock. writeTo
 * writes the value as four bytes, and readFrom reads it back; if the read fails, readFrom returns
 * a CaptchaMessages block instead. Display and value text come from four private call helpers,
 * each of which links a MutableCallSite once and caches it in a shared AtomicReferenceArray slot,
 * then invokes it with an int index and a long key. The static initializer sets the numeric inputs
 * and fills the encoded string table, and the linked method a decrypts and caches one string per
 * index on first use.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.BaseDecryptorC;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.BlockDecoder;
import com.prisarel.antibot.StringDecoderE3;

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

public class CaptchaFloat extends DataBlock {

    /**
     * The only per-instance state; being final, each instance keeps one value for life, and
     * hashCode, equals and writeTo all read it.
     */
    public final float seedG;

    public CaptchaFloat(float seedG) {
        this.seedG = seedG;
    }

    @Override
    public int getPacketId() {
        // The id comes from a static field set in the static initializer, so every instance
        // reports the same value.
        return versionCode;
    }

    @Override
    public float getFloatValue() {
        return getG();
    }

    public float getG() {
        return seedG;
    }

    @Override
    public String getValueText() {
        // A prefix from call site cell 4 is joined to the float by string concatenation, which
        // uses Float.toString; for example 1.5f appends "1.5".
        return callDecryptD(seedC, seedD) + getG();
    }

    @Override
    public String getDisplayName() {
        // The index is siteIndexB masked with siteMask3, and the key is keyPartC; both are static,
        // so the name is the same for every instance.
        return callDecryptA(siteIndexB & siteMask3, keyPartC);
    }

    public String describe() {
        // The key passed is the XOR of two static parts rather than either part alone.
        return callDecryptB(siteIndexA, keyPartA ^ keyPartB);
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        // DataOutputStream.writeFloat writes the raw IEEE 754 bits as four big-endian bytes, which
        // is the exact layout readFrom expects.
        stream.writeFloat(getG());
    }

    @Override
    public float getFloat(float f) {
        // The argument is ignored; the stored value is always returned.
        return getG();
    }

    @Override
    public int hashCode() {
        // Raw bits are used, so 0.0f hashes to 0 while -0.0f hashes to 0x80000000, and distinct
        // NaN bit patterns hash differently.
        return Float.floatToRawIntBits(seedG);
    }

    @Override
    public boolean equals(Object o) {
        // Identity or an equal seedG picks the low bit of flagsA; anything else picks the low bit
        // of flagsB. The comparison uses ==, so 0.0f matches -0.0f but NaN never matches another
        // instance.
        return (this == o || (o instanceof CaptchaFloat && ((CaptchaFloat) o).seedG == seedG)) ? (flagsA & 1) != 0 : (flagsB & 1) != 0;
    }

    /**
     * Never lets an IOException escape. A failed read becomes a CaptchaMessages built from the
     * cell 3 string plus the exception message, and a null message appends the text null.
     */
    public static DataBlock readFrom(DataInputStream stream) {
        try {
            return new CaptchaFloat(stream.readFloat());
        } catch (IOException e) {
            return new CaptchaMessages(callDecryptC(seedA, seedB) + e.getMessage());
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, so all four call helpers share one lookup.
        BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
        if (linked == null) {
            try {
                // keep stores through compareAndSet, so if two threads race, the first stored
                // result wins and both threads use it.
                linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaFloat.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into LinkageErrors so they are cached and
                // rethrown on later calls, the same way as linkage errors caught directly.
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
            } catch (LinkageError e) {
                linked = BootstrapLinkage.keep(1, null, e);
            }
        }
        // get rethrows a cached error each time, so a failed lookup stays failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These are the Lookup, String and MethodType parameters of an invokedynamic-style
        // bootstrap method that returns Object.
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType decryptType() {
        // This (int, long) to String shape must match exactly, because invokeExact in the call
        // helpers throws WrongMethodTypeException on any mismatch.
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Cell 0 is linked on first call and reused afterwards; callDecryptB, C and D repeat this
     * pattern with cells 2, 3 and 4.
     */
    private static String callDecryptA(int $s, long $k) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapLinkage.keep(0, null, e);
            }
        }
        try {
            // The String cast and the int and long argument types give invokeExact the exact
            // static signature it checks against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact($s, $k);
        } catch (Throwable t) {
            // pass rethrows the original Throwable unchanged and unchecked, so callers see the
            // real exception type.
            throw BootstrapLinkage.pass(t);
        }
    }

    private static String callDecryptB(int $s, long $k) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
        if (linked == null) {
            try {
                // This slot is cell 2 and is only used by describe.
                linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact($s, $k);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    private static String callDecryptC(int $s, long $k) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(3);
        if (linked == null) {
            try {
                // This slot is cell 3 and is only used by the readFrom failure path.
                linked = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact($s, $k);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    private static String callDecryptD(int $s, long $k) {
        BootstrapLinkage linked = BootstrapLinkage.cells.get(4);
        if (linked == null) {
            try {
                // This slot is cell 4 and is only used by getValueText.
                linked = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact($s, $k);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    /**
     * Finds a static method of this class by name and descriptor, adapts it with asType to the
     * requested type, and wraps it in a MutableCallSite. Any failure becomes a RuntimeException
     * whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaFloat.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.B("",(byte)125,66), CaptchaFloat.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderK.F("",(byte)125,70) + name + MessageDecoder.B("",(byte)125,66) + type.toString(), e);
        }
    }

    private static final class BootstrapLinkage {

        /**
         * Five slots: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle; an empty
         * slot means not yet linked.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a slot succeeds; later calls drop their new value and
            // return the one already stored.
            cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the result to be a CallSite whose target type equals args[2], the requested
         * MethodType. Errors propagate unchanged, and any other Throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the type is
            // mapped, for example NoSuchMethodException to NoSuchMethodError, with
            // IncompatibleClassChangeError as the default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original cause if there is one, and otherwise to the
            // exception itself, so the stack trace is kept.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so checked throwables escape without being declared; the
            // return type lets callers write throw pass(t).
            throw (T) t;
        }
    }

    /**
     * These static values are assigned once in the static initializer and passed as call-site
     * indexes, keys and flags.
     */
    private static long keyPartC;
    private static int siteIndexB;
    private static int siteMask3;
    private static long seedD;
    private static long keyPartB;
    private static int encodedCount;
    private static long decryptKey;
    private static int seedC;
    private static long seedB;
    private static int flagsB;
    private static long keyPartA;
    private static int decodedCount;
    private static String[] encodedStrings;
    private static int flagsA;
    private static int versionCode;
    private static int seedA;
    private static int siteIndexA;
    private static String[] decodedStrings;
    static {
        // An expression like x >>> n | x << -n rotates an int by n modulo 32, because Java uses
        // only the low five bits of a shift distance; Integer.reverse and Long.reverse reverse the
        // bit order.
        seedA = (0 >>> 12 | 0 << -12) & ~0;
        seedB = Long.reverse(-404139639117136934L);
        seedC = 512 >>> 169 | 512 << ~169 + 1;
        seedD = Long.reverse(-404139639117136934L);
        siteIndexA = 256 >>> 71 | 256 << -71;
        keyPartA = Long.reverse(-5448171221772092454L);
        keyPartB = Long.reverse(5620492334958379008L);
        siteIndexB = Integer.reverse(-1073741824);
        siteMask3 = (-1 >>> 19 | -1 << ~19 + 1) & ~0;
        keyPartC = Long.reverse(-404139639117136934L);
        versionCode = 640 >>> 199 | 640 << -199;
        flagsA = Integer.reverse(Integer.MIN_VALUE);
        flagsB = Integer.reverse(0);
        decodedCount = Integer.reverse(536870912);
        encodedCount = Integer.reverse(536870912);
        // decodedStrings starts with every entry null, and method a treats null as not yet
        // decrypted.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // This must run after both arrays are allocated, since it writes into encodedStrings.
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            decryptKey = 6619485844223567405L;
            // The local key is the stored decryptKey XORed with a fixed mask.
            long key = decryptKey ^ 0x81a3289d71f53512L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Split the 64-bit key into 8 big-endian bytes for the DES key spec
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // For example, with i = 1, key << 8 drops the top byte and >>> 56 moves the second
                // byte down into the low eight bits.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // The initialized cipher is local and is not kept; a bad key or parameters fail here,
            // inside class initialization.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop body runs only once, with i = 0, so case 0 alone fills indices 0 to 3;
            // continue then returns to the loop test, which ends the loop.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = AlgorithmStrings.A("",(byte)105,65);
                        encodedStrings[1] = DescriptorDecoder.A("",(byte)105,65);
                        encodedStrings[2] = StringDecoderE3.B("",(byte)105,66);
                        encodedStrings[3] = StringDecoderD.C("",(byte)105,67);
                        continue;
                    case 1:
                        encodedStrings[0] = StringDecoderD.E("",(byte)105,69);
                        encodedStrings[1] = StringDecoderE.B("",(byte)105,66);
                        encodedStrings[2] = BlockDecoder.F("",(byte)105,70);
                        encodedStrings[3] = BaseDecryptorC.D("",(byte)105,68);
                        continue;
                    case 2:
                        encodedStrings[0] = StringDecoderE2.A("",(byte)105,65);
                        continue;
                    case 4:
                        encodedStrings[0] = CipherStrings.C("",(byte)105,67);
                        continue;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows without wrapping; a non-Error thrown from a static initializer
            // reaches callers as ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolved by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 0x72 and with the same mask used in initEncryptedStrings,
        // and then split into big-endian bytes the same way.
        long derivedKey = key ^ 0x72L ^ 0x81a3289d71f53512L;

        // Each index is decrypted only on its first request, and later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or factory lookup becomes a RuntimeException with a message from
                // StringDecoderH2 and no cause.
                throw new RuntimeException(StringDecoderH2.F("",(byte)116,70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The encoded entry is Base64 text; its decoded bytes are decrypted and read as UTF-8.
            // An index outside the array throws ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

}
