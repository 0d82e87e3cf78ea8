/*
 * Counts the bytes of every inbound and outbound Netty message and reports inbound sizes to a
 * RateLimiter through addPrimary and outbound sizes through addSecondary. Class initialisation
 * fills a one-entry table of Base64 cipher texts, then resolves resolvedString by linking a
 * MutableCallSite to the static decrypting method and invoking it with siteKey and siteSeed. The
 * method decrypts the entry with a DES key derived from the seed and caches the plain text.
 * CallLinkage memoises the call site and the bootstrap handle in a two-slot atomic array, so a
 * link result or a link failure is produced once and reused.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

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

/**
 * Marked sharable, so one instance may sit in many pipelines and every channel it is added to
 * reports into the same RateLimiter.
 */
@ChannelHandler.Sharable
public class TrafficCountingHandler extends ChannelDuplexHandler {

    private static long keySeed;
    /**
     * The shift counts are masked to five bits: 268435456 (2^28) >>>28 is 1, and <<-28 is <<4,
     * which gives 2^32 and overflows to 0, so cacheSize is 1.
     */
    private static int cacheSize = 268435456>>>28|268435456<<-28;
    /**
     * Shifts are masked the same way: 16>>>68 is 16>>>4, which is 1, and 16<<-68 is 16<<28, which
     * overflows to 0, so encryptedCount is 1.
     */
    private static int encryptedCount = 16>>>68|16<<-68;
    public static final String resolvedString;
    /**
     * Integer.reverse(0) is 0, so this is the index into encryptedStrings and decryptedCache that
     * linkSite asks for.
     */
    private static int siteKey = Integer.reverse(0);
    private static String[] encryptedStrings;
    private static long siteSeed = Long.reverse(3199450289503037175L);
    // Must be initialised before the static block resolves the string below
    private static String[] decryptedCache = new String[cacheSize];

    static {
        encryptedStrings = new String[encryptedCount];
        // Must run before linkSite, because the decrypting method reads encryptedStrings[index]
        // and would fail with a null entry.
        initEncryptedStrings();

        String resolved;
        resolved = linkSite(siteKey, siteSeed);

        resolvedString = resolved;
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -1196098791894325720L;
            // Same key derivation as in a(), minus its extra XOR with 0x1c on the incoming seed.
            long tmpSeed = keySeed ^ 0xC2324FEBCD4A9805L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DES key built from the seed's bytes, most significant first
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte)(tmpSeed>>>56);
            for(int i=1; i<8; i++) {
                keyBuf[i] = (byte)((tmpSeed<<(i*8))>>>56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));

            int count_ = 1;

            // count_ is 1, so the loop makes a single pass and only case 0 assigns
            // encryptedStrings[0].
            for(int i=0; i<count_; i++) {
                switch(i) {
                    case 0: encryptedStrings[0] = EncodedEntrySource.decode("", (byte)93, 65); break;
                    case 1: encryptedStrings[0] = FallbackEntrySource.decode("", (byte)93, 69); break;
                    case 2: encryptedStrings[0] = SecondaryEntrySource.decode("", (byte)93, 67); break;
                    case 4: encryptedStrings[0] = SpareEntrySource.decode("", (byte)93, 68); break;
                }
            }
        } catch(Throwable e) {
            // Rethrows the original throwable unwrapped, so a checked failure escapes the static
            // initialiser as itself.
            throw rethrow(e);
        }
    }

    private final RateLimiter trafficSink;

    public TrafficCountingHandler(RateLimiter trafficSink) {
        this.trafficSink = trafficSink;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The size is taken before forwarding, since handlers further along may consume or release
        // the buffer.
        trafficSink.addSecondary(payloadSize(msg));
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Inbound bytes are counted before the message moves up the pipeline, for the same reason
        // as in write.
        trafficSink.addPrimary(payloadSize(msg));
        super.channelRead(ctx, msg);
    }

    /**
     * Bootstrap method with the standard invokedynamic shape (Lookup, name, type): finds a static
     * method of this class by name and adapts it to the requested type inside a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            return new MutableCallSite(
                lookup.findStatic(TrafficCountingHandler.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decode("", (byte)23, 70), TrafficCountingHandler.class.getClassLoader()))
                    .asType(mt));
        } catch(Exception ex) {
              // Lookup or adaptation failures are wrapped, with the requested name and type
              // appended to the message.
              throw new RuntimeException(ErrorPrefixSource.decode("", (byte)23, 66) + s + ErrorSeparatorSource.decode("", (byte)23, 65) + mt.toString(), ex);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XORed with 0x1c and then with the same 64-bit constant as in
        // initEncryptedStrings, split into eight bytes, most significant first.
        long tmpSeed = seed ^ 0x1cL;
        tmpSeed ^= 0xC2324FEBCD4A9805L;
        // Decryption runs only on a cache miss, so repeated calls for one index return the same
        // String instance.
        if(null==decryptedCache[index]) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception ex) {
                throw new RuntimeException(CipherErrorSource.decode("", (byte)108, 67));
            }
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte)(tmpSeed>>>56);
            for(int i=1; i<8; i++) {
                keyBuf[i] = (byte)((tmpSeed<<(i*8))>>>56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted with doFinal and read as UTF-8 before
            // it is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Reports readable bytes for buffers and buffer holders and the full transfer count for file
     * regions, without changing reader indexes.
     */
    private long payloadSize(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        // Any other message type counts as zero bytes but is still passed along.
        return 0L;
    }

    /**
     * The generic type parameter lets a checked Throwable be thrown without a throws clause, and
     * the RuntimeException return type allows "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSite(int arg0, long arg1) {
        // Slot 0 holds the linked call site or the LinkageError from the first attempt.
        CallLinkage linked = CallLinkage.cache.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError le) {
                linked = CallLinkage.keep(0, null, le);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String signature, which site() checked
            // against decryptType(), and the String cast keeps the call's return type exact.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallLinkage.propagate(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap MethodHandle or the error from resolving it.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cache.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(TrafficCountingHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                // Reflective failures are turned into the matching LinkageError, so the stored
                // failure can be rethrown by get().
                linked = CallLinkage.keep(1, null, CallLinkage.failure(roe));
            } catch (LinkageError le) {
                linked = CallLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

        private static final class CallLinkage {

            /**
             * Index 0 is used by linkSite and index 1 by bootstrapHandle.
             */
            static final AtomicReferenceArray<CallLinkage> cache = new AtomicReferenceArray<>(2);

            final Object value;
            final LinkageError error;

            CallLinkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            static CallLinkage keep(int id, Object value, LinkageError error) {
                // compareAndSet keeps only the first stored result, and reading the slot back
                // makes racing threads all use that winner.
                cache.compareAndSet(id, null, new CallLinkage(value, error));
                return cache.get(id);
            }

            /**
             * A stored failure is rethrown on each access instead of retrying the link.
             */
            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }

            /**
             * Invokes the bootstrap method, then requires a CallSite whose target type equals
             * args[2], the requested MethodType.
             */
            static CallSite site(MethodHandle bsm, Object ... args) {
                Object cs = null;
                try {

                    cs = bsm.invokeWithArguments(args);

                    if (!(cs instanceof CallSite)) {
                        throw new ClassCastException();
                    }

                    // A mismatch here would otherwise show up later as a failure in invokeExact.
                    if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }

                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError((Throwable) t);
                }
                return (CallSite) cs;
            }

            /**
             * Checks that the bootstrap method takes at least two parameters with a Lookup first,
             * calls it, then casts the result to the class passed as args[2].
             */
            static Object constant(MethodHandle bsm, Object ... args) {
                Object res = null;
                try {

                    if (bsm.type().parameterCount() < 2
                            || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }

                    res = bsm.invokeWithArguments(args);
                    // identity(type).invoke converts the result to that type, or throws
                    // ClassCastException, which is wrapped below.
                    res = MethodHandles.identity((Class) args[2]).invoke(res);

                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError((Throwable) t);
                }
                return res;
            }

            /**
             * A LinkageError cause is returned as it is; otherwise the exception type picks the
             * error, defaulting to IncompatibleClassChangeError.
             */
            static LinkageError failure(ReflectiveOperationException roe) {
                if (roe.getCause() instanceof LinkageError) {
                    return (LinkageError) roe.getCause();
                } else {
                    LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
                    if (roe instanceof IllegalAccessException) {
                        le = new IllegalAccessError(roe.getMessage());
                    }
                    if (roe instanceof NoSuchMethodException) {
                        le = new NoSuchMethodError(roe.getMessage());
                    }
                    if (roe instanceof NoSuchFieldException) {
                        le = new NoSuchFieldError(roe.getMessage());
                    }
                    // The cause is the exception's own cause if it has one, otherwise the
                    // reflective exception itself.
                    le.initCause(roe.getCause() == null ? roe : roe.getCause());
                    return le;
                }
            }

            /**
             * Throws t unchanged through the generic parameter; the return type only lets callers
             * write throw propagate(t).
             */
            static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
                throw (T) t;
            }

        }

}
