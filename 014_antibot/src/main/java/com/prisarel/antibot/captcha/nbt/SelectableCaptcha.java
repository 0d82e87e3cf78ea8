/*
 * Implements a captcha NBT tag that holds one int code, written and read as four bytes, and
 * fetches its text labels at run time from a small table of encrypted strings. The static
 * initializer fills encodedStrings through helper decoder classes. The text getters each go
 * through a lazily built call site, cached in Linkage.cells, whose target is obtained through c.
 * That target decrypts a table entry by index and key seed and then keeps the result in
 * decryptedCache. The flag fields turn the code into booleans, so code 0 reads as false and any
 * other code as true.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder104;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.Descriptor;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoderJ;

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

public class SelectableCaptcha extends NbtTag {

    /**
     * Assigned in initStrings5 before the decrypting cipher is built; it is the seed from which
     * that method derives its key.
     */
    private static long cipherKey;
    /**
     * Base64 ciphertexts indexed by the int passed to the string sites; the static block sizes
     * this array to 4 before initStrings5 fills it.
     */
    private static String[] encodedStrings;
    /**
     * One decrypted string per slot of encodedStrings, filled lazily by a; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int decryptedCacheSize;
    private static int encodedStringsSize;

    /**
     * Integer.reverse moves bit 31 to bit 0, so trueCode is 1 and falseCode is 0.
     */
    private static int trueCode = Integer.reverse(Integer.MIN_VALUE);
    private static int falseCode = Integer.reverse(0);
    /**
     * Both shifts of 0 give 0, so errorIndex picks slot 0, the prefix for read-error messages.
     */
    private static int errorIndex = (0 >>> 151 | 0 << -151) & ~0;
    private static long errorKey3 = Long.reverse(-6312749736477977735L);
    /**
     * Reverses to 1, the slot used by getValue; descriptionIndex reverses 2^30 to 2.
     */
    private static int textIndex = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Only the XOR of this pair reaches the string site; the description pair holds the same two
     * constants, so both getters pass the same seed.
     */
    private static long textKeyHigh = Long.reverse(4784119745362924409L);
    private static long textKeyLow = Long.reverse(-1585267068834414592L);
    private static int descriptionIndex = Integer.reverse(1073741824);
    private static long descriptionKeyHigh = Long.reverse(4784119745362924409L);
    private static long descriptionKeyLow = Long.reverse(-1585267068834414592L);
    /**
     * Shift distances are taken mod 32: 768 >>> 8 is 3 and 768 << 24 overflows to 0, giving 3,
     * while hintMask is all ones, so getTypeName reads slot 3.
     */
    private static int hintIndex = 768 >>> 40 | 768 << -40;
    private static int hintMask = -1 >>> 21 | -1 << -21;
    private static long hintKey = Long.reverse(-6312749736477977735L);
    /**
     * 1572864 is 3 << 19; shifting right by 211 mod 32 = 19 gives 3, and the left shift by 13
     * overflows to 0, so typeId returns 3.
     */
    private static int fixedSize = (1572864 >>> 211 | 1572864 << ~211 + 1) & ~0;
    /**
     * Shifting 1 by 160 mod 32 = 0 either way leaves 1. The *Flags* fields are tested only on bit
     * 0, so 1 means true and 0 means false.
     */
    private static int trueFlagsA = 1 >>> 160 | 1 << ~160 + 1;
    private static int falseFlagsA = Integer.reverse(0);
    private static int trueFlagsB = Integer.reverse(Integer.MIN_VALUE);
    private static int falseFlagsB = Integer.reverse(0);
    private static int equalFlags = Integer.reverse(Integer.MIN_VALUE);
    private static int unequalFlags = Integer.reverse(0);

    /**
     * The only per-instance state: it is serialized by write and drives every getter, equals and
     * hashCode.
     */
    public final int code;

    /**
     * Maps true to code 1 and false to code 0 through the constants above.
     */
    public SelectableCaptcha(boolean isTrue) {
        this(isTrue ? trueCode : falseCode);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(code);
    }

    @Override
    public boolean isFinal() {
        if (getCode() != 0) {
            return (trueFlagsA & 1) != 0;
        }

        return (falseFlagsA & 1) != 0;
    }

    @Override
    public String getValue() {
        return valueSite(textIndex, textKeyHigh ^ textKeyLow) + getCode();
    }

    @Override
    public int getDepth() {
        return getCode();
    }

    @Override
    public int typeId() {
        return fixedSize;
    }

    @Override
    public int normalizeSigned(int value) {
        return getCode();
    }

    @Override
    public boolean normalizeBoolean(boolean value) {
        if (getCode() != 0) {
            return (trueFlagsB & 1) != 0;
        }

        return (falseFlagsB & 1) != 0;
    }

    /**
     * Reads slot 2 with the same seed that getValue uses.
     */
    public String getDescription() {
        return descriptionSite(descriptionIndex, descriptionKeyHigh ^ descriptionKeyLow);
    }

    public SelectableCaptcha(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return (equalFlags & 1) != 0;
        }

        return o instanceof SelectableCaptcha && ((SelectableCaptcha)o).code == code ? (equalFlags & 1) != 0 : (unequalFlags & 1) != 0;
    }

    /**
     * An IOException is not propagated. It becomes a CaptchaMessage built from the slot 0 string
     * and the exception message, so callers always get a tag back.
     */
    public static NbtTag read(DataInputStream in) {
        try {
            return new SelectableCaptcha(in.readInt());
        } catch (IOException e) {
            return new CaptchaMessage(readSite(errorIndex, errorKey3) + e.getMessage());
        }
    }

    @Override
    public String getTypeName() {
        return typeNameSite(hintIndex & hintMask, hintKey);
    }

    /**
     * Used as the bootstrap by the string sites. It finds a static method of this class by a
     * decoded name and descriptor, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. Any lookup failure becomes a RuntimeException that names the requested name
     * and type.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(SelectableCaptcha.class, (new String(new byte[]{(byte)97}, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(StringDecoder7.A("\u00c3\u00e5\u00e7\u00c7\u00eb\u010a\u0102\u0118\u0104\u00d3\u0111\u0107\u0115\u010f\u00d8\u00fd\u011f\u011e\u0116\u011c\u0116\u00eb", (byte)14, (byte)65), SelectableCaptcha.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder9.B("\u00fe\u010b\u010a\u00cd\u010d\u0109\u0104\u010d\u0118\u0107\u00d4\u0107\u0115\u011c\u0112\u010c\u011a\u0120\u00dc\u0111\u0110\u0120\u0125\u0115\u011b\u0115\u00e4\u0124\u0119\u012c\u00e8\u045d\u0480\u044f\u0476\u0486\u045f\u0484\u0487\u0481\u00fd", (byte)14, (byte)66) + name + ErrorMessages.F("\u0504", (byte)14, (byte)70) + methodType.toString(), e);
        }
    }

    @Override
    public int hashCode() {
        return code;
    }

    // Looked up by name from the bootstrap method c.
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The parameter list matches stringSiteType, (int, long) returning String, which is the
        // type every site checks.
        byte[] key = new byte[8];
        // The incoming seed is mixed with fixed constants before it is split into key bytes.
        keySeed ^= 87L ^ 0x17c13b9384be9806L;
        // Decryption happens only on the first request for an index. Later calls return the cached
        // string, whatever seed they pass.
        if (decryptedCache[index] == null) {
            final byte[] combined = (new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103});
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(combined, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Descriptor.D("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u04b8\u04b7\u04c7\u04cc\u04bc\u04c2\u04bc\u048b\u04cb\u04c0\u04d3\u048f\u0804\u0827\u07f6\u081d\u082d\u0806\u082b\u082e\u0828", (byte)47, (byte)68));
            }
            // Splits the 64-bit seed into eight key bytes, most significant first: key[i] is byte
            // i counted from the top.
            key[0] = (byte)(keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key goes through a DES key spec, and the IV is
            // eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before it is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Runs once from the static block; it needs encodedStrings to be allocated already, since it
     * writes slots 0 to 3.
     */
    private static void initStrings5() {
        try {
            cipherKey = -7005258485133138366L;
            long keySeed = cipherKey ^ 0x17c13b9384be9806L;
            byte[] combined = (new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103});
            Cipher cipher = Cipher.getInstance(new String(combined, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte)(keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // n is 1, so the loop runs once with i = 0, and case 0 fills all four slots.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        String s = "\u0544\u0529\u0525\u0546\u053d\u0509\u0547\u050d\u0554\u054e\u0525\u050e\u052b\u0544\u0523\u0552\u0545\u0533\u051d\u0554\u054e\u0540\u055e\u052d\u055a\u0536\u0552\u0566\u055f\u056a\u053f\u0523\u051e\u0541\u055a\u0549\u0543\u053d\u052a\u056b\u0554\u0546\u056b\u0550\u054b\u0549\u0576\u0559\u0552\u053b\u0538\u0548\u0573\u056f\u0546\u0547";
                        byte const0 = 23;
                        encodedStrings[0] = StringDecoderJ.F(s, const0, (byte)70);
                        encodedStrings[1] = StringDecoder03.B("\u0115\u0104\u00df\u00fa\u00e1\u0128\u012c\u00eb\u0126\u00e5\u00e7\u00f5", const0, (byte)66);
                        encodedStrings[2] = StringDecoder3.D("\u0445\u046e\u0475\u0461\u046c\u0447\u044d\u0434\u043a\u047d\u0434\u0442", const0, (byte)68);
                        encodedStrings[3] = StringDecoder10.E("\u051e\u0547\u054e\u053a\u0545\u0520\u0526\u050d\u0513\u0556\u050d\u051b", const0, (byte)69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder104.B("\u011e\u0103\u00ff\u0120\u0117\u00e3\u0121\u00e7\u012e\u0128\u00ff\u00e8\u0105\u011e\u00fd\u012c\u011f\u010d\u00f7\u012e\u0128\u011a\u0138\u0107\u0134\u0110\u012c\u0140\u0139\u0144\u0119\u00fd\u00f8\u011b\u0134\u0123\u011d\u0117\u0104\u0145\u012e\u0120\u0145\u0120\u0145\u011b\u010d\u0146\u0112\u010e\u010e\u0146\u012d\u0159\u0120\u0121", (byte)23, (byte)66);
                        String s = "\u050b\u0508\u0547\u053c\u0529\u050c\u0553\u0553\u0532\u0534\u052e\u051b";
                        byte const0 = 23;
                        encodedStrings[1] = StringDecoder1.E(s, const0, (byte)69);
                        encodedStrings[2] = StringDecoder14.F("\u0536\u0508\u0538\u0528\u051b\u0519\u0524\u0528\u0523\u054b\u0516\u0542\u0545\u052b\u0545\u0534\u0515\u050f\u053a\u0553\u0553\u0539\u0526\u0527", const0, (byte)70);
                        encodedStrings[3] = StringDecoder3.E("\u054d\u052c\u050c\u051b\u0547\u0511\u050a\u0509\u0555\u054c\u054d\u0551\u0523\u0541\u054a\u0523\u055a\u051b\u054f\u0531\u0555\u055f\u0526\u0527", const0, (byte)69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder1.F("\u051d\u053b\u051d\u0546\u0544\u050f\u050a\u052a\u051c\u053f\u0546\u0509\u0529\u054e\u0545\u0555\u0524\u0559\u054e\u0536\u052a\u055f\u0526\u0527", (byte)23, (byte)70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = Descriptor.F("\u052d\u0509\u0528\u0523\u051f\u053a\u0531\u054a\u050b\u050d\u0546\u0556\u0535\u052c\u0548\u0539\u0517\u0526\u0533\u0554\u055f\u0529\u0526\u0527", (byte)23, (byte)70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it. The RuntimeException return type
     * lets callers write throw rethrow(e) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0 of Linkage.cells; valueSite, readSite and typeNameSite follow the same pattern
     * with cells 2, 3 and 4.
     */
    private static String descriptionSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments become lookup, name and type for c; Linkage.site checks the
                // returned target against stringSiteType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static types (int, long) returning String, which the
            // cast and the parameter types here supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to c itself, shared by all four string sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The name is the character c, and bootstrapType is c's own signature, so
                // findStatic resolves that method.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SelectableCaptcha.class, "\u0063", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are turned into the LinkageError that the Java linker would
                // have raised, and are cached like any other outcome.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning Object, matching the parameters of c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType methodType = MethodType.methodType(Object.class, parameterTypes);
        return methodType;
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        MethodType methodType = MethodType.methodType(String.class, parameterTypes);
        return methodType;
    }

    /**
     * Same pattern as descriptionSite on cell 2, serving getValue.
     */
    private static String valueSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 3, serving the error message in read.
     */
    private static String readSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern on cell 4, serving getTypeName.
     */
    private static String typeNameSite(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    static {
        // Integer.reverse(2^29) is 2^2, so both arrays get four slots, one per entry written in
        // initStrings5.
        encodedStringsSize = Integer.reverse(536870912);
        decryptedCacheSize = Integer.reverse(536870912);
        decryptedCache = new String[decryptedCacheSize];
        encodedStrings = new String[encodedStringsSize];
        // Must run after both arrays exist, or initStrings5 and a would index null arrays.
        initStrings5();
    }

    /**
     * A cache cell holding either a resolved value or the LinkageError raised while resolving it.
     * A failed link therefore fails the same way on every later call instead of being retried.
     */
    private static final class Linkage {

        /**
         * Slot 1 holds the handle to c, and slots 0, 2, 3 and 4 hold the four call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored, so when threads race only one result is
         * kept, and every caller gets that stored cell back rather than its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached error on every call; otherwise it returns the cached value, which may
         * be null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The third argument must be the requested MethodType. A result that is not a CallSite, or
         * whose target type differs from it, is rejected. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result is passed through an identity handle of the class in args[2],
         * which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle callThrough = MethodHandles.identity((Class<?>) args[2]);
                    return callThrough.invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the reflective exception wraps a LinkageError, that is returned as is. Otherwise the
         * exception type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                // The new error's cause is the original cause when there is one, else the
                // reflective exception itself.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * Like rethrow, it lets invocation failures from the call sites escape unwrapped, checked
         * exceptions included.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
