/*
 * Holds an int array as a captcha packet and moves it over data streams. writeTo emits a count
 * followed by each element, and readValues reads the same layout back, turning any read failure
 * into a CaptchaText carrying an error message. Its text members (label, hint, description, error
 * prefix) come from four private helpers. Each helper links a call site once, keeps it in a shared
 * CallSiteCache cell, and invokes it with an int and a long drawn from static fields. A static
 * initializer sets those fields and fills the encrypted-string table that method a reads by index,
 * caching each plaintext after first use.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.DescriptorDecoder2;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntArrayPacket extends CaptchaPacket {
    /**
     * These static constants are assigned in the static block, so class initialization sets them
     * before any method reads them; equals, isInRange, getPacketId and the text lookups all depend
     * on them.
     */
    private static int encryptedSize2;
    private static int intSize;
    private static int writeStart;
    private static int equalResult;
    private static long keyA;
    private static int inRangeResult;
    private static long seedC;
    private static long offsetB;
    private static int cacheSize6;
    private static int seedA;
    private static long keySeed;
    private static String[] decryptedCache3;
    private static long keyD;
    private static int offsetA;
    private static int nameBaseA;
    private static int nameBaseB;
    private static String[] encryptedStrings5;
    private static int unequalResult;
    private static long keyB;
    private static int tag;
    private static long seedB;
    private static int outOfRangeResult;
    private static int versionCode;
    /**
     * Set in its declaration, before the static block runs; readValues starts filling the array at
     * this index.
     */
    private static int readStart = (0 >>> 199 | 0 << -199) & ~0;

    static {
        offsetA = 0 >>> 172 | 0 << ~172 + 1;
        offsetB = Long.reverse(4673803444120199812L);
        keyB = Long.reverse(-5908722711110090752L);
        writeStart = Integer.reverse(0);
        intSize = 268435456 >>> 26 | 268435456 << -26;
        versionCode = 2 >>> 65 | 2 << -65;
        keyA = Long.reverse(-1234919266989890940L);
        seedA = Integer.reverse(1073741824);
        seedB = Long.reverse(4673803444120199812L);
        seedC = Long.reverse(-5908722711110090752L);
        nameBaseA = (3 >>> 224 | 3 << ~224 + 1) & ~0;
        nameBaseB = -1 >>> 159 | -1 << -159;
        keyD = Long.reverse(-1234919266989890940L);
        tag = Integer.reverse(-805306368);
        inRangeResult = Integer.reverse(-2147483648);
        outOfRangeResult = (0 >>> 228 | 0 << -228) & ~0;
        equalResult = Integer.reverse(-2147483648);
        unequalResult = 0 >>> 122 | 0 << -122;
        cacheSize6 = 512 >>> 231 | 512 << ~231 + 1;
        encryptedSize2 = Integer.reverse(536870912);
        // Order matters: cacheSize6 and encryptedSize2 must be assigned before these arrays are
        // sized from them, and both arrays must exist before initStrings2 writes into
        // encryptedStrings5.
        decryptedCache3 = new String[cacheSize6];
        encryptedStrings5 = new String[encryptedSize2];
        initStrings2();
    }

    /**
     * The constructor keeps the caller's array itself, so later changes to it show up in equals,
     * hashCode, writeTo and every accessor.
     */
    public final int[] values;

    public IntArrayPacket(int[] values) {
        this.values = values;
    }

    /**
     * Compares this object to the specified object.
     */
    @Override
    public boolean equals(Object o) {
        // Identical references fall to the equalResult branch. Otherwise, a non-IntArrayPacket or
        // an array mismatch under Arrays.equals picks unequalResult. Only the low bit of the
        // chosen field decides the boolean.
        return this != o && (!(o instanceof IntArrayPacket)
                || !Arrays.equals(((IntArrayPacket) o).values, this.values)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
    }

    /**
     * The argument is ignored; the stored array is returned as is, the same as initStrings and
     * getValues.
     */
    @Override
    public int[] values(int[] inputArray) {
        return values;
    }

    public int[] initStrings() {
        return values;
    }

    public String getLabel() {
        // Passes nameBaseA & nameBaseB as the int and keyD as the long to the cell-0 call site.
        return callGetLabel(nameBaseA & nameBaseB, keyD);
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long keyMix) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is keyMix mixed with two constants, then split big-endian into eight bytes: byte
        // 0 is the top eight bits, and byte i is the key shifted up by 8*i with its top eight bits
        // taken, so byte 7 is the lowest eight bits.
        long key = keyMix ^ 0x75L ^ 0x5ed853f853189994L;
        if (decryptedCache3[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A failure to obtain the cipher or factory becomes a RuntimeException, so the
                // declared checked exceptions come only from key generation, init and doFinal.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.B("", (byte) 79, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted with a zero IV and read as UTF-8. The result
            // is stored, so later calls with the same index skip the cipher work whatever keyMix
            // they pass.
            decryptedCache3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache3[index];
    }

    static void skipPayload(DataInputStream in) {
        try {
            // Reads the element count and skips count times intSize bytes without building an
            // array. An IOException, including end of stream while reading the count, is
            // swallowed, leaving the stream wherever it stopped.
            in.skipBytes(in.readInt() * intSize);
        } catch (IOException ignored) {
        }
    }

    @Override
    public String describe() {
        // Appends the element count to the text returned by the cell-2 call site.
        return callDescribe(versionCode, keyA) + this.values.length;
    }

    public static CaptchaPacket readValues(DataInputStream in) {
        try {
            int size = in.readInt();
            // A negative count is raised as an IOException, so it takes the same CaptchaText path
            // as a truncated stream.
            if (size < 0) {
                throw new IOException("Negative array length: " + size);
            }
            // Starting with at most 1024 slots means a huge claimed count allocates nothing large
            // up front; the array grows only as elements are actually read.
            int[] newValues = new int[Math.min(size, 1024)];

            for (int i = readStart; i < size; i++) {
                if (i >= newValues.length) {
                    // Growth doubles the index but never passes size, computed in long so i * 2
                    // cannot overflow int. For size 3000, the array starts at 1024 slots, grows to
                    // 2048 at i = 1024, then to 3000 at i = 2048, ending exactly at size.
                    newValues = Arrays.copyOf(newValues, (int) Math.min((long) size, Math.max((long) i * 2, (long) i + 1)));
                }
                newValues[i] = in.readInt();
            }

            return new IntArrayPacket(newValues);
        } catch (IOException e) {
            // The error text is the cell-3 call-site result, fed offsetA and offsetB ^ keyB,
            // followed by the exception message.
            return new CaptchaText(callErrorPrefix(offsetA, offsetB ^ keyB) + e.getMessage());
        }
    }

    @Override
    public int getPacketId() {
        return tag;
    }

    @Override
    public int[] getValues() {
        return this.values;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // The layout is a big-endian int count followed by each element as a big-endian int, which
        // is exactly what readValues expects; the element loop starts at writeStart.
        out.writeInt(this.values.length);
        int i = writeStart;

        for (int length = this.values.length; i < length; ++i) {
            out.writeInt(this.values[i]);
        }
    }

    @Override
    public boolean isInRange(int maxSize) {
        // A length of at least maxSize selects inRangeResult and a shorter one selects
        // outOfRangeResult; only the low bit of the chosen field counts.
        return this.values.length >= maxSize ? (inRangeResult & 1) != 0 : (outOfRangeResult & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Hashes the array contents, the same data equals compares with Arrays.equals.
        return Arrays.hashCode(this.values);
    }

    @Override
    public String getHint() {
        // Passes seedA and seedB ^ seedC to the cell-4 call site.
        return callGetHint(seedA, seedB ^ seedC);
    }

    // Sets up the key and fills the table of encrypted strings.
    private static void initStrings2() {
        try {
            // keySeed is stored in its static field first; the key mixes it with the same constant
            // method a uses, then splits it into eight big-endian bytes the same way.
            keySeed = 2397061981886823170L;
            long key = keySeed ^ 0x5ed853f853189994L;

            Cipher desCipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            desCipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int length = 1;

            // Fills encryptedStrings5 with the encoded entries that method a later Base64-decodes
            // and decrypts.
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings5[0] = DescriptorDecoder.D("", (byte) 47, 68);
                        encryptedStrings5[1] = StringDecoderC4.B("", (byte) 47, 66);
                        encryptedStrings5[2] = StringDecoderN.B("", (byte) 47, 66);
                        encryptedStrings5[3] = StringDecoderB4.F("", (byte) 47, 70);
                        break;
                    case 1:
                        encryptedStrings5[0] = DescriptorDecoder2.E("", (byte) 47, 69);
                        encryptedStrings5[1] = StringDecoderF2.F("", (byte) 47, 70);
                        encryptedStrings5[2] = StringDecoderA.C("", (byte) 47, 67);
                        encryptedStrings5[3] = StringDecoderE.D("", (byte) 47, 68);
                        break;
                    case 2:
                        encryptedStrings5[0] = StringDecoderA.E("", (byte) 47, 69);
                        break;
                    case 4:
                        encryptedStrings5[0] = StringDecoderB5.A("", (byte) 47, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer through sneakyThrow, so
            // class initialization fails with it; the JVM wraps non-Error throwables in
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) to Object given by bootstrapType. It
     * finds a static method of this class, adapts it with asType to the requested type and wraps
     * it in a MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException that
     * includes the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(IntArrayPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB4.F("", (byte) 52, 70), IntArrayPacket.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC4.C("", (byte) 52, 67) + name + StringDecoderA2.D("", (byte) 52, 68) + type.toString(), e);
        }
    }

    private static String callGetLabel(int first, long second) {
        // Cell 0 is this helper's slot. The first call links through the bootstrap handle and
        // stores either the site or the LinkageError, so a failed link is rethrown on every later
        // call instead of being retried.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which
            // callSiteType supplies and CallSiteCache.site checks.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Relies on erasure: the cast to T is unchecked, so the original throwable is thrown as is
     * while the compiler sees no checked exception. The declared return value is never produced.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap method handle shared by all four call helpers. A
        // ReflectiveOperationException is converted by failure, so it can be cached as a
        // LinkageError.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IntArrayPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        // get throws the cached error if the lookup failed, before the cast is reached.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        // Must match the (int, long) to String shape used by every invokeExact in the call
        // helpers.
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callDescribe(int first, long second) {
        // Same link-once scheme as callGetLabel, using cell 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String callErrorPrefix(int first, long second) {
        // Same link-once scheme, using cell 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String callGetHint(int first, long second) {
        // Same link-once scheme, using cell 4.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * A five-slot lazy link cache. In the shown calls, each record holds either a linked value or
     * the LinkageError from linking, and a cell is never reset once set.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first record for a cell. A thread that loses
            // the race reads the winner's record, so all callers share one outcome.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // The same error instance is thrown on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type), so index 2 is the expected type. A
                // returned CallSite whose target type differs is rejected. Errors pass through
                // unchanged; any other throwable becomes a BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first. The bootstrap result is
                // passed through identity on the class at arguments[2], which casts it to that
                // class; a failed cast ends as a BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the matching subtype:
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError. Its cause is the original
            // cause, or the exception itself when it has none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked-cast rethrow as sneakyThrow.
            throw (T)thrown;
        }
    }

}
