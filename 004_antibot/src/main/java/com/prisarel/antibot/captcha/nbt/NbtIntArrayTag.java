/*
 * Holds a length-prefixed array of ints as a packet: read builds it from a stream and write sends
 * it back in the same format, with the count first and then each int. The tag name, type name,
 * read error prefix and description text are not stored as literals. Each comes from a static
 * helper that links a call site on first use, and that site ends in method a. Method a decrypts a
 * string set up by initTables when the class loads, then caches it. Call sites and decrypted
 * strings are created lazily and cached in static arrays shared by all instances.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderH;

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

public class NbtIntArrayTag extends AbstractPacket {
    /**
     * Cache of decrypted strings, filled slot by slot by a; a null slot means that string has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Encoded inputs for a, filled once by initTables during class initialisation.
     */
    private static String[] encodedStrings;

    private static long cipherKey;

    /**
     * Sizes decodedStrings; any index passed to a must fit both this array and encodedStrings.
     */
    private static int decodedSize = Integer.reverse(536870912);

    private static int encodedSize = (2 >>> 127 | 2 << -127) & ~0;

    private static int startIndex = Integer.reverse(0);

    private static int startOffset = (0 >>> 9 | 0 << -9) & ~0;

    private static int intSize = Integer.reverse(536870912);

    private static int typeId = (-1342177280 >>> 28 | -1342177280 << -28) & ~0;

    private static int nameKind = Integer.reverse(-1073741824);

    /**
     * Passed unchanged to siteTagName; the type, error and description seeds are instead formed by
     * XOR-ing an A and B pair at each call.
     */
    private static long nameSeed = Long.reverse(8669262501341387026L);

    private static int typeKind = Integer.reverse(1073741824);

    private static long typeSeedA = Long.reverse(-3292298108954650350L);

    private static long typeSeedB = Long.reverse(-6196953087261802496L);

    private static int errorKind = Integer.reverse(0);

    private static long errorSeedA = Long.reverse(-3292298108954650350L);

    private static long errorSeedB = Long.reverse(-6196953087261802496L);

    private static int descKind = Integer.reverse(Integer.MIN_VALUE);

    private static long descSeedA = Long.reverse(-3292298108954650350L);

    private static long descSeedB = Long.reverse(-6196953087261802496L);

    /**
     * Only the lowest bit of this and the three flags below matters; hasIndex and equals return
     * that bit as their boolean.
     */
    private static int inRangeFlag = (64 >>> 166 | 64 << -166) & ~0;

    private static int outOfRangeFlag = Integer.reverse(0);

    private static int equalFlag = (4096 >>> 236 | 4096 << -236) & ~0;

    private static int notEqualFlag = Integer.reverse(0);

    static {
        // The arrays must exist before initTables writes into encodedStrings, so this order cannot
        // be swapped.
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        initTables();
    }

    public final int[] data;

    @Override
    public boolean hasIndex(int index) {
        // Indexes up to and including data.length take the in-range flag's bit; anything larger
        // takes the out-of-range flag's bit.
        return index <= this.data.length ? (inRangeFlag & 0x1) != 0 : (outOfRangeFlag & 0x1) != 0;
    }

    /**
     * Bootstrap for the string call sites: it finds the static method a, adapts it with asType to
     * the type each site asks for, and wraps it in a MutableCallSite. Any lookup failure becomes a
     * RuntimeException that carries the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(NbtIntArrayTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI2.decodeDescriptor("", (byte)45, 66), NbtIntArrayTag.class
                        .getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte)45, 69) + name + StringDecryptorB.decodeMessage("", (byte)45, 66) + type

                    .toString(), ex);
        }
    }

    @Override
    public int[] echoInts(int[] ids) {
        // The argument is ignored; the caller receives the live backing array itself, so changes
        // made through it alter this tag.
        return this.data;
    }

    @Override
    public int[] getData() {
        return this.data;
    }

    public String getTagName() {
        return siteTagName(nameKind, nameSeed);
    }

    @Override
    public String getTypeName() {
        return siteTypeName(typeKind, typeSeedA ^ typeSeedB);
    }

    @Override
    public int getType() {
        return typeId;
    }

    /**
     * Sets cipherKey, then derives a mixed key and turns it into 8 bytes, most significant first.
     * It starts a cipher in mode 2, which is Cipher.DECRYPT_MODE, with an all-zero IV, and fills
     * encodedStrings. Because rounds is 1, only case 0 runs, and it fills slots 0 to 3. Every
     * failure is rethrown unchecked, so a problem here fails class initialisation.
     */
    private static void initTables() {
        try {
            cipherKey = 5231644052190327371L;
            long cipherKeyMix = cipherKey ^ 0x11CD7D8EEEB984C0L;
            Cipher cipherStr = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactoryStr = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(cipherKeyMix >>> 56L);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i and then right by 56 isolates byte i counting from the top;
                // for i = 1 this is bits 55 to 48 of the key.
                keyBytes[i] = (byte)(int)(cipherKeyMix << i * 8 >>> 56L);
            }
            cipherStr.init(2, keyFactoryStr.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderQ.decode("", (byte)121, 67);
                        encodedStrings[1] = StringDecoderD.decode("", (byte)121, 67);
                        encodedStrings[2] = StringDecoderI.decode("", (byte)121, 70);
                        encodedStrings[3] = StringDecoderI2.decode("", (byte)121, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecryptorB.decode("", (byte)121, 67);
                        encodedStrings[1] = StringDecoderE.decode("", (byte)121, 69);
                        encodedStrings[2] = StringDecoderD.decode("", (byte)121, 67);
                        encodedStrings[3] = StringDecoder9.decode("", (byte)121, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderH.decode("", (byte)121, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB.decode("", (byte)121, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Resolved by name ("a") from bootstrap, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x55L ^ 0x11CD7D8EEEB984C0L;
        if (decodedStrings[index] == null) {
            Cipher cph;
            SecretKeyFactory skf;
            try {
                cph = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorP.decode("", (byte)94, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56L);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56L);
            }
            cph.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cph.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public int hashCode() {
        // Hashes the array contents, which matches equals comparing contents with Arrays.equals.
        return Arrays.hashCode(this.data);
    }

    public NbtIntArrayTag(int[] data) {
        this.data = data;
    }

    /**
     * A negative count raises an IOException, and so does a truncated stream. Neither is thrown to
     * the caller; both come back as an NbtCaptchaMessage with the error prefix and the exception
     * message.
     */
    public static AbstractPacket read(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException(Integer.toString(length));
            }
            // The buffer starts at no more than 4096 ints and doubles as it fills, never past the
            // count. A claimed length of 10000 grows 4096 to 8192 to 10000, so a large header
            // alone does not allocate the whole array.
            int[] data = new int[Math.min(length, 4096)];
            for (int i = startIndex; i < length; i++) {
                if (i == data.length) {
                    // The long arithmetic stops the doubled size from overflowing int before it is
                    // capped at length.
                    data = Arrays.copyOf(data, (int)Math.min((long)length, (long)data.length * 2L));
                }
                data[i] = in.readInt();
            }
            return new NbtIntArrayTag(data);
        } catch (IOException e) {
            return new NbtCaptchaMessage(siteReadError(errorKind, errorSeedA ^ errorSeedB) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the count before the elements, matching what read expects.
        out.writeInt(this.data.length);

        for (int i = startOffset; i < this.data.length; i++) {
            out.writeInt(this.data[i]);
        }
    }

    /**
     * Reads the element count and skips count*intSize bytes without storing them; any IOException
     * is silently ignored.
     */
    static void skipPayload(DataInputStream in) {
        try {
            in.skipBytes(in.readInt() * intSize);
        } catch (IOException e) {
        }
    }

    public int[] toIntArray() {
        return this.data;
    }

    @Override
    public String describe() {
        // The description is the decoded prefix followed by the element count.
        return siteDescribe(descKind, descSeedA ^ descSeedB) + this.data.length;
    }

    @Override
    public boolean equals(Object other) {
        // Returns the equal flag's bit when other is this same object, or another NbtIntArrayTag
        // with equal contents, and the not-equal flag's bit otherwise.
        return this != other && (!(other instanceof NbtIntArrayTag) || !Arrays.equals(((NbtIntArrayTag)other).data, this.data)) ? (notEqualFlag & 0x1) != 0 : (equalFlag & 0x1) != 0;
    }

    /**
     * Because of erasure, the cast to T is never checked, so any Throwable, checked ones included,
     * propagates unchanged. The RuntimeException return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
        throw (T)thr;
    }

    /**
     * Cell slot 0 caches the linked call site for the tag name. A LinkageError raised while
     * linking is stored too, so later calls throw it again without retrying.
     */
    private static String siteTagName(int kind, long seed) {
        CallSiteCache c = CallSiteCache.cells.get(0);
        if (c == null)
            try {
                c = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(0, null, e);
            }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(kind, seed);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method with the bootstrapType signature. All four
     * site helpers share it, and each reflective failure is converted to a LinkageError by
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache c = CallSiteCache.cells.get(1);
        if (c == null)
            try {
                c = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NbtIntArrayTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCache.keep(1, null, e);
            }
        return (MethodHandle)c.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every string site takes an int kind and a long seed; invokeExact in the site helpers
     * requires this exact type.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The same as siteTagName but using slot 2.
     */
    private static String siteTypeName(int kind, long seed) {
        CallSiteCache c = CallSiteCache.cells.get(2);
        if (c == null)
            try {
                c = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(2, null, e);
            }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(kind, seed);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * The same pattern using slot 3; only read uses it, when building its error message.
     */
    private static String siteReadError(int kind, long seed) {
        CallSiteCache c = CallSiteCache.cells.get(3);
        if (c == null)
            try {
                c = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(3, null, e);
            }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(kind, seed);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * The same pattern using slot 4, for describe.
     */
    private static String siteDescribe(int kind, long seed) {
        CallSiteCache c = CallSiteCache.cells.get(4);
        if (c == null)
            try {
                c = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(4, null, e);
            }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(kind, seed);
        } catch (Throwable t) {
            throw CallSiteCache.<RuntimeException>pass(t);
        }
    }

    /**
     * A cell holding either a linked value or the LinkageError from linking it; cells has five
     * slots, one per cached link.
     */
    private static final class CallSiteCache {
        final Object value;

        final LinkageError error;

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        CallSiteCache(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteCache keep(int slot, Object v, LinkageError e) {
            // compareAndSet keeps whichever cell was stored first; a thread that loses the race
            // gets the winner's cell back, so all callers see one result.
            cells.compareAndSet(slot, null, new CallSiteCache(v, e));
            return cells.get(slot);
        }

        Object get() {
            // A stored failure is thrown on every access rather than retried.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type. It checks that the result is a
         * CallSite whose target has exactly the requested type (args[2]). Errors pass through, and
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Demands a bootstrap with at least two parameters and Lookup first. The result is passed
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is reused as it is. Otherwise the matching error is chosen, with
         * IncompatibleClassChangeError as the default, and given the original cause or the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
