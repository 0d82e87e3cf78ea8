/*
 * Watches a Netty channel's inbound messages for one message class found by reflection. For each
 * match it reads a String field and an int field and passes them, with the session, to the
 * connection filter's onKick callback, but only while that session is online. Every message is
 * still forwarded down the pipeline. The static initializer builds an encrypted string table,
 * resolves the class and both fields only when the server version meets the required minimum, and
 * logs any failure instead of throwing; that leaves the fields null and turns channelRead into a
 * plain pass-through. Text for lookups and log messages comes from the decodeSite methods, which
 * lazily link call sites stored in CallSiteLinker cells to method a. Method a decrypts and caches
 * one table entry, so initEncodedStrings must fill the table before any decodeSite call.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

/**
 * The generated constructor takes listener first, then filter, in field declaration order.
 */
@AllArgsConstructor
public class PacketCheckHandler extends ChannelDuplexHandler {
    private final ConnectionFilter listener;
    /**
     * Its isOnline result gates the callback, and the same object is passed as the first argument
     * to onKick.
     */
    private final PlayerSession filter;

    /**
     * Used only on the error path of channelRead, where zeroMask & reverseMask is the table id and
     * longMask is the key part for decodeSite5.
     */
    private static int zeroMask = (0 >>> 72 | 0 << -72) & ~0;
    private static int reverseMask = Integer.reverse(-1);
    private static long longMask = Long.reverse(-3250656975634090351L);
    private static int emptyArgCount = 0 >>> 64 | 0 << -64;

    /**
     * Plaintext cache indexed like encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext filled by initEncodedStrings; method a reads the same index it caches
     * under.
     */
    private static String[] encodedStrings;

    /**
     * Stays null when the version check fails or lookup throws; channelRead tests it before any
     * reflection.
     */
    private static final Class<?> messageClass;

    private static final Field stringField;
    private static final Field intField;

    /**
     * Length of decodedStrings; it must cover every id passed to a.
     */
    private static int stringTableCount = Integer.reverse(1610612736);
    private static long desKeySeed;

    /**
     * Length of encodedStrings; it must cover every index written by initEncodedStrings.
     */
    private static int stringTableSize = Integer.reverse(1610612736);

    /**
     * Each decodeSite call takes one of these ints as its id and, for most sites, the XOR of a
     * pair of these longs as its key part.
     */
    private static int cipherSeedA = 524288 >>> 147 | 524288 << -147;
    private static long keyI = Long.reverse(-4115348104089225583L);
    private static long keyJ = Long.reverse(1441151880758558720L);
    private static int stringSlots = 16 >>> 163 | 16 << ~163 + 1;
    private static int zeroIndex = Integer.reverse(0);
    private static int maskM = Integer.reverse(1073741824);
    private static long keyN = Long.reverse(-4115348104089225583L);
    private static long keyO = Long.reverse(1441151880758558720L);
    private static int cipherSeedB = (8388608 >>> 151 | 8388608 << -151) & ~0;
    private static int cipherSeedC = Integer.reverse(-1073741824);
    private static long keyR = Long.reverse(-4115348104089225583L);
    private static long keyS = Long.reverse(1441151880758558720L);
    private static int indexT = (8 >>> 33 | 8 << ~33 + 1) & ~0;
    private static long keyU = Long.reverse(-3250656975634090351L);
    private static int intIndexV = 0 >>> 225 | 0 << ~225 + 1;
    private static int intFieldIndex = Integer.reverse(0);
    private static int indexX = Integer.reverse(-1610612736);
    private static long keyY = Long.reverse(-4115348104089225583L);
    private static long keyZ = Long.reverse(1441151880758558720L);
    private static int argCount = 0 >>> 226 | 0 << -226;

    /**
     * Assigned once in the static block, after the string table is filled.
     */
    public static final String decodedTag;

    static {
        // Both arrays must exist before initEncodedStrings writes and decodeSite0 reads them;
        // reordering these steps would throw NullPointerException during class initialization.
        decodedStrings = new String[stringTableCount];
        encodedStrings = new String[stringTableSize];

        initEncodedStrings();

        decodedTag = decodeSite0(cipherSeedA, keyI ^ keyJ);

        // Locals let each final static field be assigned exactly once after the try, whether
        // lookup succeeds or fails.
        Class<?> messageClass_ = null;
        Field stringField_ = null;
        Field intField_ = null;

        try {
            // Below the required version nothing is resolved, and all three fields end up null.
            if (ServerVersion.current().isAtLeast(ServerVersion.REQUIRED)) {
                // Only the zeroIndex and cipherSeedB slots are filled; the other array elements
                // keep Java's default of null.
                String[] chars = new String[stringSlots];
                chars[zeroIndex] = decodeSite1(maskM, keyN ^ keyO);
                chars[cipherSeedB] = decodeSite2(cipherSeedC, keyR ^ keyS);

                messageClass_ = PlayerSoundReflector.findClassByName(chars);

                if (messageClass_ == null) {
                    // A null lookup result is turned into an exception that the catch below logs,
                    // so the fields stay null.
                    throw new RuntimeException(decodeSite3(indexT, keyU));
                }

                // Each field is chosen by its declared type plus an index argument, one lookup for
                // the String and one for the int.
                stringField_ = ReflectionHelper.findField(messageClass_, String.class, intIndexV);
                intField_ = ReflectionHelper.findField(messageClass_, int.class, intFieldIndex);
            }
        } catch (Exception e) {
            // Logged instead of rethrown, so the class still loads and the handler only forwards
            // messages.
            ErrorLogger.log(decodeSite4(indexX, keyY ^ keyZ), e, new Object[argCount]);
        }

        messageClass = messageClass_;
        stringField = stringField_;
        intField = intField_;
    }

    @Override
    @SneakyThrows
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) {
        try {
            // The null checks run first, so reflection is attempted only when all three were
            // resolved. The class test uses exact equality, so subclasses are ignored. A null msg
            // throws at getClass, is logged, and is still forwarded.
            if (messageClass != null && stringField != null && intField != null && msg.getClass() == messageClass && filter.isOnline()) {
                String s = (String) stringField.get(msg);
                // The field value is boxed by Field.get and unboxed back to int by the cast.
                int i = (int) intField.get(msg);
                // Runs on the channel's event loop, so a slow onKick delays reads on this
                // connection.
                listener.onKick(filter, s, i);
            }
        } catch (Exception err) {
            // Reflection or callback failures are logged with no format arguments and never reach
            // the pipeline.
            ErrorLogger.log(decodeSite5(zeroMask & reverseMask, longMask), err, new Object[emptyArgCount]);
        } finally {
            // Running in finally means the message moves on even when onKick throws; @SneakyThrows
            // lets the checked exception from super.channelRead escape undeclared.
            super.channelRead(channelHandlerContext, msg);
        }
    }



    /**
     * XORed into both the table-wide key in initEncodedStrings and each per-call key in a.
     */
    private static final long tempDesKey = 0xc02ba9ab698c0b5dL;

    /**
     * Upper bound of the loop in initEncodedStrings, so it sets how many switch cases are run.
     */
    private static final int COUNT = 1;

    // Looked up by name ("a") from bootstrap(...)
    private static String a(int id, long keyPart) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The key depends on keyPart, so each call site can supply its own key for its entry.
        long seedVal = keyPart ^ 40L ^ tempDesKey;

        // Decryption happens only on the first request for an id; later calls return the cached
        // string.
        if (decodedStrings[id] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                // A fresh cipher and key factory are obtained on every cache miss; a lookup
                // failure becomes a RuntimeException.
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.decrypt("", (byte) 47, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedVal >>> 56);
            // Bytes are laid out big-endian. For example, with seedVal 0x0102030405060708 and i =
            // 3, shifting left 24 gives 0x0405060708000000, and >>> 56 yields 0x04.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (seedVal << i * 8 >>> 56);
            javax.crypto.SecretKey realKey = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            byte[] iv = new byte[8];
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, realKey, new javax.crypto.spec.IvParameterSpec(iv));
            // Base64-decodes, then decrypts, then reads the bytes as UTF-8. A wrong key usually
            // surfaces as the declared BadPaddingException.
            decodedStrings[id] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[id])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    // Links each decodeSite call to the static method a(int, long)
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Finds the one-byte-named static method with the given descriptor, then adapts it to
            // the call site's requested type with asType.
            java.lang.invoke.MethodHandle handle = lookup.findStatic(PacketCheckHandler.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 40, 67), PacketCheckHandler.class.getClassLoader()));
            return new java.lang.invoke.MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type so a failed link can be told apart
            // from others.
            throw new RuntimeException(StringDecoderB3.decode("", (byte) 40, 65) + name + ChatStringsB.decode("", (byte) 40, 68) + type.toString(), e);
        }
    }

    private static final class CallSiteLinker {
        /**
         * Seven slots: cell 1 holds the bootstrap handle, and cells 0 and 2 through 6 hold the
         * call sites for decodeSite0 through decodeSite5.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(7);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet, and every caller gets the stored cell back,
         * so racing threads share one site or one cached error.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached link failure is thrown again on every later call, so a failed site fails
            // the same way each time.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args[2]; otherwise linking fails.
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped as
                // BootstrapMethodError.
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and which takes at least
                // two parameters. Passing the result through identity for the args[2] type casts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            // The default is IncompatibleClassChangeError, and later checks replace it with a more
            // specific error. The original cause is kept.
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            // The unchecked generic cast lets a checked Throwable escape undeclared; the return
            // type lets callers write throw pass(...).
            throw (T) failure;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // The handle is looked up once and cached in cell 1, and a failed lookup is cached the
        // same way.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try { linked = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(PacketCheckHandler.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException failure) { linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure)); }
            catch (LinkageError failure) { linked = CallSiteLinker.keep(1, null, failure); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) signature that site passes to the bootstrap handle.
     */
    private static java.lang.invoke.MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class }); }

    /**
     * invokeExact in every decodeSite needs exactly this (int, long) to String shape.
     */
    private static java.lang.invoke.MethodType decodeType() { return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }); }

    private static String decodeSite0(int id, long keyPart) {
        // The first call links and caches the site in cell 0; every later call reuses it and
        // invokes the target directly.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) { linked = CallSiteLinker.keep(0, null, failure); }
        }
        try {
            // Failures from the target, such as decryption exceptions, are rethrown unchanged
            // through pass.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, keyPart);
        } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    private static String decodeSite1(int id, long keyPart) {
        // Same link-then-invoke pattern as decodeSite0, using cell 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) { linked = CallSiteLinker.keep(2, null, failure); }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, keyPart);
        } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    private static String decodeSite2(int id, long keyPart) {
        // Same pattern, using cell 3.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) { linked = CallSiteLinker.keep(3, null, failure); }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, keyPart);
        } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    private static String decodeSite3(int id, long keyPart) {
        // Same pattern, using cell 4.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) { linked = CallSiteLinker.keep(4, null, failure); }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, keyPart);
        } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    private static String decodeSite4(int id, long keyPart) {
        // Same pattern, using cell 5.
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) { linked = CallSiteLinker.keep(5, null, failure); }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, keyPart);
        } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    private static String decodeSite5(int id, long keyPart) {
        // Same pattern, using cell 6; only the error path of channelRead calls it.
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) { linked = CallSiteLinker.keep(6, null, failure); }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, keyPart);
        } catch (Throwable failure) { throw CallSiteLinker.pass(failure); }
    }

    private static void initEncodedStrings() {
        try {
            desKeySeed = -8544184977563400349L;
            // Derives an eight-byte key with the same big-endian layout used in method a.
            long seed = desKeySeed ^ tempDesKey;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            javax.crypto.SecretKey realKey = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            byte[] iv = new byte[8];
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, realKey, new javax.crypto.spec.IvParameterSpec(iv));

            // The loop index picks which switch case fills the table.
            for (int i = 0; i < COUNT; i++) {
                switch (i) {
                    case 0: {
                        // Fills indices 0 to 5; method a later decodes each one by the same index.
                        encodedStrings[0] = StringDecoderA2.decode("", (byte) 69, 67);
                        encodedStrings[1] = StringDecryptorF.decode("", (byte) 69, 65);
                        encodedStrings[2] = StringDecoderG.decode("", (byte) 69, 69);
                        encodedStrings[3] = ByteStringDecoder.decode("", (byte) 69, 65);
                        encodedStrings[4] = StringDecoderH.decode("", (byte) 69, 65);
                        encodedStrings[5] = StringDecoderF.decode("", (byte) 69, 70);
                    }
                    break;
                    case 1: {
                        encodedStrings[0] = DescriptorDecryptor.decode("", (byte) 69, 67);
                        encodedStrings[1] = StringDecoder2.decode("", (byte) 69, 70);
                        encodedStrings[2] = CipherErrorDecoder.decode("", (byte) 69, 66);
                        encodedStrings[3] = StringDecoder11.decode("", (byte) 69, 69);
                        encodedStrings[4] = StringDecryptorI.decode("", (byte) 69, 66);
                        encodedStrings[5] = ByteStringDecoder2.decode("", (byte) 69, 66);
                    }
                    break;
                    case 2: {
                        encodedStrings[0] = CipherErrorDecoder.decrypt("", (byte) 69, 69);
                    }
                    break;
                    case 4: {
                        encodedStrings[0] = StringTableDecoder.decode("", (byte) 69, 69);
                    }
                    break;
                }
            }
        } catch (Throwable t) {
            // Any failure propagates unchanged and aborts class initialization, so no handler can
            // be created with an empty table.
            rethrow(t);
        }
    }

/**
 * Same unchecked-cast trick as CallSiteLinker.pass, used so the static helper can throw any
 * Throwable undeclared.
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{throw(T)t;}
}
