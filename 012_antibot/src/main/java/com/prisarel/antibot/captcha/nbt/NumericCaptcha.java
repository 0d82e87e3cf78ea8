/*
 * Wraps one double as a tag that reads and writes itself as eight bytes on a data stream, and
 * takes its text values from an encrypted string table. The static initializer computes slot
 * indices and key halves, sizes both tables and fills the ciphertext table. Each text accessor
 * calls through its own lazily linked call site into the static method a, which decrypts one slot
 * on first use and caches the plain text. Call sites, the bootstrap handle and any link failure
 * are stored once in CallSiteLink cells, so a failure to link is thrown again on every later call.
 * Static initialization must finish before any text accessor runs, since a reads both tables.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.ErrorMessageDecoder;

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

public class NumericCaptcha extends NbtTag {
    /**
     * The payload: equals compares it with ==, hashCode hashes its raw bits, and write emits it.
     */
    public final double value;
    /**
     * Shifting zero in either direction gives 0, the slot errorSite decrypts for read failures.
     */
    private static int errorKeyIndex = 0 >>> 242 | 0 << ~242 + 1;
    private static long errorKeyMask = Long.reverse(-7831634511131249195L);
    private static int prefixIndex;
    private static long prefixKeyA;
    private static long prefixKeyB;
    private static int tagIndex;
    private static long tagKeyA;
    private static long tagKeyB;
    private static int labelIndex;
    private static long labelKeyA;
    private static long labelKeyB;
    private static int typeCode;
    private static int equalFlag;
    private static int unequalFlag;
    private static int hashShift;
    private static int cacheSize8;
    private static int stringCount;
    private static String[] decryptedCache;
    private static long desKey;
    private static String[] encryptedStrings;

    /**
     * The argument is ignored; the stored value is returned.
     */
    @Override
    public double identityDouble(double x) {
        return getValue();
    }

    static {
        // Integer.reverse moves the top bit to bit 0, so prefixIndex is 1 and getSuffix uses slot
        // 1.
        prefixIndex = Integer.reverse(Integer.MIN_VALUE);
        prefixKeyA = Long.reverse(5571077979923346901L);
        prefixKeyB = Long.reverse(-2449958197289549824L);
        // Shift distances are taken mod 32: 216 gives 24 and -216 gives 8, so 2^25 >>> 24 is 2 and
        // 2^25 << 8 overflows to 0, leaving tagIndex at 2.
        tagIndex = 33554432 >>> 216 | 33554432 << ~216 + 1;
        // All three key pairs use the same two constants, so every accessor passes a the same
        // combined key and only the slot index differs.
        tagKeyA = Long.reverse(5571077979923346901L);
        tagKeyB = Long.reverse(-2449958197289549824L);
        // Likewise 1536 >>> 9 is 3 and 1536 << 23 overflows to 0, so labelIndex is 3.
        labelIndex = 1536 >>> 233 | 1536 << -233;
        labelKeyA = Long.reverse(5571077979923346901L);
        labelKeyB = Long.reverse(-2449958197289549824L);
        // Bits 29 and 30 reversed land on bits 2 and 1, so getId returns 6; equalFlag becomes 1
        // and unequalFlag 0, which equals reads through their low bit.
        typeCode = Integer.reverse(1610612736);
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        unequalFlag = 0 >>> 255 | 0 << -255;
        // 2^26 reversed is 2^5, so hashCode shifts by 32, folding the high word onto the low word.
        hashShift = Integer.reverse(67108864);
        // 2^29 reversed is 4, so both tables have slots 0 to 3, covering every index the accessors
        // pass.
        cacheSize8 = Integer.reverse(536870912);
        stringCount = Integer.reverse(536870912);

        decryptedCache = new String[cacheSize8];
        encryptedStrings = new String[stringCount];
        // Must come after both arrays exist, since it writes into encryptedStrings.
        initStrings();
    }

    public NumericCaptcha(double value) {
        this.value = value;
    }

    private static void initStrings() {
        try {
            desKey = -6075590540386235726L;
            long mixedKey = desKey ^ 0x7D18A7AB2CCCECC5L;
            Cipher cipher;
            SecretKeyFactory factory;
            final String TRANSFORMATION = new String(new byte[] {}, StandardCharsets.UTF_8);
            final String ALGORITHM = new String(new byte[] {}, StandardCharsets.UTF_8);
            cipher = Cipher.getInstance(TRANSFORMATION);
            factory = SecretKeyFactory.getInstance(ALGORITHM);

            byte[] keyBytes = new byte[8];
            // The long is split big-endian: byte 0 takes bits 63 to 56, and for each later i the
            // left shift by 8*i brings the next byte to the top before >>> 56 extracts it.
            keyBytes[0] = (byte) (mixedKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }

            byte[] ivArray = new byte[8];
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(ivArray));

            // With the count at 1, only case 0 runs and fills all four slots; the other cases are
            // never reached.
            int stringCount = 1;

            for (int i = 0; i < stringCount; ++i) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA4.decode("", (byte) 40, 70);
                        encryptedStrings[1] = StringDecryptorF.decode("", (byte) 40, 70);
                        encryptedStrings[2] = StringDecoderC2.decode("", (byte) 40, 65);
                        encryptedStrings[3] = StringDecoderD.decode("", (byte) 40, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA2.decode("", (byte) 40, 70);
                        encryptedStrings[1] = StringDecoderB3.decode("", (byte) 40, 70);
                        encryptedStrings[2] = ErrorMessageDecoder.decode("", (byte) 40, 67);
                        encryptedStrings[3] = StringDecoderB.decode("", (byte) 40, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder06.decode("", (byte) 40, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 40, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged through
            // rethrow, so class initialization fails.
            throw rethrow(thrown);
        }
    }

    @Override
    public double getDoubleValue() {
        return getValue();
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        // Precedence puts the whole || expression before ?, so the result is true when o is this
        // or another NumericCaptcha with ==-equal values; since NaN == NaN is false, a NaN
        // instance equals only itself.
        return this == o || o instanceof NumericCaptcha && ((NumericCaptcha)o).value == this.value ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Example: 1.0 has bits 0x3FF0000000000000; shifted right 32 that is 0x3FF00000, the XOR
        // leaves a low word of 0x3FF00000, and the cast returns 1072693248.
        long l = Double.doubleToRawLongBits(this.value);
        return (int)(l >> hashShift ^ l);
    }

    public String tag() {
        // Slot 2, decrypted on the first call and cached after that.
        return tagSite(tagIndex, tagKeyA ^ tagKeyB);
    }

    @Override
    public String getName() {
        // Slot 3, by the same path as tag.
        return nameSite(labelIndex, labelKeyA ^ labelKeyB);
    }

    @Override
    public int getId() {
        return typeCode;
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            // readDouble consumes exactly eight big-endian bytes, the layout write produces.
            return new NumericCaptcha(stream.readDouble());
        } catch (IOException e) {
            // A read failure does not propagate: the caller gets an EncodedStrings holding slot
            // 0's text followed by the exception message, so the result is not always a
            // NumericCaptcha.
            return new EncodedStrings(errorSite(errorKeyIndex, errorKeyMask) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeDouble(this.getValue());
    }

    @Override
    public String getSuffix() {
        // Concatenation appends Double.toString of the value, so 2.5 gives slot 1's text followed
        // by "2.5".
        return suffixSite(prefixIndex, prefixKeyA ^ prefixKeyB) + this.getValue();
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int cache, long e) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x7B and a fixed constant, then split into eight key
        // bytes the same way initStrings does.
        long mixedKey = e ^ 0x007BL ^ 0x7D18A7AB2CCCECC5L;
        // Decryption runs once per slot; later calls return the cached string.
        if (decryptedCache[cache] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                final String TRANSFORMATION = new String(new byte[] {}, StandardCharsets.UTF_8);
                final String ALGORITHM = new String(new byte[] {}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(TRANSFORMATION);
                factory = SecretKeyFactory.getInstance(ALGORITHM);
            } catch (Exception ex) {
                // Cipher lookup failures become an unchecked exception with a message built by
                // StringDecoderF.
                throw new RuntimeException(StringDecoderF.decode("", (byte) 62, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (mixedKey << j * 8 >>> 56);
            }

            byte[] ivArray = new byte[8];
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(ivArray));

            // The slot is Base64-decoded, decrypted and read as UTF-8; if any step throws, nothing
            // is cached and the next call tries again.
            decryptedCache[cache] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cache])), StandardCharsets.UTF_8);
        }

        return decryptedCache[cache];
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle, or the error from finding it, and is shared by all
        // four call sites.
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(NumericCaptcha.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so keep can store
                // them and get can rethrow them.
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(ex));
            } catch (LinkageError ex) {
                link = CallSiteLink.keep(1, null, ex);
            }
        }

        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] cls = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        // The bootstrap takes a Lookup, a name and the requested MethodType, and returns the call
        // site as Object.
        return MethodType.methodType(Object.class, cls);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static method a, adapts it to the requested type, and wraps it in a
            // MutableCallSite whose target is that handle.
            Object handle = lookup.findStatic(NumericCaptcha.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte) 41, 68), NumericCaptcha.class.getClassLoader()))
                    .asType(type);
            return new MutableCallSite((MethodHandle) handle);
        } catch (Exception e) {
            // The message carries the requested name and type, so it shows which link failed.
            throw new RuntimeException(StringDecoderJ.decode("", (byte) 41, 69) + name + StringDecoderF.decodeFragment("", (byte) 41, 67) + type.toString(), e);
        }
    }

    private static MethodType stringIntLongType() {
        Class<?>[] cls = new Class<?>[] {
                int.class,
                long.class
        };
        // (int, long) -> String, the type of a and of every invokeExact below.
        return MethodType.methodType(String.class, cls);
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the same throwable is thrown whatever its kind; the
        // RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String suffixSite(int cache, long e) {
        // Cell 0 holds getSuffix's call site, created on the first call by running the bootstrap
        // with this class's lookup and the (int, long) -> String type.
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLink.keep(0, null, ex);
            }
        }

        try {
            // invokeExact needs the exact static type, hence the String cast and the int and long
            // arguments.
            return (String)((CallSite)link.get()).getTarget().invokeExact(cache, e);
        } catch (Throwable ex) {
            // Anything the target throws, including checked decryption exceptions, passes through
            // unchanged.
            throw CallSiteLink.pass(ex);
        }
    }

    private static String errorSite(int cache, long e) {
        // Cell 2, used for read-error text by read.
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLink.keep(2, null, ex);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(cache, e);
        } catch (Throwable ex) {
            throw CallSiteLink.pass(ex);
        }
    }

    private static String nameSite(int cache, long e) {
        // Cell 3, used by getName.
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLink.keep(3, null, ex);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(cache, e);
        } catch (Throwable ex) {
            throw CallSiteLink.pass(ex);
        }
    }

    private static String tagSite(int cache, long e) {
        // Cell 4, used by tag.
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError ex) {
                link = CallSiteLink.keep(4, null, ex);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(cache, e);
        } catch (Throwable ex) {
            throw CallSiteLink.pass(ex);
        }
    }

    // Lazily linked call sites, one cell per site.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final class CallSiteLink {
        // Cells 0, 2, 3 and 4 hold call sites; cell 1 holds the bootstrap handle.
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int idx, Object value, LinkageError error) {
            // Only the first writer for a cell wins; a thread that loses the race gets the
            // winner's link, so each cell keeps one link.
            cells.compareAndSet(idx, null, new CallSiteLink(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                // A stored link failure is thrown again on each use rather than retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a site whose target has any other type is
                // refused.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Requires at least two parameters, the first a Lookup; args[2] must then be a
                // Class, and the bootstrap result is converted to that class through an identity
                // handle.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class<?> type = (Class<?>)args[2];
                return MethodHandles.identity(type).invoke(bsm.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is; otherwise the exception's kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }

            LinkageError linkage = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(ex.getMessage());
            }

            // The cause becomes the original cause when there is one, else the exception itself.
            linkage.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The same erased-cast throw as rethrow, used by the call-site methods.
            throw (T) t;
        }
    }
}
