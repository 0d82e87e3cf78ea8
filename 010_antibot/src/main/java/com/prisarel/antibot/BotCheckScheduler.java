/*
 * Runs a periodic check on a java.util.Timer and sends handshake and connection notices to the
 * platform's outbound bridge, while the class's own literal strings are stored encrypted and
 * turned into text at runtime. start creates the timer once and schedules a CheckTask at a fixed
 * rate, and stop cancels it. String lookups go through decryptSiteFirst and decryptSiteSecond,
 * which lazily build a call site through bootstrap and cache it in the Linkage cell array. The
 * static initializer must allocate the string arrays before initStrings fills them.
 */
package com.prisarel.antibot;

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
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class BotCheckScheduler {
    private Timer timer;

    /**
     * Does nothing when the platform has no data store. Otherwise it builds one HandshakePacket
     * from the cache entry, folding expiresAt and createdAt into a single value with
     * TimestampHasher.hash, and sends it on the outbound bridge.
     */
    private void notifyCheck(PluginHost pluginHost, CipherStringCache cipherStringCache) {
        AntiBotMessageHandler dataStore = pluginHost.getPlatform().getDataStore();
        if (dataStore != null) {
            AntiBotProtocolBridge bridge = dataStore.getOutbound();
            bridge.send(new HandshakePacket(cipherStringCache.getContext().name(), cipherStringCache.getLastAccess(), cipherStringCache.getFlags(), TimestampHasher.hash(cipherStringCache.getExpiresAt(), cipherStringCache.getCreatedAt())));
        }
    }

    // Bootstrap for the call sites that resolve the encrypted strings through a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name comes from a byte array and whose type
        // comes from a decoded descriptor. asType adapts it to the type the caller asks for. Any
        // lookup or adaptation failure is wrapped in a RuntimeException whose message includes the
        // requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckScheduler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LookupMessages.decodeValue("", (byte) 112, 70),
                            BotCheckScheduler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CallSiteErrorStrings.decode("", (byte) 112, 67) + name
                    + CallSiteTypeStrings.decodeString("", (byte) 112, 69) + type.toString(), e);
        }
    }

    /**
     * Uses the same null guard as notifyCheck and sends only the connection's name, as a
     * StringMessage.
     */
    private void notifyConnection(PluginHost pluginHost, ClientConnection clientConnection) {
        AntiBotMessageHandler dataStore = pluginHost.getPlatform().getDataStore();
        if (dataStore != null) {
            AntiBotProtocolBridge bridge = dataStore.getOutbound();
            bridge.send(new StringMessage(clientConnection.name()));
        }
    }

    /**
     * Allows one timer per instance: a call made while the field is set throws
     * IllegalStateException with a decrypted message.
     */
    public void start(PluginHost pluginHost) {
        if (timer != null) {
            throw new IllegalStateException(decryptSiteFirst(messageIndex, messageKey));
        }
        // The timer's thread name is another decrypted string. The task runs at once and then
        // every period milliseconds at a fixed rate, so a late run is followed by catch-up runs.
        timer = new Timer(decryptSiteSecond(startDelay, startDelayMillis));
        timer.scheduleAtFixedRate(new CheckTask(this, pluginHost), 0, period);
    }

    /**
     * Timer.cancel stops future runs, but a run that is already executing is allowed to finish.
     */
    public void stop() {
        Timer localTimer = timer;
        if (localTimer != null) {
            localTimer.cancel();
        }
    }

    static int counterIncrement;

    @Getter
    int counter;

    private static int messageIndex = Integer.reverse(0);
    private static long messageKey = Long.reverse(-6700054599897164006L);
    /**
     * Despite their names, startDelay and startDelayMillis are only the index and seed used to
     * decrypt the timer's thread name.
     */
    private static int startDelay;
    private static long startDelayMillis;
    /**
     * Repeat interval in milliseconds passed to scheduleAtFixedRate.
     */
    private static long period;
    private static int stringCount;
    private static int encodedCount;
    private static int keyIndex;
    /**
     * Copied from keyIndex only after initStrings has run.
     */
    private static final int baseCounter;
    private static long secretKey;

    /**
     * Holds Base64 ciphertext per index and is filled by initStrings.
     */
    private static String[] encodedStrings;
    /**
     * Caches plaintext per index; a slot stays null until a(int, long) first decrypts it.
     */
    private static String[] decodedStrings;

    static {
        // Each value is set by bit reversal when the class loads.
        startDelay = Integer.reverse(Integer.MIN_VALUE);
        startDelayMillis = Long.reverse(-6700054599897164006L);
        period = Long.reverse(5476377146882523136L);
        counterIncrement = Integer.reverse(Integer.MIN_VALUE);
        // An int shift uses only the low five bits of its distance, so 33 acts as 1 and -33 acts
        // as 31.
        stringCount = 4 >>> 33 | 4 << -33;
        encodedCount = Integer.reverse(1073741824);
        keyIndex = Integer.reverse(159383552);
        // Both arrays must exist before initStrings writes into encodedStrings.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        baseCounter = keyIndex;
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int stringKey,long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the seed with two constants to form the 64-bit key material. A slot that is
        // already cached is returned without any cipher work.
        long mixedKey = seed ^ 0x41L ^ 0xdb78b1ac8729ddc5L;
        if (decodedStrings[stringKey] == null) {
            Cipher cipher;
            SecretKeyFactory factory ;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptchaLogStringDecoder.decodeString("", (byte) 37, 69));
            }
            // Splits mixedKey into eight bytes, most significant first. For example, with
            // 0x0102030405060708 and i = 1, the left shift by 8 gives 0x0203040506070800, and the
            // right shift by 56 gives 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and caches the UTF-8 text, so later
            // calls for the same index return the cached string.
            decodedStrings[stringKey] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringKey])), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringKey];
    }

    private static void initStrings() {
        try {
            secretKey = 6406958431294005380L;
            // Derives the key bytes the same way as a(int, long), but without the extra 0x41 mix.
            long mixedKey = secretKey ^ 0xdb78b1ac8729ddc5L;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            Cipher cipher = Cipher.getInstance(new String(new byte[ ]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stageCount at 1 the loop body runs once, for stage 0, which fills
            // encodedStrings slots 0 and 1.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:{
                        encodedStrings[0] = LookupMessages.decode("",(byte) 73,67);
                        encodedStrings[1] = ErrorStringDecoder.decode("", (byte) 73, 67);
                        break;
                    }
                    case 1:
                    {
                        encodedStrings[0] = MethodNameStrings.decodeString("",(byte) 73,69);
                        encodedStrings[1] = FailureTextDecoder.decodeText("", (byte) 73, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ErrorStringDecoder.decodeString("", (byte) 73, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ByteStringDecoder.decodeString("", (byte) 73, 69);
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Lets any Throwable, checked or not, leave initStrings without being wrapped, so a
            // failure here makes class initialization fail.
            throw rethrow(undeclared);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as it is. The RuntimeException
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Slot 0 of Linkage.cells caches this call site. The first call links it through the bootstrap
     * handle. A LinkageError is stored in the slot, so every later call rethrows it instead of
     * linking again.
     */
    private static  String decryptSiteFirst(final int stringKey,final long seed) {
        Linkage callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",  decryptType()), null);
            } catch (final LinkageError x) {
                callSite = Linkage.keep(0, null, x);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String shape, which decryptType
            // supplies and Linkage.site checks on the target.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(stringKey, seed);
        } catch (final Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle. Linkage.failure converts reflective failures to a
     * LinkageError before they are stored.
     */
    private static  MethodHandle bootstrapHandle() {
        Linkage callSite2 = Linkage.cells.get(1);
        if (callSite2 == null) {
            try {
                callSite2 = Linkage.keep(1, MethodHandles.lookup().findStatic(BotCheckScheduler.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException x) {
                callSite2 = Linkage.keep(1, null, Linkage.failure(x));
            } catch (final LinkageError x) {
                callSite2 = Linkage.keep(1, null, x);
            }
        }
        return (MethodHandle) callSite2.get();
    }

    /**
     * Gives the type (Lookup, String, MethodType) returning Object, matching bootstrap's
     * signature.
     */
    private static  MethodType bootstrapType() {
        final Class<?>[] arr = new Class<?>[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        return MethodType.methodType(Object.class, arr);
    }

    private static MethodType decryptType() {
        final Class<?>[] arr = new Class<?>[2];
        arr[0] = Integer.TYPE;
        arr[1] = Long.TYPE;
        return MethodType.methodType(String.class, arr);
    }

    /**
     * Works like decryptSiteFirst but caches in slot 2. The two call sites link and fail
     * independently while sharing the bootstrap handle in slot 1.
     */
    private static  String decryptSiteSecond(final int stringKey,final long seed) {
        Linkage callSite3 = Linkage.cells.get(2);
        if (callSite3 == null) {
            try {
                callSite3 = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",  decryptType()), null);
            } catch (final LinkageError x) {
                callSite3 = Linkage.keep(2, null, x);
            }
        }
        try {
            return (String) ((CallSite) callSite3.get()).getTarget().invokeExact(stringKey, seed);
        } catch (final Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. cells has one slot
     * per lazily linked item.
     */
    private static final class Linkage
    {
        final Object value;
        final LinkageError error;
        private static final AtomicReferenceArray<Linkage> cells;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int n, final Object instance, final LinkageError error) {
            // compareAndSet installs only the first result for a slot. A thread that loses a race
            // drops its own result and returns the winner's, so all callers see one value per
            // slot.
            Linkage.cells.compareAndSet(n, null, new Linkage(instance, error));
            return (Linkage) Linkage.cells.get(n);
        }

        /**
         * A stored error is thrown again on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... params) {
            try {

                // params are the lookup, name and requested type. The result must be a CallSite
                // whose target type equals params[2]; otherwise the exception raised here is
                // wrapped below.
                final Object call = methodHandle.invokeWithArguments(params);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)call).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            }
            catch (final Error error2) {
                throw error2;
            }
            catch (final Throwable val) {
                throw new BootstrapMethodError(val);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... params) {
            try {

                // Requires a bootstrap method with at least two parameters and a Lookup first. The
                // identity handle for the class in params[2] casts the bootstrap's result to that
                // type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) params[2]).invoke(methodHandle.invokeWithArguments(params));
            }
            catch (final Error error2) {
                throw error2;
            }
            catch (final Throwable val) {
                throw new BootstrapMethodError(val);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise the error type follows the exception
         * type, with IncompatibleClassChangeError as the fallback, and the cause is kept.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            }
            return linkageError;
        }

        /**
         * pass0 always throws, so the cast and return in pass never run. The return type only lets
         * callers write throw pass(x).
         */
        static RuntimeException pass(final Throwable t) {
            throw (RuntimeException)pass0(t);
        }

        private static <T extends Throwable> T pass0(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            cells =  new AtomicReferenceArray<>(3);
        }
    }
}
