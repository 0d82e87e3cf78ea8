/*
 * Builds the Netty pipeline for each new channel: a read timeout, FrameDecoder, a zlib decoder,
 * PacketDecoder, the AntiBotHandler, BufferCopyEncoder, a zlib encoder and PacketValidator, added
 * in that order. Each handler's pipeline name is fetched at run time. A decryptSite method lazily
 * links a call site, keeps it in a Linkage cell, and invokes it. The call site's target
 * Base64-decodes and DES-decrypts an entry of encryptedStrings and caches the result in
 * decryptedStrings. The static initializer must size both arrays and fill encryptedStrings before
 * initChannel runs, since every name lookup indexes into them.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.timeout.ReadTimeoutHandler;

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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only the settings field belongs to an instance; every other field is static and shared by all
 * initializers and channels.
 */
class PipelineInitializer extends ChannelInitializer<Channel> {

    /**
     * Each index field below is paired with a key field and passed to one decryptSite call. The
     * index picks a slot in the string arrays, and the key is turned into the DES key by a.
     */
    private static long frameDecoderKey;
    private static long validatorKey;
    private static long copyEncoderKey;
    private static int compressorIndex;
    private static int decryptedCount;
    private static int packetDecoderFlag;
    private static int validatorFlag;
    private static int encryptedCount;
    /**
     * Static field initializers and the static block run in textual order, so timeoutIndex,
     * timeoutKey and readTimeoutSeconds are already set when the block below starts.
     */
    private static int timeoutIndex = Integer.reverse(0);
    private static int compressionLevel;
    private static long keySeed;
    private static int handlerIndex;
    private static String[] decryptedStrings;
    private static int validatorIndex;
    private static long packetDecoderKey;
    /**
     * Given to every AntiBotHandler this initializer creates.
     */
    final ConnectionVerifier settings;
    private static long decompressorKeyMask;
    private static long compressorKey;
    private static long handlerKey;
    private static long decompressorKey;
    private static String[] encryptedStrings;
    private static int copyEncoderIndex;
    private static int frameDecoderIndex;
    private static long timeoutKey = Long.reverse(-5106223457088301248L);
    private static int validatorIndexMask;
    private static int packetDecoderIndex;
    private static int readTimeoutSeconds = Integer.reverse(2013265920);
    private static int decompressorIndex;

    static {
        // Each index set in this block must be less than the array length set at its end, or the
        // lookup in a throws ArrayIndexOutOfBoundsException.
        frameDecoderIndex = 8388608 >>> 247 | 8388608 << -247;
        frameDecoderKey = Long.reverse(-5106223457088301248L);
        decompressorIndex = Integer.reverse(1073741824);
        decompressorKey = Long.reverse(2243651134780348224L);
        decompressorKeyMask = Long.reverse(-6485183463413514240L);
        packetDecoderIndex = (196608 >>> 208 | 196608 << ~208 + 1) & ~0;
        packetDecoderKey = Long.reverse(-5106223457088301248L);
        packetDecoderFlag = 0 >>> 114 | 0 << -114;
        handlerIndex = (8192 >>> 235 | 8192 << -235) & ~0;
        handlerKey = Long.reverse(-5106223457088301248L);
        copyEncoderIndex = 1280 >>> 200 | 1280 << ~200 + 1;
        copyEncoderKey = Long.reverse(-5106223457088301248L);
        compressorIndex = (6291456 >>> 20 | 6291456 << -20) & ~0;
        compressorKey = Long.reverse(-5106223457088301248L);
        compressionLevel = Integer.reverse(1610612736);
        validatorIndex = (57344 >>> 45 | 57344 << -45) & ~0;
        validatorIndexMask = Integer.reverse(-1);
        validatorKey = Long.reverse(-5106223457088301248L);
        validatorFlag = (0 >>> 249 | 0 << -249) & ~0;
        decryptedCount = Integer.reverse(268435456);
        encryptedCount = Integer.reverse(268435456);
        // Both arrays are allocated before initEncryptedStrings writes into encryptedStrings.
        // Their counts come from the same expression, so one index addresses an encrypted entry
        // and its cached plain form.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Bootstrap for the string call sites: binds them to the static decrypt method "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MethodHandle handle = null;
        Exception error = null;
        try {
            handle = caller.findStatic(PipelineInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.B("", (byte) 95, 66), PipelineInitializer.class.getClassLoader()));
            // asType makes the site's target type equal the requested type, which Linkage.site
            // compares against siteType after this returns.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            error = e;
        }
        // Reached only if the lookup or adaptation threw. The message carries the requested name
        // and type, and the caught exception becomes the cause.
        throw new RuntimeException(MessageBundleFour.D("", (byte) 95, 68) + name + CaptionText.C("", (byte) 95, 67) + type.toString(), error);
    }

    PipelineInitializer(ConnectionVerifier settings) {
        this.settings = settings;
    }

    // Decrypts and caches the string at the given index, deriving the DES key from the given long.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants. The second constant is the same one
        // initEncryptedStrings applies to keySeed.
        long derivedKey = key ^ 0x65L ^ 0xb7d819d5c597bbd2L;
        // Decryption runs only the first time an index is requested; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {

            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to get the cipher or key factory becomes an unchecked RuntimeException,
                // so it surfaces on the first lookup.
                throw new RuntimeException(MessageBundleEight.E("", (byte) 51, 69));
            }

            // Splits the 64-bit key into 8 bytes, most significant first: byte i is shifted left
            // i*8 bits, then unsigned right 56. For 0x0102030405060708 and i=2, the left shift
            // gives 0x0304050607080000 and >>>56 gives 3, so keyBytes ends up 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }

            // The stored entry is Base64 text, decoded before doFinal, and the decrypted bytes are
            // read as UTF-8 before caching.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 209485670692996344L;
            // Uses the same fold constant and byte split as a, applied to keySeed.
            long key = keySeed ^ 0xb7d819d5c597bbd2L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With count at 1 the loop body runs once, for i = 0, filling slots 0 through 7 from
            // the helper calls. The array must therefore hold at least eight entries.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = HintText.A("", (byte) 123, 65);
                        encryptedStrings[1] = EncodedTextA.B("", (byte) 123, 66);
                        encryptedStrings[2] = StringDecrypterC.A("", (byte) 123, 65);
                        encryptedStrings[3] = EncodedTextI.B("", (byte) 123, 66);
                        encryptedStrings[4] = ReasonMessages.D("", (byte) 123, 68);
                        encryptedStrings[5] = ErrorTextTable.A("", (byte) 123, 65);
                        encryptedStrings[6] = StringDecrypterC.B("", (byte) 123, 66);
                        encryptedStrings[7] = ProtocolStrings.D("", (byte) 123, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedTextL.C("", (byte) 123, 67);
                        encryptedStrings[1] = DescriptorStrings.C("", (byte) 123, 67);
                        encryptedStrings[2] = EncodedTextO.F("", (byte) 123, 70);
                        encryptedStrings[3] = EncodedTextL.F("", (byte) 123, 70);
                        encryptedStrings[4] = CipherStrings.F("", (byte) 123, 70);
                        encryptedStrings[5] = EncodedTextM.B("", (byte) 123, 66);
                        encryptedStrings[6] = EncodedTextH.D("", (byte) 123, 68);
                        encryptedStrings[7] = ErrorText.E("", (byte) 123, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorStrings.E("", (byte) 123, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ProtocolStrings.C("", (byte) 123, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable leaves unchanged through rethrow. Because this runs during static
            // initialization, a non-Error throwable reaches users of the class as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public void initChannel(@Nonnull Channel channel) {
        // A fresh AntiBotHandler is created per channel. The same object is added to the pipeline
        // and also handed to PacketDecoder and PacketValidator, so all three work with one
        // instance per connection.
        AntiBotHandler verifier = new AntiBotHandler(settings);
        // Inbound events visit handlers head to tail in this order, and outbound writes travel
        // tail to head. Names must be distinct, because Netty's addLast rejects a duplicate name
        // with IllegalArgumentException. Two name arguments are built from field pairs (an XOR of
        // keys and an AND of index and mask), and only the combined value reaches the decrypt
        // method.
        channel.pipeline()
                .addLast(decryptSite7(timeoutIndex, timeoutKey), new ReadTimeoutHandler(readTimeoutSeconds))
                .addLast(decryptSite6(frameDecoderIndex, frameDecoderKey), new FrameDecoder())
                .addLast(decryptSite5(decompressorIndex, decompressorKey ^ decompressorKeyMask), new JdkZlibDecoder(ZlibWrapper.ZLIB))
                .addLast(decryptSite4(packetDecoderIndex, packetDecoderKey), new PacketDecoder(verifier, packetDecoderFlag != 0))
                .addLast(decryptSite3(handlerIndex, handlerKey), verifier)
                .addLast(decryptSite2(copyEncoderIndex, copyEncoderKey), BufferCopyEncoder.INSTANCE)
                .addLast(decryptSite1(compressorIndex, compressorKey), new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionLevel))
                .addLast(decryptSite0(validatorIndex & validatorIndexMask, validatorKey), new PacketValidator(verifier, validatorFlag != 0));
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is while the compiler
        // sees no checked exception. Callers write throw rethrow(...) so flow analysis knows the
        // method ends there.
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        // Cell 0 holds this site's link. The first call builds it through bootstrapHandle and
        // Linkage.site. A LinkageError is stored instead, so later calls rethrow it rather than
        // linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature. The String cast and the
            // argument types supply it, and the target's type was checked against siteType when
            // the site was linked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // The decrypt method's checked exceptions escape unwrapped through pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap method handle shared by all eight decryptSite methods, which
        // use cells 0 and 2 through 8.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PipelineInitializer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to a matching LinkageError, so a cell only
                // ever stores LinkageError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // If the lookup failed, the stored error is thrown here on this and every later call.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapCallSite's parameters: the lookup, a name and the requested type,
        // returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // This is the signature of a and of every decryptSite method, and Linkage.site requires
        // the linked target to have exactly this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        // Same steps as decryptSite0, using cell 2; each site links separately even though all
        // share one bootstrap.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite2(int index, long key) {
        // Same steps as decryptSite0, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite3(int index, long key) {
        // Same steps as decryptSite0, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite4(int index, long key) {
        // Same steps as decryptSite0, using cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String decryptSite5(int index, long key) {
        // Same steps as decryptSite0, using cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        // Same steps as decryptSite0, using cell 7.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        // Same steps as decryptSite0, using cell 8, the last cell of the array.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each cell holding either a value or the linkage error.
    private static final class Linkage {
        /**
         * Nine cells: one for the bootstrap handle and eight for call sites. AtomicReferenceArray
         * lets threads publish a link without locking.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever Linkage was stored first. A thread that loses the race
            // drops its own and returns the stored one, so each cell settles on one value or one
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType, since callers pass lookup, name, type. A
         * result that is not a CallSite, or whose target type differs from it, is rejected. Errors
         * pass through unchanged; anything else is wrapped in BootstrapMethodError, a
         * LinkageError, which the decryptSite methods then store in their cell.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned directly. Otherwise a subclass is picked
            // by exception type, defaulting to IncompatibleClassChangeError; for example,
            // NoSuchMethodException becomes NoSuchMethodError with the same message. The new
            // error's cause is the underlying cause, or the exception itself when it has none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
