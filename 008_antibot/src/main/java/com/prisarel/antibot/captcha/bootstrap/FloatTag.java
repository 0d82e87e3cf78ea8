/*
 * Wraps one float as a tag. It reads the float from a DataInputStream, writes it back out, and
 * returns it from getValue, getAlpha and scale. It also builds display text from a four-entry
 * string table. The table is kept Base64-encoded and DES-encrypted in encryptedValues, which
 * initStrings fills during class initialization. Method a decrypts entries lazily into
 * decryptedValues. The text methods reach a through method handles: each link method builds a
 * MutableCallSite once via bootstrap, caches it in its own Linkage slot, and invokes it with an
 * (int index, long seed) pair taken from static fields.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderF3;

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

public class FloatTag extends NbtTag {

    public final float value;
    public static long cipherKey;
    /**
     * Seed for the error-message entry; it is reversed from the same constant as keyB.
     */
    public static long keyA = Long.reverse(6389669637178071421L);
    /**
     * Rotating 0 by any distance gives 0, so the read-failure text uses table index 0.
     */
    public static int textOffset = 0 >>> 230 | 0 << ~230 + 1;
    /**
     * Rotating -1 stays -1, so masking with maskA leaves an index unchanged.
     */
    public static int maskA = (-1 >>> 132 | -1 << -132) & ~0;
    public static long keyB;
    public static int stringCode;
    public static long keyLow;
    public static long keyHigh;
    public static long bodyKeyHigh;
    public static long bodyKeyLow;
    public static int bodyCode;
    public static int typeCode;
    public static int cacheSize;
    public static int encryptedSize;
    public static String[] decryptedValues;
    public static String[] encryptedValues;
    public static int shiftA;
    public static int maskB;
    public static int equalFlag;
    public static int notEqualFlag;
    
    public static NbtTag readTag(DataInputStream input) {
        try {
            return new FloatTag(input.readFloat());
        } catch (IOException e) {
            // A read failure is not thrown: the caller gets a text tag made of table entry 0
            // followed by the exception message.
            return new NbtCaptchaText(linkErrorMessage(textOffset & maskA, keyA) + e.getMessage());
        }
    }

    public FloatTag(float value) {
        this.value = value;
    }

    public String getTitle() {
        // stringCode evaluates to 2 (16384 is 2^14, rotated right by 173 mod 32 = 13), so this
        // decrypts table entry 2.
        return linkTitle(stringCode, keyHigh ^ keyLow);
    }

    @Override
    public String textBody() {
        // bodyCode evaluates to 3 (12288 rotated right by 204 mod 32 = 12). The key comes from the
        // same two constants as the title's key, so both get the same seed.
        return linkBody(bodyCode, bodyKeyHigh ^ bodyKeyLow);
    }

    @Override
    public String textTail() {
        // shiftA is 2^25 rotated right by 25, which is 1, and maskB is -1, so entry 1 is placed in
        // front of the float's decimal text.
        return linkTail(shiftA & maskB, keyB) + getValue();
    }

    public float getValue() {
        return this.value;
    }


    @Override
    public float getAlpha() {
        return getValue();
    }

    @Override
    public float scale(float factor) {
        // Returns the stored value whatever factor is passed.
        return getValue();
    }

    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        // Writes four bytes in big-endian order, the same layout readTag reads back with
        // readFloat.
        out.writeFloat(getValue());
    }

    @Override
    public int getTypeId() {
        // typeCode evaluates to 5: 20 rotated right by 162 mod 32 = 2.
        return typeCode;
    }

    @Override
    public boolean equals(Object obj) {
        // equalFlag is Integer.reverse(MIN_VALUE) = 1 and notEqualFlag is 0, so these bit tests
        // give true and false.
        if (this == obj) return (equalFlag & 1) != 0;
        if (!(obj instanceof FloatTag)) return (notEqualFlag & 1) != 0;
        // Compares with the primitive != operator, so 0.0f and -0.0f count as equal, and a NaN
        // value never matches another instance.
        return ((FloatTag) obj).value != this.value ? (notEqualFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToRawIntBits(this.value);
    }

    // Looked up by name ("a") from the bootstrap method; decrypts and caches a string table entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with two fixed constants to form the 64-bit value that
        // becomes the DES key bytes.
        long k = seed ^ 0x57L ^ 0x6EA29753FB53BAE2L;
        // Each index is decrypted on its first request and then served from decryptedValues.
        if (decryptedValues[index] == null) {
            Cipher c;
            SecretKeyFactory factory = null;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor7.decrypt("", (byte) 5, 68));
            }
            // Splits the key into 8 bytes, most significant first. Byte i is taken by shifting
            // left 8*i bits, then unsigned-shifting right 56.
            byte[] ks = new byte[8];
            ks[0] = (byte)(k >>> 56);
            for (int i = 1; i < ks.length; i++)
                ks[i] = (byte)(k << i * 8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(ks);
            SecretKey key = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[] {
                    0, 0, 0, 0, 0, 0, 0, 0
            });
            // Mode 2 is Cipher.DECRYPT_MODE.
            c.init(2, key, ivSpec);
            // Base64-decodes the stored entry, decrypts it, then reads the bytes as UTF-8.
            decryptedValues[index] = new String(c.doFinal(Base64.getDecoder().decode(
                    encryptedValues[index])), StandardCharsets.UTF_8);
        }
        return decryptedValues[index];
    }

    public static void initStrings() {
        try {
            cipherKey = -4712849633199180467L;
            // Derives a key the same way as in a, but this cipher is only initialized. The loop
            // below just stores ciphertext strings into encryptedValues.
            long key = cipherKey ^ 0x6EA29753FB53BAE2L;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] ks = new byte[8];
            ks[0] = (byte)(key >>> 56);
            for (int i = 1; i < ks.length; i++)
                ks[i] = (byte)(key << i * 8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(ks);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[] {
                    0, 0, 0, 0, 0, 0, 0, 0
            });
            c.init(2, secretKey, ivSpec);
            // With passes at 1, only case 0 runs. It fills indexes 0 to 3, which matches the table
            // size of 4.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedValues[0] = StringCipherF.unscramble("", (byte) 61, 70);
                        encryptedValues[1] = StringDecoderJ.decode("", (byte) 61, 69);
                        encryptedValues[2] = StringDecoderE.reveal("", (byte) 61, 67);
                        encryptedValues[3] = StringDecoderTwo.deobfuscate("", (byte) 61, 66);
                        break;

                    case 4:
                        encryptedValues[0] = StringDecoderB2.decode("", (byte) 61, 69);
                        break;

                    case 1:
                        encryptedValues[0] = StringDecoderD.decrypt("", (byte) 61, 68);
                        encryptedValues[1] = StringDecryptor7.deobfuscate("", (byte) 61, 66);
                        encryptedValues[2] = StringDecoderE2.decode("", (byte) 61, 69);
                        encryptedValues[3] = StringDecoderF2.unscramble("", (byte) 61, 70);
                        break;

                    case 2:
                        encryptedValues[0] = StringDecoderN2.unscramble("", (byte) 61, 70);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes unchanged and so fails class initialization.
            throw rethrow(thrown);
        }
    }

    static {
        // 33554432 is 2^25; rotating it right by 153 mod 32 = 25 gives 1.
        shiftA = 33554432 >>> 153 | 33554432 << -153;
        maskB = (-1 >>> 65 | -1 << ~65 + 1) & ~0;
        keyB = Long.reverse(6389669637178071421L);
        stringCode = (16384 >>> 173 | 16384 << ~173 + 1) & ~0;
        keyHigh = Long.reverse(-5571890973117965955L);
        keyLow = Long.reverse(-1585267068834414592L);
        bodyCode = (12288 >>> 204 | 12288 << ~204 + 1) & ~0;
        bodyKeyHigh = Long.reverse(-5571890973117965955L);
        bodyKeyLow = Long.reverse(-1585267068834414592L);
        typeCode = (20 >>> 162 | 20 << -162) & ~0;
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = (0 >>> 234 | 0 << -234) & ~0;
        // 536870912 is 2^29; reversing its bits gives 2^2 = 4, so both arrays hold indexes 0 to 3.
        cacheSize = Integer.reverse(536870912);
        encryptedSize = Integer.reverse(536870912);
        decryptedValues = new String[cacheSize];
        encryptedValues = new String[encryptedSize];
        // Runs last because it writes into encryptedValues, which must already be allocated.
        initStrings();
    }

    public static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds the static method a and adapts it with asType to the type the caller asked
            // for. It is wrapped in a MutableCallSite; the descriptor is resolved with this
            // class's loader.
            return new MutableCallSite(caller.findStatic(FloatTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                    StringDecoderF3.decode("", (byte) 59, 69), FloatTag.class.getClassLoader()
            )).asType(type));
        } catch (Exception e) {
            // The rethrown error carries the requested name and type, with the lookup failure as
            // its cause.
            throw new RuntimeException(StringDecoderJ.decrypt("", (byte) 59, 68) + name + StringDecoderC.decode("", (byte) 59, 69) + type.toString(), e);
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw rethrow(t). The unchecked
        // cast lets the original throwable propagate as it is.
        throw (T) thrown;
    }

    private static String linkTail(int id, long key) {
        // Slot 0 caches this method's call site. The first call builds it and later calls reuse
        // it.
        Linkage r = Linkage.cells.get(0);
        if (r == null) {
            try {
                r = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", linkType()), null);
            } catch (LinkageError e) {
                // A link failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                r = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match linkType exactly: int and long arguments
            // and a String result, supplied by the cast. Any mismatch throws
            // WrongMethodTypeException.
            return (String) ((CallSite) (r.get())).getTarget().invokeExact(
                    id, key);
        } catch (Throwable t) {
            // Whatever the target throws, including a's checked crypto exceptions, passes through
            // unwrapped.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, which all four link methods share.
        Linkage r = Linkage.cells.get(1);
        if (r == null) {
            try {
                r = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        FloatTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Converts the reflective exception into a LinkageError so it fits Linkage's error
                // field.
                r = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                r = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) (r.get());
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    private static MethodType linkType() {
        // (int, long) returning String, the shape every link method invokes and that a is adapted
        // to.
        Class<?>[] parameters = new Class[]{int.class, long.class};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    private static String linkErrorMessage(int id, long key) {
        // Same pattern as linkTail, using slot 2.
        Linkage r = Linkage.cells.get(2);
        if (r == null) {
            try {
                r = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", linkType()), null);
            } catch (LinkageError e) {
                r = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) (r.get())).getTarget().invokeExact(
                    id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkTitle(int id, long key) {
        // Same pattern as linkTail, using slot 3.
        Linkage r = Linkage.cells.get(3);
        if (r == null) {
            try {
                r = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", linkType()), null);
            } catch (LinkageError e) {
                r = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) (r.get())).getTarget().invokeExact(
                    id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkBody(int id, long key) {
        // Same pattern as linkTail, using slot 4.
        Linkage r = Linkage.cells.get(4);
        if (r == null) {
            try {
                r = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", linkType()), null);
            } catch (LinkageError e) {
                r = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) (r.get())).getTarget().invokeExact(
                    id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds, for one slot, either a resolved value or the LinkageError raised while resolving it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final class Linkage {

        // Five slots: 0 tail call site, 1 bootstrap handle, 2 error-message site, 3 title site, 4
        // body site.
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot. When threads race, the first result stored
            // wins, and every racer returns that one.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A stored error is thrown on every access, never the value.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type, which sits at args[2].
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first. The result then goes
                // through identity on the class in args[2], which casts or unboxes it to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is
            // the default, and each matching check below replaces it.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            // The cause becomes the original cause if there is one, else the reflective exception
            // itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <Catch extends Throwable> RuntimeException pass(Throwable thrown) throws Catch {
            // Same unchecked-cast rethrow as the outer class uses, returning nothing in practice.
            throw (Catch) thrown;
        }
    }

}
