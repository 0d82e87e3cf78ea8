/*
 * Forwards each message read from a Netty channel to the current PacketListener, and closes the
 * channel when an exception reaches an active channel. Subclasses supply channel activation,
 * deactivation and exception reporting, and setSession installs or clears the listener; while no
 * listener is set, reads are ignored. A static string table backs the error text: the static
 * initializer fills the encoded entries, and decryptFirst/decryptSecond lazily link a
 * MutableCallSite through the bootstrap method c, then invoke it with an index and a long key.
 * Linked handles and linkage errors are cached in CallSiteLinker.cells, so each slot is resolved
 * only once.
 */
package com.prisarel.antibot;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;

public abstract class AbstractPacketHandler extends io.netty.channel.ChannelInboundHandlerAdapter {

    /**
     * Both shifted operands are zero, so this evaluates to 0 and selects the first entry of the
     * string table.
     */
    private static int offset = 0 >>> 116 | 0 << ~116 + 1;

    @Getter
    protected ConnectionWrapper state;

    @Getter
    protected PacketListener session;

    public abstract void channelActive(@Nonnull io.netty.channel.ChannelHandlerContext ctx);

    public abstract void handleException(io.netty.channel.ChannelHandlerContext ctx, Throwable cause);

    @Override
    public void channelRead(@Nonnull io.netty.channel.ChannelHandlerContext ctx, @Nonnull Object msg) {
        if (session != null) {
            Class<?> clazz = msg.getClass();
            if (PacketCodec2.class.isAssignableFrom(clazz)) {
                PacketCodec2 packet = (PacketCodec2) msg;
                session.handlePacket(packet);
            } else {
                // maskA ^ maskB and maskD ^ maskE are built from the same constant pairs, so both
                // calls receive the same long key; only the index differs: 0 from offset and 1
                // from maskC.
                throw new com.prisarel.antibot.cloud.exception.QuietException(decryptFirst(offset, AbstractPacketHandler.maskA ^ AbstractPacketHandler.maskB) + clazz + decryptSecond(AbstractPacketHandler.maskC, AbstractPacketHandler.maskD ^ AbstractPacketHandler.maskE) + msg);
            }
        }
    }

    @Override
    public void exceptionCaught(io.netty.channel.ChannelHandlerContext ctx, Throwable e) {
        // Exceptions on a channel that is already inactive are ignored. On an active channel it is
        // always closed, but subclasses are told through handleException only when a listener is
        // set.
        if (ctx.channel().isActive()) {
            if (session != null) {
                handleException(ctx, e);
            }
            ctx.close();
        }
    }

    public abstract void channelInactive(@Nonnull io.netty.channel.ChannelHandlerContext ctx);

    /**
     * Sets the packet listener. A new listener is notified via
     * {@link PacketListener#onClose()}; passing null notifies the current one
     * via {@link PacketListener#onOpen()} and clears it.
     *
     * @param session the new packet listener, or null to clear the current one
     */
    public void setSession(@Nullable PacketListener session) {
        // Passing null when no listener is set throws a NullPointerException from
        // this.session.onOpen(). A non-null listener replaces the current one without notifying
        // the old one.
        if (session != null) {
            this.session = session;
            session.onClose();
        } else {
            this.session.onOpen();
            this.session = null;
        }
    }

    private static long keySeed;
    /**
     * maskA with maskB, and maskD with maskE, are reversed from identical constants, so their XORs
     * are equal.
     */
    private static long maskA = Long.reverse(1160123593422604996L);
    private static long maskB = Long.reverse(-1873497444986126336L);
    /**
     * Reversing Integer.MIN_VALUE (bit 31 only) gives 1, the index of the second table entry.
     */
    private static int maskC = Integer.reverse(Integer.MIN_VALUE);
    private static long maskD = Long.reverse(1160123593422604996L);
    private static long maskE = Long.reverse(-1873497444986126336L);
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Integer.reverse of 1 << 30 gives 1 << 1, so the decrypted-string cache has 2 slots.
     */
    private static int cacheSize = Integer.reverse(1073741824);
    /**
     * Shift counts are taken mod 32: 222 becomes 30 and -222 becomes 2, so this is 2 | 0 = 2
     * encoded entries.
     */
    private static int stringCount = Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << -222;

    static {
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings by
        // index.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle()
    private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // The call site is built over a static method of this class, found by the name and
            // descriptor given here and adapted to the requested type. The name argument is used
            // only in the failure message.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(com.prisarel.antibot.AbstractPacketHandler.class, new String(new byte[]{(byte) 97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(com.prisarel.antibot.StringDecoder03.decode("\u04b2\u04d4\u04d6\u04b6\u04da\u04f9\u04f1\u0507\u04f3\u04c2\u0500\u04f6\u0504\u04fe\u04c7\u04ec\u050e\u050d\u0505\u050b\u0505\u04da", (byte) 71, 67), com.prisarel.antibot.AbstractPacketHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(com.prisarel.antibot.StringDecoderC4.decodeMessage("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04d5\u04d4\u04eb\u04e3\u04cc\u04e5\u04db\u04e6\u04e6\u04c9\u04ef\u0165", (byte) 71, 66) + name + com.prisarel.antibot.StringDecoder15.decode("\u04c4", (byte) 71, 68) + type.toString(), e);
        }
    }

    private static String decryptFirst(int idx, long iv) {
        // Slot 0 of cells holds the call site for the first string. The first caller links it, and
        // later calls reuse the cached result.
        com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.cells.get(0);
        java.lang.invoke.MethodHandle handle;
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(0, com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                // A LinkageError is cached instead of the site, so every later call rethrows the
                // same error without trying to link again.
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            handle = ((java.lang.invoke.CallSite) linked.get()).getTarget();
            // invokeExact requires the exact (int, long)String type that decryptType gives and
            // CallSiteLinker.site checks.
            return (String) handle.invokeExact(idx, iv);
        } catch (Throwable t) {
            throw com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.pass(t);
        }
    }

    private static String decryptSecond(int idx, long iv) {
        // Slot 2 is used here, while slot 1 belongs to bootstrapHandle, so the two string sites
        // never share a cache entry.
        com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.cells.get(2);
        java.lang.invoke.MethodHandle handle;
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(2, com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            handle = ((java.lang.invoke.CallSite) linked.get()).getTarget();
            return (String) handle.invokeExact(idx, iv);
        } catch (Throwable t) {
            throw com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, which both decrypt helpers pass to CallSiteLinker.site.
        com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.prisarel.antibot.AbstractPacketHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError so that
                // they can be cached and rethrown like the other slots.
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(1, null, com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linked = com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the parameter list of c: lookup, name and requested type, returning Object.
        Class<?>[] types = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, types);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    /**
     * Lets a checked Throwable escape without a throws clause, because the cast to T is unchecked.
     * The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T) t;
    }

    // Decrypts and caches a string; looked up by name from the bootstrap method
    private static String a(int index, long iv) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The 64-bit DES key material is the caller's long XORed with two fixed constants, so
        // callers pass a value that already includes the inverse of these masks.
        long key = iv ^ 0x67L ^ 0xE48B29748FD60530L;

        java.security.spec.KeySpec keySpec;
        javax.crypto.spec.IvParameterSpec salt;
        javax.crypto.Cipher cipher;
        javax.crypto.SecretKeyFactory skf;

        // Each index is decrypted at most once under normal flow. Later calls return the cached
        // String.
        if (decodedStrings[index] == null) {
            try {
                cipher = javax.crypto.Cipher
                        .getInstance(new String(new byte[]{(byte) (39 + 29), (byte) 69, (byte) (65 + 18), (byte) (16 + 31), (byte) (29 + 38), (byte) (30 + 36), (byte) (6 + 61), (byte) (20 + 27),
                                (byte) (5 + 75), (byte) 75, (byte) (24 + 43), (byte) (23 + 60), (byte) (26 + 27), (byte) (2 + 78), (byte) (57 + 40), (byte) (63 + 37), (byte) (95 + 5),
                                (byte) (41 + 64), (byte) (16 + 94), (byte) (36 + 67)}, java.nio.charset.StandardCharsets.UTF_8));

                skf = javax.crypto.SecretKeyFactory
                        .getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) (6 + 77)}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ExceptionTextDecoder.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0455\u0454\u046b\u0463\u044c\u0465\u045b\u0466\u0466\u0449\u046f", (byte) 7, 65));
            }
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (key >>> 56);
            // Spreads the key big-endian: byte i is bits 63-8i down to 56-8i, e.g. key
            // 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i * 8 >>> 56);

            keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            // An all-zero 8-byte IV is passed with every key.
            salt = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(keySpec), salt);

            // encodedStrings holds Base64 text, which is decoded to ciphertext before decryption,
            // and the plaintext is read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static final class CallSiteLinker {
        /**
         * Three slots: 0 and 2 for the two string call sites and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry is stored first, so concurrent first calls all
            // end up using the same linked value or error.
            cells.compareAndSet(idx, null, new com.prisarel.antibot.AbstractPacketHandler.CallSiteLinker(value, error));
            return cells.get(idx);
        }

        Object get() {
            // A stored linkage failure is rethrown on every access instead of returning null.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the caller; a site whose target has any
                // other type is rejected before it is cached.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must accept a Lookup as its first parameter. Its result is passed
                // through an identity handle for the class in args[2], which casts it to that
                // class.
                if ((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
                    return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            // IncompatibleClassChangeError is the default, and it is replaced by the specific
            // error for the three known reflective exception types.
            LinkageError fallback = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                fallback = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                fallback = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                fallback = new NoSuchFieldError(source.getMessage());
            }
            // The underlying cause is preferred so that the original failure stays visible in the
            // stack trace.
            fallback.initCause(source.getCause() == null ? source : source.getCause());
            return fallback;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }

    private static void initStrings() {
        try {
            // keySeed keeps the raw seed; only the XORed value is used as DES key material.
            long key = (keySeed = 2544676310478329864L) ^ 0xE48B29748FD60530L;
            javax.crypto.Cipher _cipher_init = javax.crypto.Cipher
                    .getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (36 + 33), (byte) (57 + 26), (byte) (2 + 45), (byte) (25 + 42), (byte) (44 + 22), (byte) (22 + 45),
                            (byte) (38 + 9), (byte) 80, (byte) (33 + 42), (byte) (38 + 29), (byte) (13 + 70), (byte) (25 + 28), (byte) (52 + 28), (byte) (15 + 82), (byte) (38 + 62),
                            (byte) (19 + 81), (byte) 105, (byte) (13 + 97), (byte) (91 + 12)}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory _skf_init = javax.crypto.SecretKeyFactory
                    .getInstance(new String(new byte[]{(byte) 68, (byte) (62 + 7), (byte) 83}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] _key_init = new byte[8];

            _key_init[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) _key_init[i] = (byte) (key << i * 8 >>> 56);

            _cipher_init.init(javax.crypto.Cipher.DECRYPT_MODE, _skf_init.generateSecret(new javax.crypto.spec.DESKeySpec(_key_init)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // With j fixed at 1, only i = 0 runs, so case 0 alone fills both table entries; the
            // other cases are never reached.
            for (int i = 0, j = 1; i < j; i++) {
                switch (i) {
                    case 1:
                        encodedStrings[0] = StringDecoder04.decode("\u0152\u013d\u017f\u018e\u0182\u014f\u0146\u014c\u014a\u014c\u016b\u0171\u0183\u0168\u0171\u0199\u0166\u0198\u0177\u019b\u0193\u0169\u0179\u016e\u016b\u019f\u016f\u015d\u0183\u019f\u01a8\u017f\u0193\u01a8\u0176\u0188\u017e\u017a\u017b\u0192\u01ac\u019e\u018c\u0179", (byte) 73, 65);
                        encodedStrings[1] = ErrorMessageDecoder.decode("\u04e3\u04e1\u04e4\u04ff\u04c9\u0503\u04fe\u04f9\u04d0\u04ed\u0509\u04d8", (byte) 73, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder11.decode("\u04c3\u04f6\u04c2\u04c4\u0501\u04c8\u04e2\u050e\u04d1\u050c\u04d2\u050e\u050f\u04f0\u0513\u04f3\u0502\u04d3\u04f2\u04eb\u04f2\u04e6\u04e3\u04e4", (byte) 73, 68);
                        break;
                    case 0:
                        encodedStrings[0] = StringDecoderC4.decode("\u0546\u0531\u0573\u0582\u0576\u0543\u053a\u0540\u053e\u0540\u055f\u0565\u0577\u055c\u0565\u058d\u055a\u058c\u056b\u058f\u0587\u055d\u056d\u0562\u055f\u0593\u0563\u0551\u0577\u0593\u059c\u0573\u0577\u0578\u057f\u059a\u0554\u0574\u05a4\u0596\u057d\u05a8\u0580\u056d", (byte) 73, 69);
                        encodedStrings[1] = StringDecoderH.decode("\u0143\u0181\u017a\u018b\u016a\u018a\u0149\u0183\u0182\u018c\u014b\u0159", (byte) 73, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder26.decode("\u017f\u014a\u0182\u0175\u014b\u017e\u018e\u0184\u0169\u0183\u014c\u0165\u015f\u0190\u0182\u0158\u0182\u0175\u0185\u0168\u016e\u0199\u0178\u0176\u015d\u015a\u018f\u015f\u019f\u0161\u017f\u0161", (byte) 73, 66);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure in the initializer is rethrown unchanged, so it surfaces when the class
            // is initialized.
            throw rethrow(t);
        }
    }
}
