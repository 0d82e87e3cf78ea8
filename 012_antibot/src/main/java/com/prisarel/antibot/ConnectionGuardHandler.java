/*
 * Netty inbound handler that decides what happens to each newly accepted connection. Every message
 * it reads is treated as a child Channel. Bot channels and addresses the plugin's address filter
 * rejects get the player initializer at the front of their pipeline. Any other connection gets a
 * close handler, or is closed at once when the injector is not marked supported. The one string it
 * needs, for error logging, is stored encrypted and resolved lazily. That lookup goes through a
 * cached call site built from the bootstrap "c", which binds to the decrypting method "a".
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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

class ConnectionGuardHandler extends ChannelInboundHandlerAdapter {
    /**
     * Injector that supplies the plugin, the player initializer and the supported flag read in
     * channelRead.
     */
    final ChannelInjector config;
    /**
     * Encrypted Base64 text by index; initStrings fills it and "a" decrypts it.
     */
    private static String[] encryptedStrings;
    /**
     * Cache of decrypted text per index; a null slot means it has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * The two stored halves are XORed together to form the key passed to the string lookup in
     * exceptionCaught.
     */
    private static long logKeyFirst;
    private static long logKeySecond;
    private static long keySeed;

    static {
        logKeyFirst = Long.reverse(-1295597735618928722L);
        logKeySecond = Long.reverse(-2738188573441261568L);
        // Both arrays must exist before initStrings runs, because it writes encryptedStrings[0];
        // their size of one makes index 0 the only valid lookup.
        decryptedStrings = new String[1];
        encryptedStrings = new String[1];
        initStrings();
    }

    // Bootstrap for the linked string lookup; binds to the static method "a" by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found method to the exact type the caller asked for; site later checks
        // that the target's type equals that type.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decrypt("\u04b8\u04da\u04dc\u04bc\u04e0\u04ff\u04f7\u050d\u04f9\u04c8\u0506\u04fc\u050a\u0504\u04cd\u04f2\u0514\u0513\u050b\u0511\u050b\u04e0",
                    (byte) 73, 68), ConnectionGuardHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped in a RuntimeException whose message
            // includes the requested name and type.
            throw new RuntimeException(LinkErrorDecoder.decrypt("\u04f3\u0500\u04ff\u04c2\u0502\u04fe\u04f9\u0502\u050d\u04fc\u04c9\u04fc\u050a\u0511\u0507\u0501\u050f\u0515\u04d1\u0868\u085f\u086a\u0849\u085e\u083b\u0865\u086b\u0869\u0863\u04e7",
                    (byte) 73, 67) + name + LinkDetailDecoder.decrypt("\u014b", (byte) 73, 65)
                    + type.toString(), e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before logging, so it is shut even if building the log message
        // throws.
        ctx.close();
        // The log text comes from the linked lookup, using index 0 and the key formed from both
        // stored halves.
        ErrorLogger.log(linkedString(0, logKeyFirst ^ logKeySecond), cause, new Object[0]);
    }

    private static void initStrings() {
        try {
            keySeed = 8500620380350226551L;
            // The stored seed is XORed with a fixed mask to give the 64-bit DES key material.
            long derivedKey = keySeed ^ 0x6a14769fcec5c438L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (5 + 64),
                    (byte) (59 + 24), (byte) (42 + 5), (byte) (53 + 14), (byte) (53 + 13), (byte) (33 + 34),
                    (byte) (4 + 43), (byte) (52 + 28), (byte) (4 + 71), (byte) (14 + 53), (byte) (38 + 45),
                    (byte) (15 + 38), 80, 97, (byte) (26 + 74), (byte) (41 + 59), (byte) (89 + 16), (byte) (104 + 6),
                    (byte) (9 + 94)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (33 + 36),
                    (byte) (9 + 74)}, StandardCharsets.UTF_8));
            // Splits the long into eight key bytes, most significant first; 0x0102030405060708
            // gives bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then right by 56 isolates byte i; for i = 1 that is
                // bits 55..48.
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        // With the loop bound at one, this assignment is what fills slot 0 of
                        // encryptedStrings.
                        encryptedStrings[0] = ChatStringsB.decrypt("\u00e0\u00e5\u00fd\u00e9\u00e4\u00c9\u00d7\u010c\u00ea\u00e3\u00e9\u00e9\u0106\u00e2\u00eb\u0108\u010d\u00e1\u00f1\u00d7\u0114\u00f4\u00fb\u0107\u0110\u00db\u00f0\u0114\u00df\u0100\u0104\u0123\u0102\u0128\u012a\u011d\u00ff\u00e8\u012d\u0121\u0108\u00eb\u0102\u0112\u00fd\u0106\u00f2\u0120\u0116\u0117\u00f4\u010a\u00ee\u010c\u0118\u00f1\u0100\u0142\u011b\u012e\u0124\u0146\u0138\u0138\u0146\u0111\u013e\u0136\u011f\u014b\u0129\u011b\u0122\u0149\u0111\u0117", (byte) 8, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder11.decrypt("\u00e0\u00e5\u00fd\u00e9\u00e4\u00c9\u00d7\u010c\u00ea\u00e3\u00e9\u00e9\u0106\u00e2\u00eb\u0108\u010d\u00e1\u00f1\u00d7\u0114\u00f4\u00fb\u0107\u0110\u00db\u00f0\u0114\u00df\u0100\u0104\u0123\u0102\u0128\u012a\u011d\u00ff\u00e8\u012d\u0121\u0108\u00eb\u0102\u0112\u00fd\u0106\u00f2\u0120\u0116\u0117\u00f4\u010a\u00ee\u010c\u0118\u00f1\u0100\u0142\u011b\u012e\u0124\u0146\u0138\u0138\u0102\u0142\u0146\u013d\u0146\u0116\u011e\u0146\u014b\u0148\u010a\u0143\u011d\u0149\u012a\u0149\u0145\u0153\u014a\u0114\u014d\u015b\u0122\u0123", (byte) 8, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderA.decrypt("\u0538\u0517\u051b\u0537\u0516\u051d\u051d\u0520\u04fc\u053a\u04ff\u04fe\u0522\u054a\u0548\u0506\u0549\u0518\u0543\u050e\u053d\u052a\u0517\u0518", (byte) 8, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ButtonTextDecoder.decrypt("\u00df\u0103\u00e4\u010b\u00fb\u00fd\u0109\u010d\u00c6\u0111\u00df\u00f3\u010d\u00e4\u00c8\u00ff\u00f8\u00e2\u00fa\u00d3\u010d\u010d\u00dc\u00fc\u00fd\u00ff\u0112\u0121\u010d\u011e\u010f\u0107", (byte) 8, 66);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, so a failure during class
            // initialization keeps its real type.
            throw ConnectionGuardHandler.rethrow(throwable);
        }
    }

    ConnectionGuardHandler(ChannelInjector config) {
        this.config = config;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The message is the accepted child channel, which is why the handler can read its parent.
        Channel channel = (Channel)msg;
        SocketAddress addr = channel.remoteAddress();
        // Falls back to the parent's local address when the child has no remote address yet.
        if (addr == null) {
            addr = channel.parent().localAddress();
        }
        // Channels in this branch get playerInitializer placed first in their pipeline and are
        // passed on to the next handler.
        if (BotChannelHandler.isBotChannel(channel) || !this.config.plugin.getAddressFilter().isAllowed(addr)) {
            channel.pipeline().addFirst(this.config.playerInitializer);
            ctx.fireChannelRead(msg);
            return;
        }
        // Channels not matched above are forwarded only when the injector is supported, with the
        // close handler placed first.
        if (this.config.supported) {
            channel.pipeline().addFirst(ChannelCloseHandler.INSTANCE);
            ctx.fireChannelRead(msg);
        } else {
            // Otherwise the channel is closed forcibly and never reaches later handlers.
            channel.unsafe().closeForcibly();
        }
    }

    // Looked up by name from the bootstrap method "c".
    private static String a(int index, long userKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 91 and then with the same mask used in initStrings to
        // give the DES key for this entry.
        long combinedKey = userKey ^ 91;
        combinedKey ^= 0x6a14769fcec5c438L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (18 + 51), (byte) (33 + 50),
                        (byte) (29 + 18), (byte) (13 + 54), (byte) (24 + 42), (byte) (23 + 44), (byte) (39 + 8),
                        (byte) (5 + 75), (byte) (23 + 52), 67, (byte) (14 + 69), (byte) (44 + 9), 80, (byte) (88 + 9),
                        (byte) (41 + 59), (byte) (54 + 46), (byte) (73 + 32), (byte) (7 + 103), (byte) (2 + 101)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (62 + 7), 83},
                        StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoder.decrypt("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176\u0184\u018a\u0146\u04dd\u04d4\u04df\u04be\u04d3\u04b0\u04da\u04e0\u04de\u04d8", (byte) 67, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(combinedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(combinedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkedString(int index, long key) {
        // Cell 0 holds the call site (or its linkage error) for the string lookup, so the
        // bootstrap runs once unless a race occurs.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a name and the (int, long) -> String type, and
                // must return a CallSite of exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                // A failed link is stored as well, so later calls rethrow the same error without
                // trying again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call arguments to match (int, long) -> String exactly; the
            // String cast is part of that signature.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to "c", or the error from looking it up.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionGuardHandler.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageErrors so that get()
                // can throw them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so both outcomes can be
     * cached in the same slot.
     */
    private static final class Linkage {
        /**
         * Index 0 is the string call site and index 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept; racing callers all get that winner
            // back from the following get.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown on every access rather than returning null.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The first check rejects a bootstrap result that is not a CallSite; the second
                // requires its target type to equal the requested type in arguments[2].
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
                // The bootstrap must take at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is passed through an identity handle for the class in
                // arguments[2], which casts it to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is instead of being wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with the
            // error that matches each reflective exception type.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as in the outer class, used to pass through anything the call
         * site target throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
