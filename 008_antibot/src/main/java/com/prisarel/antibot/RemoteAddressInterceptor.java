/*
 * Redirects a Netty connection's recorded remote address to an address supplied by the caller. At
 * class load it resolves a handler class by candidate names, finds a SocketAddress field on it and
 * builds a setter handle for that field. shouldBlock then finds the first pipeline handler of that
 * class and writes the given address into it; if none matches, it logs the pipeline's handler
 * names instead. Text used for class names, log messages and errors comes from accessors that each
 * link a call site on first use, or from a DES-decrypted string cache.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RemoteAddressInterceptor extends ProxyProtocolHandler {

    private static final Class<?> handlerClass;
    private static final MethodHandle setterHandle;

    /**
     * These fields are computed once at class initialisation with bit reversal and rotations, and
     * are used as ids, masks, keys, array sizes and array slots. An expression of the form (x >>>
     * n | x << -n), or with ~n + 1 in place of -n, is a right rotation of x by n, because Java
     * masks int shift distances to five bits.
     */
    private static int positionFormatId = Integer.reverse(0);
    private static int positionFormatMask = Integer.reverse(-1);
    private static long positionFormatKey = Long.reverse(-3443004307175874257L);
    private static int firstPosition = Integer.reverse(0);
    private static int separatorId = Integer.reverse(Integer.MIN_VALUE);
    private static int separatorMask = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
    private static long separatorKey = Long.reverse(-3443004307175874257L);
    private static int formatArgCount = Integer.reverse(Integer.MIN_VALUE);
    private static int formatArgSlot = Integer.reverse(0);
    private static int pipelineHeaderId = Integer.reverse(1073741824);
    private static long pipelineHeaderKeyA = Long.reverse(-6181192880617135825L);
    private static long pipelineHeaderKeyB = Long.reverse(8791026472627208192L);
    private static int resultFlag = (268435456 >>> 60 | 268435456 << -60) & ~0;
    private static int decryptedCount = Integer.reverse(268435456);
    private static int encryptedCount = (512 >>> 198 | 512 << ~198 + 1) & ~0;
    private static int classNameCount = Integer.reverse(1073741824);
    private static int firstNameSlot = (0 >>> 65 | 0 << -65) & ~0;
    private static int firstNameId = 384 >>> 199 | 384 << -199;
    private static long firstNameKeyA = Long.reverse(-6181192880617135825L);
    private static long firstNameKeyB = Long.reverse(8791026472627208192L);
    private static int secondNameSlot = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
    private static int secondNameId = Integer.reverse(536870912);
    private static long secondNameKeyA = Long.reverse(-6181192880617135825L);
    private static long secondNameKeyB = Long.reverse(8791026472627208192L);
    private static int addressFieldIndex = 0 >>> 176 | 0 << ~176 + 1;
    private static int missingFieldId = Integer.reverse(-1610612736);
    private static long missingFieldKey = Long.reverse(-3443004307175874257L);
    private static int setterErrorId = (1572864 >>> 18 | 1572864 << ~18 + 1) & ~0;
    private static long setterErrorKeyA = Long.reverse(-6181192880617135825L);
    private static long setterErrorKeyB = Long.reverse(8791026472627208192L);
    private static int initErrorId = (14336 >>> 43 | 14336 << ~43 + 1) & ~0;
    private static long initErrorKeyA = Long.reverse(-6181192880617135825L);
    private static long initErrorKeyB = Long.reverse(8791026472627208192L);
    private static long spareKey;

    /**
     * decryptedStrings is a per-index cache filled by decryptString; encryptedStrings holds the
     * Base64 input for the same index.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    public RemoteAddressInterceptor(Channel channel) {
        super(channel);
    }

    static {
        // Both arrays are allocated before initStrings() runs and before any string lookup that
        // depends on them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // Locals are used so that each static final field is assigned exactly once after the try,
        // whichever way it ends. If loading stops part way, handlerClass may still be set while
        // setterHandle stays null.
        Class<?> clazz = null;
        MethodHandle setter = null;
        try {
            String[] classNames = new String[classNameCount];
            classNames[firstNameSlot] = firstClassName(firstNameId, firstNameKeyA ^ firstNameKeyB);
            classNames[secondNameSlot] = secondClassName(secondNameId, secondNameKeyA ^ secondNameKeyB);
            // Two candidate names are collected because the handler class's name can differ
            // between server builds.
            clazz = BukkitReflection.getClass(classNames);
            // The field is chosen by its SocketAddress type and its position among fields of that
            // type, not by name.
            Field field = ReflectionHelper.findFieldByIndex(clazz, SocketAddress.class, addressFieldIndex);
            if (field == null) {
                throw new RuntimeException(missingFieldMessage(missingFieldId, missingFieldKey) + clazz.getCanonicalName());
            }
            try {
                setter = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(setterErrorMessage(setterErrorId, setterErrorKeyA ^ setterErrorKeyB), ex);
            }
        } catch (Exception ex) {
            // Every failure here is logged rather than thrown, so class loading still succeeds and
            // shouldBlock simply skips the rewrite when setterHandle is null.
            ConsoleLogger.logError(initErrorMessage(initErrorId, initErrorKeyA ^ initErrorKeyB), ex);
        }

        handlerClass = clazz;
        setterHandle = setter;
    }

    @Override
    public boolean shouldBlock(ChannelHandlerContext channelHandler, InetSocketAddress remoteAddress) {
        try {
            // setterHandle is non-null only if handlerClass was also resolved, so this check also
            // guards the isAssignableFrom call below.
            if (setterHandle != null) {
                ChannelPipeline pipeline = channelHandler.pipeline();
                Object packetHandler = null;
                // Pipeline order is kept, and the first handler whose class is handlerClass or a
                // subclass of it wins.
                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    ChannelHandler value = entry.getValue();
                    if (handlerClass.isAssignableFrom(value.getClass())) {
                        packetHandler = entry.getValue();
                        break;
                    }
                }

                // If no handler matches, nothing is rewritten. Instead the handler names are
                // logged, each numbered by formatting a running index from firstPosition into the
                // position pattern.
                if (packetHandler == null) {
                    StringBuilder builder = new StringBuilder();
                    String position = positionFormat(positionFormatId & positionFormatMask, positionFormatKey);
                    int index = firstPosition;
                    for (String name : pipeline.toMap().keySet()) {
                        builder.append(entryPrefix(separatorId & separatorMask, separatorKey));
                        Object[] args = new Object[formatArgCount];
                        args[formatArgSlot] = index++;
                        builder.append(String.format(position, args)).append(name);
                    }
                    ConsoleLogger.logMessage(pipelineHeader(pipelineHeaderId, pipelineHeaderKeyA ^ pipelineHeaderKeyB) + builder);
                } else {
                    try {
                        // invokeExact needs the call's static type to match exactly. bindTo drops
                        // the receiver parameter, leaving (SocketAddress)void, so the cast from
                        // InetSocketAddress is required. Without it the call would fail with
                        // WrongMethodTypeException.
                        setterHandle.bindTo(packetHandler).invokeExact((SocketAddress) remoteAddress);
                    } catch (Throwable fault) {
                        // Wrapping in Exception lets the Throwable pass through the outer catch
                        // and be rethrown with its original type hidden inside.
                        throw new Exception(fault);
                    }
                }
            }

            return resultFlag != 0;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int i, long l)  throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        // The caller's key is mixed with two fixed constants by XOR before any bytes are taken
        // from it.
        l = l ^ 0x5eL ^ 0x2f11e2dd93b866feL;
        // The cipher work runs only on a cache miss; later calls with the same index return the
        // stored string.
        if (decryptedStrings[i] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {68, (byte) (54 + 15), (byte) (36 + 47),
                        (byte) (15 + 32), (byte) (60 + 7), (byte) (36 + 30), (byte) (14 + 53), (byte) (23 + 24),
                        (byte) (47 + 33), (byte) (52 + 23), (byte) (59 + 8), (byte) (2 + 81), (byte) (24 + 29),
                        (byte) (45 + 35), (byte) (59 + 38), (byte) (21 + 79), (byte) (60 + 40), (byte) (12 + 93), 110,
                        (byte) (80 + 23)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (48 + 35)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ChatStrings.decode("\u0160\u016d\u016c\u012f\u016f\u016b\u0166\u016f\u017a\u0169\u0136\u0169\u0177\u017e\u0174\u016e\u017c\u0182\u013e\u04d0\u04cd\u04d3\u04b6\u04bd\u04de\u04d6\u04cc\u04df\u04e1\u04e1\u04c3\u04d7\u04cf\u04e7", (byte) 63, 65));
            }
            // The eight key bytes are the mixed long in big-endian order. Shifting left by i0 * 8
            // and then unsigned-right by 56 isolates byte i0. For example, 0x0102030405060708L
            // yields 01, 02, 03 through 08.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (l >>> 56);
            for (int i0 = 1; i0 < 8; i0++) {
                desKeyData[i0] = (byte) ((l << i0 * 8) >>> 56);
            }
            // The same eight-byte IV is used for every string, so each index's ciphertext decrypts
            // on its own.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encryptedStrings[i])
                    ),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedStrings[i];
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked Throwable escapes without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(t) for flow
     * analysis, but the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String firstClassName(int id, long key) {
        // Cell 0 caches the linked call site. A LinkageError from linking is also cached, so every
        // later call rethrows that same error instead of retrying.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The linked target has type (int,long)String, matching decoderType(), so invokeExact
            // with an int and a long and a String cast is an exact match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Resolves the static bootstrap method "c" of this class.
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, which all the name accessors share.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(RemoteAddressInterceptor.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so that it
                // can be cached and rethrown the same way as other link errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the standard bootstrap shape, but returning Object. findStatic matches the type
        // exactly, so the target method must declare precisely this signature.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondClassName(int id, long key) {
        // The pattern is the same as firstClassName, but each accessor owns its own cell index (0
        // and 2 through 8), so the sites are linked and cached independently.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String missingFieldMessage(int id, long key) {
        // Cell 3 serves the message used when no SocketAddress field is found.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String setterErrorMessage(int id, long key) {
        // Cell 4 serves the message used when the setter handle cannot be created.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String initErrorMessage(int id, long key) {
        // Cell 5 serves the message logged when static initialisation fails.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String positionFormat(int id, long key) {
        // Cell 6 serves the format pattern for a handler's position in the pipeline listing.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String entryPrefix(int id, long key) {
        // Cell 7 serves the text appended before each pipeline entry.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String pipelineHeader(int id, long key) {
        // Cell 8 serves the header that precedes the logged pipeline listing.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a link failure is kept and rethrown on each use.
    private static final class CallSiteLinkage {
        /**
         * There are nine cells, for indices 0 through 8. A cell stays null until its first use.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        /**
         * value is a linked CallSite or MethodHandle, and error is the LinkageError to rethrow.
         * keep is always given exactly one of them.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // When several threads race, only the first stored entry is kept. Every caller then
            // returns that stored entry, which may not be the one it built itself.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arg) {
            try {
                // arg holds the lookup, the site name and the requested MethodType, in that order,
                // so arg[2] is the type the target must have.
                Object out = bootstrap.invokeWithArguments(arg);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A site whose target type differs from the requested type is rejected here,
                // rather than failing later at invokeExact.
                if (!((CallSite) out).getTarget().type().equals(arg[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                // The bootstrap must take at least two parameters, the first being
                // MethodHandles.Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through the identity handle of the class in arg[2] converts
                // it to that type, and fails if it is not compatible.
                return MethodHandles.identity((Class<?>) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError already present as the cause is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default. Access, missing-method and
            // missing-field failures map to their specific errors, and the last matching check
            // wins.
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) link = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) link = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) link = new NoSuchFieldError(error.getMessage());
            // The cause is the original exception's own cause when there is one, otherwise the
            // exception itself.
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        /**
         * This works like rethrow: it lets link errors and target exceptions leave the accessors
         * unchecked and with their types unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
