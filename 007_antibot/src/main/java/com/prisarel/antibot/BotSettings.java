/*
 * Handles plugin message channels for a BotFactory: handle registers a channel name with the
 * loader's proxy and may configure it, onConnect unregisters it, and onDisconnect re-registers it
 * through handle. The error messages for rejected arguments are decrypted at runtime. Each message
 * site lazily binds a call site whose target is the static method a(int, long). That method
 * decrypts an entry of encodedStrings under a DES key spec built from its long argument, and
 * caches the result in decodedStrings by index. CallLinkage keeps the bootstrap handle and each
 * bound call site in shared atomic cells, so linking is attempted once per cell and a linkage
 * failure is replayed on later calls.
 */
package com.prisarel.antibot;

public class BotSettings extends AbstractChannelHandler<BotFactory> {

    private static long cipherSeedHigh;
    private static int cipherOffset;
    private static int cacheIndexMask;
    private static int keyMaskA;
    /**
     * Cache of decrypted texts, indexed like encodedStrings and filled lazily by a.
     */
    private static String[] decodedStrings;
    private static long cipherKey;
    private static long seedHigh;
    private static int keyMaskB;
    private static long seedLow;
    /**
     * Base64 ciphertexts that a decodes; filled once by initStrings during class initialisation.
     */
    private static String[] encodedStrings;
    private static int zeroOffset;
    private static int decodedSize;
    private static int encodedSize;
    private static long seedMask;
    private static int indexMask;

    static {
        keyMaskA = Integer.reverse(0);
        seedHigh = Long.reverse(5127550170301189293L);
        cacheIndexMask = Integer.reverse(-2147483648);
        indexMask = (((-1) >>> 108) | ((-1) << -108));
        keyMaskB = Integer.reverse(-1);
        seedLow = Long.reverse(5127550170301189293L);
        zeroOffset = ((0 >>> 48) | (0 << -48));
        cipherOffset = Integer.reverse(1073741824);
        cipherSeedHigh = Long.reverse(-5969319311539712851L);
        seedMask = Long.reverse(-1585267068834414592L);
        decodedSize = Integer.reverse(-1073741824);
        encodedSize = Integer.reverse(-1073741824);
        // Both tables must exist before initStrings runs, because it writes into encodedStrings.
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        cipherKey = -5389732188500716363L;
        long seed = cipherKey ^ 0x7cdda9138f12d947L;
        // Any failure, checked or not, leaves here unchanged through sneakyThrow, which aborts
        // class initialisation.
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit seed into 8 key bytes, most significant first: byte i is (seed <<
            // 8i) >>> 56, so a seed of 0x0102030405060708 gives bytes 01 to 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            // Decryption uses a zero IV, so the same key and ciphertext always give the same
            // plaintext.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 2:
                        encodedStrings[0] = EncodedStringsL.decode("", (byte) '>', 70);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorStrings.decode("", (byte) '>', 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipherG.decode("", (byte) '>', 69);
                        encodedStrings[1] = CredentialTexts.decode("", (byte) '>', 66);
                        encodedStrings[2] = CipherErrors.decode("", (byte) '>', 66);
                        break;
                    case 0:
                        encodedStrings[0] = EncodedStringTable11.decode("", (byte) '>', 67);
                        encodedStrings[1] = EncodedStringTable2.decode("", (byte) '>', 66);
                        encodedStrings[2] = EncodedStringsA.decode("", (byte) '>', 67);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public BotSettings(BotFactory botFactory) {
        super(botFactory);
    }

    @Override
    public void handle(Object channel, Object arg) {
        // A null arg is allowed and only skips configuration; any non-null arg must be a
        // PluginListener, and the message names its actual class.
        if (arg != null && !(arg instanceof PluginListener)) {
            throw new IllegalArgumentException(decryptSiteA(keyMaskA & keyMaskB, seedHigh) + arg.getClass().getCanonicalName());
        } else if (!(channel instanceof String)) {
            throw new IllegalArgumentException(decryptSiteB(cacheIndexMask & indexMask, seedLow));
        } else {
            handler.getLoader().getProxy().registerChannel((String) channel);
            if (arg != null) {
                // Passes an empty ChannelDirection array: zeroOffset is zero, since shifting zero
                // always yields zero.
                handler.configure((ChannelDirection) arg, new ChannelDirection[zeroOffset]);
            }
        }
    }

    @Override
    public void onConnect(Object channel) {
        // Only String channel names are accepted, matching the cast on the next line.
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(decryptSiteC(cipherOffset, cipherSeedHigh ^ seedMask));
        }
        handler.getLoader().getProxy().unregisterChannel((String) channel);
    }

    @Override
    public void onDisconnect(Object channel) {
        // Delegates with a null arg, so the channel is registered but configure is not called.
        handle(channel, null);
    }

    // Bootstrap that links the string call sites to the static method "a".
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType methodType) {
        try {
            // Adapts the found method to the requested call-site type with asType, so the returned
            // site's target type equals methodType; CallLinkage.site depends on that match.
            java.lang.invoke.MethodHandle method = lookup.findStatic(BotSettings.class, new String(new byte[]{'a'}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(EncodedStringsK.decode("", (byte) '\u0012', 70), BotSettings.class.getClassLoader()));
            return new java.lang.invoke.MutableCallSite(method.asType(methodType));
        } catch (Exception e) {
            // The message carries the requested name and type so that a linking failure can be
            // traced to its site.
            throw new RuntimeException(EncodedStringsD.decode("", (byte) '\u0012', 70) + name + DescriptorDecoder2.decode("", (byte) '\u0012', 65) + methodType.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap.
    private static String a(int id, long key) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // Mixes the caller's key with fixed constants before use, so the raw argument is never the
        // cipher key itself.
        key = key ^ 0x57L ^ 0x7cdda9138f12d947L;
        // Decrypts only on the first request for an id; later calls return the cached string
        // without touching the cipher.
        if (decodedStrings[id] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory factory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringsL.decodeMessage("", (byte) '5', 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Same big-endian byte split as in initStrings.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[id])),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * Rethrows any Throwable without a checked-exception declaration: T is inferred as
     * RuntimeException at the call site, and "throw sneakyThrow(t)" lets the compiler treat the
     * statement as ending abruptly.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSiteA(int a, long b) {
        // Cell 0 caches this site's call site; a LinkageError from binding is stored instead, so
        // every later call rethrows it rather than retrying.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(0, site, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String type; the argument types and the
            // String cast match decryptType, which site has already verified against the target.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method and is shared by all three message
        // sites.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(BotSettings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted into the matching LinkageError, so they
                // can be stored and rethrown like linkage errors.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Parameter list of a standard invokedynamic bootstrap: a Lookup, a name and a MethodType.
        Class<?>[] args = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, args);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] args = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, args);
    }

    private static String decryptSiteB(int a, long b) {
        // Same lazy binding as decryptSiteA, cached in cell 2.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(2, site, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSiteC(int a, long b) {
        // Same lazy binding as decryptSiteA, cached in cell 3.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, in one of four cells: 0, 2
     * and 3 for call sites and 1 for the bootstrap handle.
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell; a thread that loses the race
            // gets the winner's entry back, so all callers share one result.
            cells.compareAndSet(i, null, new CallLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A stored error is thrown on every access, not just the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // args are passed in bootstrap order (lookup, name, type), so args[2] is the
                // expected call-site type.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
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
                // Rejects bootstraps with fewer than two parameters or without a leading Lookup
                // parameter.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> target = (Class<?>) args[2];
                // identity(target).invoke casts the bootstrap's result to the requested class,
                // failing if it does not fit.
                return java.lang.invoke.MethodHandles.identity(target).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already found as the cause is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Picks the closest error type: IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError, with IncompatibleClassChangeError for any other reflective
            // failure.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) result = new java.lang.NoSuchFieldError(e.getMessage());
            // Keeps the deepest known cause, or the exception itself when it has none.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so callers can write "throw pass(t)" inside
         * methods with no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
