/*
 * When a player joins while the injector's enabled flag is false, inserts a PacketReadHandler into
 * that player's Netty pipeline ahead of a named handler, and sends the player a command if that
 * handler is missing. The handler names and the command text come from linkCallA, linkCallB and
 * linkCallC. Each of these lazily builds a call site, caches it in one slot of Linkage.cells and
 * invokes it with an index and a key. Method a serves these lookups from the two string arrays,
 * caching results in decryptedStrings. The static initializer must finish first, because it sizes
 * both arrays and fills encryptedStrings.
 */
package com.prisarel.antibot;

import org.bukkit.event.EventHandler;

class PlayerJoinListener implements CommandListener {

    /**
     * Passed to every PacketReadHandler this listener creates.
     */
    final ConnectionFilter listener;
    /**
     * Supplies the enabled flag, the channel lookup and the connection holder that onPlayerJoin
     * reads on each join.
     */
    final ChannelInjector plugin;

    /**
     * Passed, together with handlerKey ^ handlerKeyMask, to linkCallA to obtain the name of the
     * existing pipeline handler.
     */
    private static int handlerIndex = 0 >>> 82 | 0 << -82;
    /**
     * Set in initEncryptedStrings and XORed there with a fixed constant to form the cipher key
     * bytes.
     */
    private static long cipherKey;
    private static long errorKeyMask;
    private static int decryptedCount;
    private static int targetIndex;
    private static int encryptedCount;
    private static java.lang.String[] decryptedStrings;
    private static long handlerKeyMask;
    private static long errorKey;
    private static int targetIndexMask;
    private static int errorIndex;
    private static java.lang.String[] encryptedStrings;
    private static long targetKey;
    private static long handlerKey = Long.reverse(2919403337248630330L);

    static {
        // The handler and error pairs below reach their link calls as index plus key XOR mask,
        // while the target pair passes targetIndex & targetIndexMask and targetKey unchanged.
        handlerKeyMask = Long.reverse(-4035225266123964416L);
        targetIndex = (4 >>> 2 | 4 << ~2 + 1) & ~0;
        targetIndexMask = Integer.reverse(-1);
        targetKey = Long.reverse(-2268743433482181062L);
        errorIndex = Integer.reverse(1073741824);
        errorKey = Long.reverse(2919403337248630330L);
        errorKeyMask = Long.reverse(-4035225266123964416L);
        // decryptedCount sizes the cache that a fills, and encryptedCount sizes the source array,
        // so any index passed to a must fit both.
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = (384 >>> 135 | 384 << ~135 + 1) & ~0;
        decryptedStrings = new java.lang.String[decryptedCount];
        encryptedStrings = new java.lang.String[encryptedCount];
        // Must run after both arrays are allocated, since it writes into encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Builds a DES cipher in decrypt mode from cipherKey, then fills encryptedStrings slot by slot
     * from the decoder calls in the switch; count is 1, so the loop runs once, for i = 0.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKey = 6658241201221910804L;
            long keyEnc = cipherKey ^ 0x1f5d39e4a867d80dL;
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory skf;
            cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            skf = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key splits big-endian: byte i is the long shifted left 8*i bits and then right
            // 56, so 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (keyEnc >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyEnc << (i * 8) >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            // The IV is a new eight-byte array, built the same way in a, so both methods set up
            // the cipher identically.
            javax.crypto.spec.IvParameterSpec ivspec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(desKeySpec), ivspec);
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorB.decodeF("", (byte) 16, 70);
                        encryptedStrings[1] = ParameterStrings.decodeC("", (byte) 16, 67);
                        encryptedStrings[2] = StringDecoder19.decodeD("", (byte) 16, 68);

                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder16.decodeC("", (byte) 16, 67);
                        encryptedStrings[1] = StringDecoder2.decodeE("", (byte) 16, 69);
                        encryptedStrings[2] = StringDecoder22.decodeC("", (byte) 16, 67);

                        break;
                    case 2:
                        encryptedStrings[0] = ExceptionMessageDecoder2.decodeC("", (byte) 16, 67);

                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.decodeB("", (byte) 16, 66);

                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Lets any Throwable leave unchanged through the compiler's checked-exception rules;
            // leaving a static initializer, a non-Error is reported as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    // Decrypts the string at the given index once and caches it.
    @SuppressWarnings("unused")
    private static java.lang.String a(int index, long keyEnc) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The caller's key is XORed with 0x13 and then with the same constant used in
        // initEncryptedStrings before being split into key bytes.
        keyEnc = keyEnc ^ 0x13L;
        keyEnc = keyEnc ^ 0x1f5d39e4a867d80dL;
        javax.crypto.Cipher cipher;
        javax.crypto.SecretKeyFactory skf;
        // Only an empty slot triggers decryption, so later calls with the same index return the
        // cached string whatever key they pass; two threads arriving first at once may both
        // decrypt and store.
        if (decryptedStrings[index] == null) {
            try {
                cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch(java.lang.Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new java.lang.RuntimeException(MethodDescriptorParser.decodeF("", (byte) 18, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyEnc >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyEnc << (i * 8) >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.spec.IvParameterSpec ivspec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(desKeySpec), ivspec);
            // The stored entry is Base64-decoded, decrypted and read as UTF-8; an index outside
            // either array throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new java.lang.String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * In Bukkit, LOWEST priority runs this before listeners of higher priority for the same event.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        if (!plugin.enabled) {
            org.bukkit.entity.Player player = event.getPlayer();
            io.netty.channel.Channel channel = plugin.getChannel(player);
            PlatformPlayer platformPlayer = plugin.connectionHolder.current().forPlayer(player);
            // Only a connected platform player gets a handler.
            if (platformPlayer.isConnected()) {
                try {
                    // In Netty's addBefore(base, name, handler), the first string names the
                    // existing handler and the second names the new one, so the PacketReadHandler
                    // sees inbound data just before that handler does.
                    channel.pipeline().addBefore(linkCallA(handlerIndex, handlerKey ^ handlerKeyMask), linkCallB(PlayerJoinListener.targetIndex & targetIndexMask, targetKey), new PacketReadHandler(listener, platformPlayer));
                } catch (java.util.NoSuchElementException ex) {
                    // Netty throws NoSuchElementException when the base name is not in the
                    // pipeline; only that case is caught, and any other exception from addBefore
                    // reaches the event caller.
                    platformPlayer.sendCommand(linkCallC(errorIndex, errorKey ^ errorKeyMask));
                }
            }
        }
    }

    PlayerJoinListener(ChannelInjector plugin, ConnectionFilter listener) {
        this.plugin = plugin;
        this.listener = listener;
    }

    // Bootstrap for the string call sites; binds them to the static method "a".
    @SuppressWarnings("unused")
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name, java.lang.invoke.MethodType type) {
        try {
            // asType adapts the found static handle to the type the call site asks for, which the
            // link calls give as callSiteType(), (int, long) returning String.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(PlayerJoinListener.class, new java.lang.String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(ExceptionMessages.decodeA("", (byte) 26, 65), PlayerJoinListener.class.getClassLoader())).asType(type));
        } catch (java.lang.Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new java.lang.RuntimeException(StringDecoder11.decodeC("", (byte) 26, 67) + name + StringDecoder22.decodeB("", (byte) 26, 66)  + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches this call site; if linking throws LinkageError, the error is stored instead,
     * so every later call rethrows that same error rather than retrying.
     */
    private static java.lang.String linkCallA(int a, long b) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", callSiteType()), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument and cast types to match (int, long)String exactly,
            // which the String cast and the int and long parameters provide.
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch(java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle for a static method of this class whose type is bootstrapType();
     * reflective failures are turned into a LinkageError by failure and stored like any other.
     */
    private static java.lang.invoke.MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(PlayerJoinListener.class, "", bootstrapType()), null);
            } catch(java.lang.ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch(LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // These three parameters match the standard bootstrap shape: lookup, name and call site
        // type.
        java.lang.Class<?>[] bootstrapArgs = new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, bootstrapArgs);
    }

    private static java.lang.invoke.MethodType callSiteType() {
        java.lang.Class<?>[] siteArgs = new java.lang.Class<?>[] { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, siteArgs);
    }

    /**
     * Same steps as linkCallA, but the call site is cached in cell 2, so each call site is linked
     * separately.
     */
    private static java.lang.String linkCallB(int a, long b) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", callSiteType()), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch(java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same steps again, with cell 3; its result is the text sent to the player when the insertion
     * fails.
     */
    private static java.lang.String linkCallC(int a, long b) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", callSiteType()), null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch(java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds one link result, a value or an error; cells 0, 2 and 3 hold the call sites of
     * linkCallA, linkCallB and linkCallC, and cell 1 holds the shared bootstrap handle.
     */
    private static final class Linkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(4);

        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, java.lang.Object value, LinkageError error) {
            // compareAndSet from null lets only the first stored result win; a thread that lost
            // the race gets the winner back, so all callers share one call site or one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call instead of being cleared.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the expected MethodType; a result that is not a CallSite, or whose target
         * type differs, is rejected, and since those exceptions are not Errors they reach the
         * caller wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch(Error e) {
                // Errors such as LinkageError pass through unchanged, so callers can store them.
                throw e;
            } catch(java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                // Requires at least two parameters, the first being Lookup, and passes the
                // bootstrap result through an identity handle of the class in args[2], so a result
                // of the wrong type fails there.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: the cause itself if it already
         * is one, otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         * IncompatibleClassChangeError by default; a NoSuchMethodException with no cause, for
         * example, becomes a NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }


}
