/*
 * Runs per connection in a Netty pipeline: when the channel becomes active it installs a
 * PacketListener and a BotVerificationHandler, and when the channel closes it clears them and
 * resets the shared ServerConnector. onException sorts failures into read timeouts, I/O errors and
 * everything else, and logs each kind differently. Log text comes from the decryptSiteN helpers.
 * Each helper links a MutableCallSite once through bootstrap and caches it in CALL_SITES. The call
 * site's target is the static method a, which decrypts one Base64 entry of encryptedStrings5 into
 * decryptedStrings3 the first time its index is asked for.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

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
import java.util.List;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes the single final field, so every guard must be given
 * its ServerConnector when it is created.
 */
@RequiredArgsConstructor
public class ConnectionGuard extends AbstractAntiBotHandler {

    /**
     * Shared with the verification handler: its public key is passed in when the channel becomes
     * active, and it is reset when the channel goes inactive.
     */
    private final ServerConnector session;

    static {
        // init must run before initStrings because it allocates encryptedStrings5, which
        // initStrings then fills. This block also runs before the later field initializers, so
        // CALL_SITES is still null here and no decryptSiteN helper may be called from it.
        init();
        initStrings();
    }

    /**
     * Returns the same connector instance this guard was built with, not a copy.
     */
    public ServerConnector getConnector() {
        return session;
    }

    @Override
    public void channelActive(@Nonnull ChannelHandlerContext ctx) {
        // set up the verification handler only once
        if (activeSession == null) {
            // Runs only while no session is set, so a repeated activation event does not replace a
            // verification that is already in progress. The listener is bound to this channel
            // before the handler is created.
            listener = new PacketListener(ctx.channel());
            // The verification handler gets the connector's public key and a back reference to
            // this guard, so it can reach the connector through getConnector.
            setSession(new BotVerificationHandler(session.getPublicKey(), this));
        }
    }

    @Override
    public void channelInactive(@Nonnull ChannelHandlerContext ctx) {
        // The session is cleared first so the inherited state holds no handler for a dead channel;
        // the connector is reset afterwards so the next connection starts fresh.
        setSession(null);
        session.reset();
    }

    @Override
    public void onException(ChannelHandlerContext ctx, Throwable t) {
        // Debug mode is read once per call. Timeouts and I/O errors are logged only in debug mode,
        // while every other throwable is always logged as an error.
        boolean debug = Logger2.isDebug();
        if (t instanceof ReadTimeoutException) {
            if (debug) {
                // The fixed decrypted message is passed with an empty argument array, so no
                // placeholders are filled.
                Logger2.debug(decryptSite0(keyIntI, keyLongA), new Object[keyIntE]);
            }
        } else if (t instanceof IOException) {
            if (debug) {
                // The message joins the exception's simple class name, its message and the current
                // session's class name, placed between decrypted text fragments.
                Logger2.debug(decryptSite5(keyIntK & maskIntA, keyLongI) + t.getClass().getSimpleName() + decryptSite6(keyIntN, keyLongJ ^ keyLongK) + t.getMessage() + decryptSite7(keyIntD, keyLongL ^ keyLongM) + getSession().getClass().getName() + decryptSite8(keyIntF & keyIntG, keyLongN), new Object[keyIntM]);
            }
        } else {
            // Unexpected throwables are also passed as the second argument, so the logger receives
            // the exception itself along with the text.
            Logger2.error(decryptSite1(keyIntC, keyLongB ^ keyLongC) + t.getClass().getSimpleName() + decryptSite2(keyIntL, keyLongD ^ keyLongE) + t.getMessage() + decryptSite3(keyIntH, keyLongF) + getSession().getClass().getName() + decryptSite4(keyIntJ, keyLongG ^ keyLongH), t, new Object[keyIntB]);
        }
    }


    // ~~ STATIC ~~

    private static long keyLongA;
    private static int maskIntA;
    private static int encryptedCount2;
    private static long keyLongJ;
    private static int keyIntB;
    private static int keyIntC;
    private static long keyLongK;
    private static int keyIntD;
    /**
     * Holds the plaintext cache filled by a; an entry stays null until its index is first
     * decrypted. init sizes it to the same length as encryptedStrings5.
     */
    private static String [] decryptedStrings3;
    private static long keyLongB;
    private static int decryptedCount2;
    private static long keyLongM;
    private static long keyLongL;
    private static int keyIntE;
    /**
     * Base value that initStrings XORs with a fixed constant to form the 64 key bits.
     */
    private static long desKeyLong;
    private static long keyLongH;
    private static int keyIntF;
    private static long keyLongF;
    private static int keyIntG;
    private static int keyIntH;
    /**
     * This initializer runs after the static block, because Java runs static initializers in
     * textual order; init never writes this field, so the order has no effect.
     */
    private static int keyIntI = Integer.reverse(0);
    private static int keyIntJ;
    private static int keyIntK;
    /**
     * Base64 ciphertexts indexed the same way as decryptedStrings3; initStrings fills them from
     * the helper classes and a decodes them.
     */
    private static String [] encryptedStrings5;
    private static long keyLongN;
    private static int keyIntL;
    private static long keyLongI;
    private static long keyLongE;
    private static int keyIntM;
    private static long keyLongC;
    private static int keyIntN;
    private static long keyLongG;
    private static long keyLongD;

    /**
     * Each int and long argument used by onException is produced here by bit reversal or shifting
     * of literals. Both string arrays get their sizes from the same expression, so an index that
     * is valid for one is valid for the other.
     */
    private static void init() {
        keyLongA = Long.reverse(4829212801300326947L);
        keyIntE = 0 >>> 173 | 0 << ~173 + 1;
        keyIntC = Integer.reverse(Integer.MIN_VALUE);
        keyLongB = Long.reverse(-1223625097885619677L);
        keyLongC = Long.reverse(-6052837899185946624L);
        keyIntL = Integer.reverse(1073741824);
        keyLongD = Long.reverse(-1223625097885619677L);
        keyLongE = Long.reverse(-6052837899185946624L);
        keyIntH = Integer.reverse(-1073741824);
        keyLongF = Long.reverse(4829212801300326947L);
        keyIntJ = (4 >>> 64 | 4 << ~64 + 1) & ~0;
        keyLongG = Long.reverse(-1223625097885619677L);
        keyLongH = Long.reverse(-6052837899185946624L);
        keyIntB = Integer.reverse(0);
        keyIntK = Integer.reverse(-1610612736);
        maskIntA = Integer.reverse(-1);
        keyLongI = Long.reverse(4829212801300326947L);
        keyIntN = Integer.reverse(1610612736);
        keyLongJ = Long.reverse(-1223625097885619677L);
        keyLongK = Long.reverse(-6052837899185946624L);
        keyIntD = Integer.reverse(-536870912);
        keyLongL = Long.reverse(-1223625097885619677L);
        keyLongM = Long.reverse(-6052837899185946624L);
        keyIntF = Integer.reverse(268435456);
        keyIntG = -1 >>> 243 | -1 << ~243 + 1;
        keyLongN = Long.reverse(4829212801300326947L);
        keyIntM = (0 >>> 99 | 0 << -99) & ~0;
        decryptedCount2 = Integer.reverse(-1879048192);
        encryptedCount2 = Integer.reverse(-1879048192);
        // Allocated here rather than at the declaration, because the static block has to run this
        // before initStrings.
        decryptedStrings3 = new String[decryptedCount2];
        encryptedStrings5 = new String[encryptedCount2];
    }

    /**
     * Builds a DES key from desKeyLong and an all-zero 8-byte IV, then fills encryptedStrings5
     * from static helper classes. Any failure is rethrown unchecked out of class initialization,
     * and the JVM turns that into an ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            desKeyLong = -4299140513070374665L;
            // The key bits are desKeyLong XORed with the same constant that a also XORs into its
            // argument.
            long keyBits = desKeyLong ^ 0xd3e61f24d745bf51L;
            Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyBits >>> 56);
            // Splits the long into bytes, most significant first: byte i is taken by shifting left
            // i*8 bits and keeping the top 8. For example, 0x1122334455667788 gives 0x11, 0x22, up
            // to 0x88.
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyBits << i * 8 >>> 56);
            }

            javax.crypto.SecretKey key = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyData));
            javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
            int countK = 1;
            // The switch runs once for each value of it below countK. Each case writes ciphertexts
            // into consecutive slots starting at 0.
            for (int it = 0; it < countK; it++) {
                switch (it) {
                    case 0: {
                        encryptedStrings5[0] = CommandStrings.resolve("", (byte) 79, 69);
                        encryptedStrings5[1] = StringDecoder3.unmask("", (byte) 79, 66);
                        encryptedStrings5[2] = CommandStrings.resolve("", (byte) 79, 69);
                        encryptedStrings5[3] = ChannelStringsB.unmask("", (byte) 79, 66);
                        encryptedStrings5[4] = ReflectionUtil.unpack("", (byte) 79, 65);
                        encryptedStrings5[5] = EncodedStringDecoder.decode("", (byte) 79, 67);
                        encryptedStrings5[6] = StringDecoder22.resolve("", (byte) 79, 69);
                        encryptedStrings5[7] = StringDecoder8.unpack("", (byte) 79, 65);
                        encryptedStrings5[8] = MethodTypeDecoder.resolve("", (byte) 79, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings5[0] = EncodedStringDecoder.unmask("", (byte) 79, 66);
                        encryptedStrings5[1] = ChannelStringsA.unpack("", (byte) 79, 65);
                        encryptedStrings5[2] = AddressFilter.unpack("", (byte) 79, 65);
                        encryptedStrings5[3] = CommandStrings.decode("", (byte) 79, 67);
                        encryptedStrings5[4] = ChannelStringsD.decode("", (byte) 79, 67);
                        encryptedStrings5[5] = EncodedStringDecoder.decode("", (byte) 79, 67);
                        encryptedStrings5[6] = ChannelStringsB.unpack("", (byte) 79, 65);
                        encryptedStrings5[7] = StringDecoder72.decode("", (byte) 79, 67);
                        encryptedStrings5[8] = AddressFilter.decode("", (byte) 79, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings5[0] = EncodedStringDecoder2.unmask("", (byte) 79, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings5[0] = StringDecoderG2.reveal("", (byte) 79, 68);
                        break;
                    }
                }
            }

        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions escape the static initializer without being
            // wrapped or declared.
            throw sneakyThrow(t);
        }
    }


    /**
     * Invoked through CallSiteLinkage.link with (lookup, name, type). It resolves a static method
     * of this class by name and descriptor and returns a call site that targets it.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(ConnectionGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsD.resolve("", (byte) 30, 69), ConnectionGuard.class.getClassLoader()));
            // asType adapts the found handle to the exact type the caller asked for, so that
            // invokeExact in the decryptSiteN helpers accepts it.
            handle = handle.asType(type);
            // A MutableCallSite keeps the handle as its current target; link then checks that this
            // target's type equals the requested type.
            return new MutableCallSite(handle);
        } catch (Exception e) {
            // Lookup and adaptation errors are wrapped with the requested name and type, so the
            // failing link can be identified.
            throw new RuntimeException(StringDecoder72.resolve("", (byte) 30, 69) + name + MessageStrings.decode("", (byte) 30, 67) + type.toString(), e);
        }
    }

    // looked up by name from bootstrap
    private static String a(int index, long timestamp) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is XORed with two constants, the second of which is shared with
        // initStrings, to give the 64 DES key bits. The index selects which ciphertext to decrypt.
        timestamp ^= 0x35L;
        timestamp ^= 0xd3e61f24d745bf51L;
        // Only the first request for an index decrypts; after that the cached string is returned
        // without building a cipher.
        if (decryptedStrings3[index] == null) {
            javax.crypto.Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder7.resolve("", (byte) 109, 69));
            }

            byte[] keyData = new byte[8];
            // Uses the same most-significant-first byte split as initStrings, so equal key bits
            // give equal key bytes.
            keyData[0] = (byte) (timestamp >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (timestamp << i * 8 >>> 56);
            }

            javax.crypto.SecretKey key = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyData));
            javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
            // The stored Base64 text is decoded, decrypted with an all-zero IV, and read as UTF-8.
            // The result is cached under the same index.
            decryptedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings3[index];
    }

    /**
     * The unchecked cast to T is erased at run time, so any Throwable, checked or not, is rethrown
     * as is. The RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // one cached call site per slot, linked lazily through the bootstrap method
    private final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> CALL_SITES = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);

    /**
     * Holds the result of one linkage attempt: either a value or the LinkageError that prevented
     * it. Failures are cached too, so every later call throws the same error instead of linking
     * again.
     */
    private static final class CallSiteLinkage {

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first linkage stored in a slot stick. Threads that race on
         * the same slot all return whatever won, so they share one call site or one error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CALL_SITES.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CALL_SITES.get(index);
        }

        /**
         * Rethrows the cached error on every access, so a slot that failed to link stays failed
         * for the life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects args as (lookup, name, type). The result must be a CallSite whose target type
         * equals the requested type, otherwise the call fails with ClassCastException or
         * WrongMethodTypeException.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // The third argument is the MethodType that the caller will use with invokeExact,
                // so comparing it here stops a mismatched target before it is ever invoked.
                Object expected = args[2];
                if (!((CallSite) callSite).getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Resolves a constant value rather than a call site. args[2] must be the Class the value
         * is cast to.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                List<?> handleArgs = bootstrap.type().parameterList();
                // A bootstrap must take at least two parameters and take a Lookup first; anything
                // else is rejected before it is invoked.
                if (handleArgs.size() < 2 || handleArgs.get(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object value = bootstrap.invokeWithArguments(args);
                Class<?> constantType = (Class<?>) args[2];
                // The identity handle of the expected class casts the value, so a value of the
                // wrong class fails here and is then wrapped as a BootstrapMethodError.
                return MethodHandles.identity(constantType).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. For example,
         * NoSuchMethodException becomes NoSuchMethodError, and IllegalAccessException becomes
         * IllegalAccessError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            // IncompatibleClassChangeError is the fallback for any reflective exception that
            // matches none of the three specific types below.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the deepest cause that is available, so the stack trace shows the underlying
            // reflective failure.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same erasure trick as sneakyThrow, used to rethrow whatever invokeExact raises without
         * wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Slot 1 caches the handle of the static bootstrap method, which is looked up with
     * bootstrapType's signature. Site slots skip 1 for this reason: decryptSite0 uses slot 0, and
     * decryptSite1 through decryptSite8 use slots 2 to 9.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CALL_SITES.get(1);
        if (cached == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(
                        ConnectionGuard.class,
                        "",
                        bootstrapType()
                );
                cached = CallSiteLinkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                // A failed lookup is cached as a LinkageError, so later callers get the same error
                // without another reflective lookup.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object: the signature bootstrap declares and the
     * order in which link passes its arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * (int, long) returning String matches a and the helpers' own parameters. This exactness is
     * required, because invokeExact fails on any type mismatch.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class,
                long.class
        });
    }

    /**
     * Links slot 0 on first use and then invokes the cached call site's current target with both
     * arguments. A linkage failure is cached and rethrown on every call.
     */
    private static String decryptSite0(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decryptSite0 but on slot 2; each helper owns one slot, so each log fragment
     * gets its own call site.
     */
    private static String decryptSite1(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3; the slot numbers keep ascending by one through decryptSite8.
     */
    private static String decryptSite2(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4. Since the link is stored with compareAndSet, a concurrent first call links at most
     * one call site into the slot.
     */
    private static String decryptSite3(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5; the argument pair selects the entry and the key bits that a uses for this fragment.
     */
    private static String decryptSite4(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6, used for the first text fragment of the debug I/O error message.
     */
    private static String decryptSite5(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; exceptions from the target, including checked ones from a, are rethrown unwrapped
     * through pass.
     */
    private static String decryptSite6(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8, which reads the same cached linkage on every call after the first.
     */
    private static String decryptSite7(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(8);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9, the last index of CALL_SITES, whose capacity of 10 covers the bootstrap slot and all
     * nine helper slots.
     */
    private static String decryptSite8(int arg0, long arg1) {
        CallSiteLinkage cached = CALL_SITES.get(9);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            CallSite callSite = (CallSite) cached.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
