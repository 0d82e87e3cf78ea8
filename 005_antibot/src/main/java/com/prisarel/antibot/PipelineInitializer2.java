/*
 * Builds the Netty handler pipeline for each new channel on behalf of the ServerPinger owner, and
 * resolves every handler's name at run time. initChannel asks one decryptString helper per handler
 * for its name. The first time a helper runs, it links a MutableCallSite through createCallSite,
 * then invokes that site's target, the static method a. a turns an index and a long into a DES
 * key, Base64-decodes and deciphers encodedStrings[index], and caches the text in decodedStrings.
 * encodedStrings is filled by the static initializer, so the class must finish initializing before
 * any name can be resolved.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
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

class PipelineInitializer2 extends ChannelInitializer<Channel> {
    /**
     * Set at the start of initEncodedStrings and XORed there with a constant to form that method's
     * key.
     */
    private static long cipherSeed;

    /**
     * Supplies the per-channel decoder and is handed to the guard handler of every channel.
     */
    final ServerPinger owner;
    private static long zlibSalt;
    /**
     * Holds Base64 ciphertext that a() reads; any index passed to a() must be valid in both this
     * array and decodedStrings.
     */
    private static String[] encodedStrings;
    private static long inboundSalt;
    private static int encodedCacheSize;
    private static long finalMask;
    private static int decoderIndex;
    /**
     * Lazily filled plaintext cache parallel to encodedStrings; a null slot means that index has
     * not been deciphered yet.
     */
    private static String[] decodedStrings;
    private static int inboundIndex;
    private static long decoderMask;
    private static long readTimeoutSalt;
    private static int stringCacheSize;
    private static long packetSalt;
    /**
     * Integer.reverse(0) is 0, so the read-timeout handler's name comes from slot 0.
     */
    private static int readTimeoutIndex = Integer.reverse(0);
    private static int idleIndex;
    private static long encoderMask;
    private static long readTimeoutMask = Long.reverse(3217950893038828909L);
    private static long encoderSalt;
    private static long packetMask;
    private static long decoderSalt;
    private static int compressFlag;
    private static int readTimeoutSeconds;
    private static int zlibIndex;
    private static int packetIndex;
    private static int encoderIndex;
    private static long inboundMask;
    private static long zlibMask;
    private static int decoderFlag;
    private static int zlibLevel;
    private static int finalIndex;
    private static long idleMask;

    static {
        readTimeoutSalt = Long.reverse(6773413839565225984L);
        // The form x >>> n | x << -n rotates an int right by n, and Java uses only the low five
        // bits of an int shift count; here 254 & 31 is 30, so the value is rotated right by 30.
        // The trailing & ~0 keeps every bit and changes nothing.
        readTimeoutSeconds = (-2147483641 >>> 254 | -2147483641 << -254) & ~0;
        // ~240 + 1 equals -240, so this is the same rotate form, with 240 & 31 = 16.
        inboundIndex = (65536 >>> 240 | 65536 << ~240 + 1) & ~0;
        inboundMask = Long.reverse(3217950893038828909L);
        inboundSalt = Long.reverse(6773413839565225984L);
        idleIndex = (256 >>> 135 | 256 << -135) & ~0;
        idleMask = Long.reverse(8261982475693784429L);
        decoderIndex = 402653184 >>> 27 | 402653184 << ~27 + 1;
        decoderMask = Long.reverse(3217950893038828909L);
        decoderSalt = Long.reverse(6773413839565225984L);
        // Integer.reverse(0) is 0, so decoderFlag != 0 hands false to PacketFrameDecoder.
        decoderFlag = Integer.reverse(0);
        encoderIndex = Integer.reverse(536870912);
        encoderMask = Long.reverse(3217950893038828909L);
        encoderSalt = Long.reverse(6773413839565225984L);
        packetIndex = Integer.reverse(-1610612736);
        packetMask = Long.reverse(3217950893038828909L);
        packetSalt = Long.reverse(6773413839565225984L);
        zlibIndex = (3145728 >>> 179 | 3145728 << ~179 + 1) & ~0;
        zlibMask = Long.reverse(3217950893038828909L);
        zlibSalt = Long.reverse(6773413839565225984L);
        zlibLevel = Integer.reverse(1610612736);
        finalIndex = Integer.reverse(-536870912);
        finalMask = Long.reverse(8261982475693784429L);
        // Likewise 0, so ConnectionTracker receives false.
        compressFlag = Integer.reverse(0);
        stringCacheSize = 65536 >>> 77 | 65536 << ~77 + 1;
        encodedCacheSize = Integer.reverse(268435456);
        // Both caches are sized from these computed counts; encodedStrings needs at least eight
        // slots because initEncodedStrings writes indexes 0 through 7.
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedCacheSize];
        // Must come last, after both arrays exist, or the writes in initEncodedStrings would hit a
        // null array.
        initEncodedStrings();
    }

    /**
     * Builds a decrypting cipher from cipherSeed, then stores the encoded texts in encodedStrings.
     * A failure during cipher setup is rethrown unchanged. Because it escapes the static
     * initializer, the JVM reports it as ExceptionInInitializerError unless it is already an
     * Error, and the class becomes unusable.
     */
    private static void initEncodedStrings() {
        Cipher decipher;
        SecretKeyFactory factory;
        try {
            cipherSeed = -5278398853091027660L;
            long seed = cipherSeed ^ 0x8aceddc04414ac6dL;
            decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            // Fills the key big-endian: byte i takes bits 63-8i down to 56-8i of seed, so a seed
            // of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        } catch (Throwable e) {
            // rethrow lets a checked exception leave this method without a throws clause.
            throw rethrow(e);
        }

        // With exec at 1, the loop body runs once, with i = 0.
        int exec = 1;
        for (int i = 0; i < exec; ++i) {
            switch (i) {
                case 0:
                    // Each slot gets the result of a helper in another class; a() later
                    // Base64-decodes these slots, so each must hold Base64 text.
                    encodedStrings[0] = StringDecryptor2.unscramble("", (byte) 39, 67);
                    encodedStrings[1] = StringDecryptor3.decode("", (byte) 39, 65);
                    encodedStrings[2] = StringDecoderTwo.unmask("", (byte) 39, 68);
                    encodedStrings[3] = DescriptorDecoder.unmask("", (byte) 39, 68);
                    encodedStrings[4] = DecoderFour.unscramble("", (byte) 39, 67);
                    encodedStrings[5] = DecoderNine.unmask("", (byte) 39, 68);
                    encodedStrings[6] = StringCipherZeta.deobfuscate("", (byte) 39, 70);
                    encodedStrings[7] = ErrorMessageDecoder.reveal("", (byte) 39, 69);
                    break;
                case 1:
                    encodedStrings[0] = DecoderFive.deobfuscate("", (byte) 39, 70);
                    encodedStrings[1] = MessageDecoder10.reveal("", (byte) 39, 69);
                    encodedStrings[2] = Base64Decoder.deobfuscate("", (byte) 39, 70);
                    encodedStrings[3] = DecoderThree.deobfuscate("", (byte) 39, 70);
                    encodedStrings[4] = MessageDecoder8.decrypt("", (byte) 39, 66);
                    encodedStrings[5] = StringDecoderSix.decrypt("", (byte) 39, 66);
                    encodedStrings[6] = DecoderFive.reveal("", (byte) 39, 69);
                    encodedStrings[7] = DecoderNine.deobfuscate("", (byte) 39, 70);
                    break;
                case 2:
                    encodedStrings[0] = StringDecryptor2.decrypt("", (byte) 39, 66);
                    break;
                case 4:
                    encodedStrings[0] = StringCipherF.deobfuscate("", (byte) 39, 70);
                    break;
                default:
                    break;
            }
        }
    }

    // Bootstrap for the call sites below; binds them to the static method named "a".
    private static Object createCallSite(final MethodHandles.Lookup lookup, final String dstType, final MethodType type) {
        try {
            // The target's declared type is parsed from a descriptor string and then adapted with
            // asType to the requested type. An adaptation that cannot be made throws here rather
            // than at invocation. LinkageCell.site then checks the returned site against
            // decryptType.
            MutableCallSite callSite = new MutableCallSite(
                    lookup.findStatic(PipelineInitializer2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderTwo.unmask("", (byte) 121, 68), PipelineInitializer2.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // Lookup, parsing or adaptation errors are wrapped with a message that includes the
            // requested name and type.
            throw new RuntimeException(DecoderEleven.reveal("", (byte) 121, 69) + dstType + DecoderTen.decrypt("", (byte) 121, 66) + type.toString(), e);
        }
    }

    PipelineInitializer2(ServerPinger owner) {
        this.owner = owner;
    }

    /**
     * Runs once per new channel. Handlers are appended at the tail in order, so inbound reads pass
     * through them top to bottom. Writes travel from the tail toward the head and so reach the
     * zlib encoder before the handler added just above it. Netty rejects a duplicate handler name,
     * so every resolved name must differ.
     */
    public void initChannel(@Nonnull Channel channel) {
        // One guard instance is created per channel and shared by the frame decoder, its own
        // pipeline slot and the ConnectionTracker, so all three hold the same object.
        ConnectionGuardHandler antiBotHandler = new ConnectionGuardHandler(owner);
        // Names are resolved while the pipeline is built, and a resolution failure throws out of
        // initChannel before the later handlers are added. The idle and final entries pass their
        // mask alone; the others pass mask ^ salt.
        channel.pipeline()
                .addLast(decryptStringG(readTimeoutIndex, readTimeoutMask ^ readTimeoutSalt), new ReadTimeoutHandler(readTimeoutSeconds))
                .addLast(decryptStringF(inboundIndex, inboundMask ^ inboundSalt), new VarIntFrameDecoder())
                .addLast(decryptStringE(idleIndex, idleMask), owner.createDecoder())
                .addLast(decryptStringD(decoderIndex, decoderMask ^ decoderSalt), new PacketFrameDecoder(antiBotHandler, decoderFlag != 0))
                .addLast(decryptStringC(encoderIndex, encoderMask ^ encoderSalt), antiBotHandler)
                .addLast(decryptStringB(packetIndex, packetMask ^ packetSalt), VarIntLengthEncoder.INSTANCE)
                .addLast(decryptStringAB(zlibIndex, zlibMask ^ zlibSalt), new JdkZlibEncoder(ZlibWrapper.ZLIB, zlibLevel))
                .addLast(decryptStringA(finalIndex, finalMask), new ConnectionTracker(antiBotHandler, compressFlag != 0));
    }

    // Looked up by name in createCallSite.
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is the passed value XORed with 0x7a and then with the same constant that
        // initEncodedStrings applies to cipherSeed.
        salt = salt ^ 0x7aL;
        salt = salt ^ 0x8aceddc04414ac6dL;
        // Only the first call for an index deciphers; later calls return the cached text, so the
        // salt passed on later calls is ignored for that index.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderFive.reveal("", (byte) 115, 69));
            }
            // Uses the same big-endian byte layout as initEncodedStrings, and DESKeySpec reads
            // these eight bytes as the key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (salt << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Malformed Base64 raises IllegalArgumentException, and cipher errors propagate as the
            // declared checked exceptions. In either case nothing is cached, so a later call tries
            // again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Java erases T, so the cast is unchecked and the original throwable is thrown as is. The
     * RuntimeException return type only lets callers write throw rethrow(e), so the compiler
     * treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Resolves a string through cell 0: the first call links a call site via bootstrapHandle and
     * stores it, and later calls reuse it. invokeExact requires the argument and return types to
     * match decryptType exactly.
     */
    private static String decryptStringA(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A LinkageError raised during linking is stored too, so every later call rethrows
                // the same error instead of retrying.
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            // Exceptions from the target, including the checked ones that a declares, reach the
            // caller unchanged.
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, which the eight resolvers share.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(PipelineInitializer2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts a reflective lookup error to the matching LinkageError, so
                // get() can throw it without a checked clause.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, which is createCallSite's signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, which is a's signature; LinkageCell.site requires the call
     * site's target to have exactly this type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern, using cell 2. Each resolver has its own cell, so the resolvers link
     * independently and a failure in one does not affect the others.
     */
    private static String decryptStringAB(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptStringB(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptStringC(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptStringD(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptStringE(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptStringF(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same linking pattern, using cell 8.
     */
    private static String decryptStringG(int index, long salt) {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Each slot holds either a linked value or the LinkageError raised while linking it, and keeps
     * the first outcome stored.
     */
    private static final class LinkageCell {
        /**
         * Nine slots: 0 and 2 through 8 for the eight resolvers, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(9);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a cell only while the slot is empty. If two threads race,
            // both return whichever cell was stored first, and the other result is discarded.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite. Errors pass
         * through unchanged, and any other throwable is wrapped in BootstrapMethodError, as
         * invokedynamic linking reports failures.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType passed by the resolver, so a site with a different
                // target type is rejected before invokeExact could fail on it.
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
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

        /**
         * Maps a reflective failure to the LinkageError the JVM raises for the same problem. A
         * LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkageError = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(error.getMessage());
            // The new error's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Uses the same unchecked-cast throw as rethrow, passing invocation failures through
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
