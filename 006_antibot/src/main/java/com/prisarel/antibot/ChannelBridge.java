/*
 * Registers and unregisters plugin message channels with the Velocity proxy's channel registrar.
 * Each call accepts either a ChannelIdentifier or a string, which becomes a two-part
 * MinecraftChannelIdentifier or a LegacyChannelIdentifier. handleResponse and handleError
 * register, handleDisconnect unregisters, and handleResponse can also hand a consumer to
 * ProxyHolder. The split separator and exception message text come from the callSiteN helpers,
 * which link a method handle through bootstrap and keep the link, or its failure, in CallSiteCell.
 * The static initializer has to assign the sizes, allocate both string arrays and then call
 * initTables, in that order.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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
 * All state in this class is static and shared by every instance; the constructor only forwards
 * the plugin to AbstractChannelHandler.
 */
public class ChannelBridge
extends AbstractChannelHandler<VelocityAntiBot> {
    /**
     * The long fields hold Long.reverse results set once in the static block and serve only as the
     * long argument of the callSiteN helpers, sometimes XORed pairwise first, for example
     * maskLongA ^ keyLongC for callSite0.
     */
    private static long seedLongA;
    private static long seedLongB;
    private static int zeroIndex;
    private static int seedIntA;
    private static long seedLongC;
    private static int maskIntA;
    private static long maskLongA;
    private static int splitLength;
    /**
     * Set to 5 and used only as the int argument of callSite1 when building the handleDisconnect
     * exception message.
     */
    private static int errorCode;
    private static long maskLongC;
    /**
     * Filled lazily by a(): a null slot means that index has not been decrypted yet, and a
     * non-null slot is returned without decrypting again.
     */
    private static String[] decryptedCache;
    private static int maskIntD;
    private static int nameIndex;
    private static long keyLongA;
    private static long keyLongC;
    private static int offsetInt;
    private static long keyLongD;
    private static long maskLongE;
    /**
     * Base64 text written by initTables and read by a() at the same index, so its length
     * (encryptedSize, 7) must cover every index a() is asked for.
     */
    private static String[] encryptedStrings9;
    private static int maskIntB;
    private static int primaryIndex;
    private static int secondIndex;
    private static long maskLongB;
    /**
     * Both partCount and splitLength are 2: only a split with exactly two parts becomes a
     * namespaced MinecraftChannelIdentifier.
     */
    private static int partCount;
    private static int encryptedSize;
    private static int zeroIndex0;
    private static int registerIndex;
    private static int partIndex1;
    private static int maskIntC;
    private static int maskIntE;
    private static long seedLongE;
    private static int arrayLength1;
    private static int argIntC;
    private static int arrayLength2;
    private static int cacheSize;

    static {
        seedLongA = Long.reverse(5239802048246989778L);
        seedLongB = Long.reverse(2501613474805728210L);
        seedLongC = Long.reverse(5239802048246989778L);
        seedLongE = Long.reverse(5239802048246989778L);
        keyLongC = Long.reverse(7638104968020361216L);
        keyLongD = Long.reverse(7638104968020361216L);
        maskIntA = 4;
        maskIntB = -1;
        maskIntC = -1;
        maskIntD = 0;
        maskIntE = 1;
        maskLongA = Long.reverse(2501613474805728210L);
        maskLongB = Long.reverse(7638104968020361216L);
        maskLongC = Long.reverse(2501613474805728210L);
        maskLongE = Long.reverse(5239802048246989778L);
        encryptedSize = 7;
        cacheSize = 7;
        errorCode = 5;
        argIntC = 6;
        zeroIndex = 0;
        arrayLength1 = 1;
        zeroIndex0 = 0;
        arrayLength2 = 1;
        registerIndex = 0;
        primaryIndex = 0;
        secondIndex = 1;
        splitLength = 2;
        nameIndex = 0;
        partIndex1 = 1;
        partCount = 2;
        offsetInt = 2;
        seedIntA = 3;
        // The seven callSiteN helpers pass the ints 4, 5, 6, 0, 1, 2 and 3, one each, matching the
        // seven slots allocated here.
        decryptedCache = new String[cacheSize];
        encryptedStrings9 = new String[encryptedSize];
        // Runs last because it writes into encryptedStrings9, which must already exist; any
        // failure is rethrown unchanged out of class initialization.
        initTables();
    }

    // Decrypts the string at the given index with DES and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use, so the same index with a
        // different key yields a different DES key.
        long k = key ^ 0x56L ^ 0xafef37c49021947dL;
        // The cache check is not synchronized, so two threads may both decrypt the same slot. If
        // decryption throws, the slot stays null and the next call tries again.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf2;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings12.readF("", (byte)2, 70));
            }
            // The eight key bytes are k split big-endian. For k = 0x0102030405060708, k << 8 >>>
            // 56 gives 0x02 for i = 1, and the loop yields 01 through 08 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, the DES block size, so
            // the same key and text always decrypt identically.
            cipher.init(2, skf2.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8; the decoded result
            // is what later calls return from the cache.
            ChannelBridge.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings9[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public void handleDisconnect(Object arg) {
        ChannelIdentifier identifier;
        if (arg instanceof String) {
            String response = (String)arg;
            // String.split treats the separator as a regular expression and drops trailing empty
            // parts, so a string ending in the separator yields one part.
            String[] split = response.split(callSite0(maskIntA, maskLongA ^ keyLongC));
            // For "a" + separator + "b" the split gives two parts, so namespace "a" and name "b"
            // are used. One part or three parts fall through to a legacy identifier of the whole
            // string.
            if (split.length == partCount) {
                identifier = MinecraftChannelIdentifier.create(split[nameIndex], split[partIndex1]);
            } else {
                identifier = new LegacyChannelIdentifier(response);
            }
        } else if (arg instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier)arg;
        } else {
            // A null arg fails both instanceof tests and reaches this branch, where arg.getClass()
            // throws NullPointerException before the IllegalArgumentException is built.
            throw new IllegalArgumentException(callSite1(errorCode, seedLongC) + arg + callSite2(argIntC, seedLongB ^ keyLongD) + arg.getClass().getCanonicalName());
        }
        ChannelRegistrar channelRegistrar = ProxyHolder.getProxy().getChannelRegistrar();
        // arrayLength1 is 1 and zeroIndex 0, so exactly one identifier is passed to the
        // registrar's varargs unregister.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[arrayLength1];
        identifiers[zeroIndex] = identifier;
        channelRegistrar.unregister(identifiers);
    }

    @Override
    public void handleError(Object arg) {
        // Registers the channel exactly as handleResponse does, but with no consumer, so nothing
        // is passed to ProxyHolder.
        this.handleResponse(arg, null);
    }

    public ChannelBridge(VelocityAntiBot plugin) {
        super(plugin);
    }

    // Bootstrap that links each call site to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found static method is adapted by asType to the requested call-site type, so
            // invokeExact callers see exactly (int, long)String, then wrapped in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ChannelBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings12.readF("", (byte)86, 70),
                            ChannelBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message names the requested call-site name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(EncodedStrings12.readB("", (byte)86, 66) + name
                    + EncryptedParts01.readE("", (byte)86, 69) + type.toString(), e);
        }
    }

    @Override
    public void handleResponse(Object arg, Object response) {
        // The check runs before any registration, so a wrongly typed response leaves the registrar
        // untouched.
        if (response != null && !(response instanceof VelocityRegistrable)) {
            // maskIntD & maskIntB is 0 & -1, so callSite3 receives the int 0.
            throw new IllegalArgumentException(callSite3(maskIntD & maskIntB, seedLongA) + response.getClass().getCanonicalName());
        }
        ChannelIdentifier identifier;
        if (arg instanceof String) {
            String channelList = (String)arg;
            // maskIntE & maskIntC is 1 & -1, so callSite4 receives the int 1; the split and its
            // two-part rule then match handleDisconnect.
            String[] split = channelList.split(callSite4(maskIntE & maskIntC, maskLongE));
            if (split.length == splitLength) {
                identifier = MinecraftChannelIdentifier.create(split[primaryIndex], split[secondIndex]);
            } else {
                identifier = new LegacyChannelIdentifier(channelList);
            }
        } else if (arg instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier)arg;
        } else {
            // As in handleDisconnect, a null arg reaches this branch and throws
            // NullPointerException from arg.getClass().
            throw new IllegalArgumentException(callSite5(offsetInt, seedLongE) + arg + callSite6(seedIntA, maskLongC ^ maskLongB) + arg.getClass().getCanonicalName());
        }
        ChannelRegistrar channelRegistrar = ProxyHolder.getProxy().getChannelRegistrar();
        ChannelIdentifier[] identifiers = new ChannelIdentifier[arrayLength2];
        identifiers[zeroIndex0] = identifier;
        channelRegistrar.register(identifiers);
        if (response != null) {
            ObjectConsumer consumer = (ObjectConsumer)response;
            // registerIndex is 0, so the second argument is an empty ObjectConsumer array.
            ProxyHolder.register(consumer, new ObjectConsumer[registerIndex]);
        }
    }

    // Fills the table of encrypted strings read by the decryptor.
    private static void initTables() {
        try {
            int capacity;
            keyLongA = 5458930928726437188L;
            // The key is derived the same way as in a(), with keyLongA taking the place of the
            // caller's key.
            long k = keyLongA ^ 0xafef37c49021947dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }
            cipher.init(2, skf2.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop condition assigns capacity = 1 before each comparison, so the body runs
            // once, with i = 0.
            for (int i = 0; i < (capacity = 1); ++i) {
                switch (i) {
                    case 0: {
                        // Case 0 fills slots 0 through 6, all seven entries of encryptedStrings9.
                        encryptedStrings9[0] = EncryptedParts02.readD("", (byte)20, 68);
                        encryptedStrings9[1] = EncryptedParts03.readD("", (byte)20, 68);
                        encryptedStrings9[2] = EncryptedParts04.readD("", (byte)20, 68);
                        encryptedStrings9[3] = EncryptedParts05.readE("", (byte)20, 69);
                        encryptedStrings9[4] = EncryptedParts06.readF("", (byte)20, 70);
                        encryptedStrings9[5] = EncryptedParts07.readC("", (byte)20, 67);
                        encryptedStrings9[6] = EncryptedParts08.readF("", (byte)20, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings9[0] = EncryptedParts09.readD("", (byte)20, 68);
                        encryptedStrings9[1] = EncryptedParts10.readC("", (byte)20, 67);
                        encryptedStrings9[2] = EncodedStrings12.readF("", (byte)20, 70);
                        encryptedStrings9[3] = EncryptedParts03.readD("", (byte)20, 68);
                        encryptedStrings9[4] = EncryptedParts03.readF("", (byte)20, 70);
                        encryptedStrings9[5] = EncryptedParts11.readE("", (byte)20, 69);
                        encryptedStrings9[6] = EncryptedParts12.readB("", (byte)20, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings9[0] = EncryptedParts04.readB("", (byte)20, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings9[0] = EncryptedParts10.readF("", (byte)20, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any throwable, checked or not, leaves initTables unwrapped through rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked throwables pass without a
     * throws clause; callers write throw rethrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable arg) throws T {
        throw (T)arg;
    }

    private static String callSite0(int n, long l) {
        // callSite0 uses cell slot 0. Slot 1 holds the bootstrap handle, and callSite1 through
        // callSite6 use slots 2 through 7.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                // Linking happens on first use. A LinkageError is stored in the slot too, so later
                // calls rethrow it without linking again.
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the symbolic type to match exactly. The (String) cast and the int
            // and long arguments make it (int, long)String, the type that site verifies.
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                // The handle is looked up with bootstrapType, the (Lookup, String,
                // MethodType)Object shape of bootstrap.
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ChannelBridge.class, "", ChannelBridge.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A ReflectiveOperationException is turned into a LinkageError by failure so it
                // can be cached and rethrown by CallSiteCell.get.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        // Integer.TYPE and Long.TYPE are the primitive int and long classes, matching the
        // primitive arguments each callSiteN passes.
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType((Class<?>)String.class, parameters);
    }

    private static String callSite1(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String callSite2(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String callSite3(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String callSite4(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(5, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String callSite5(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(6, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String callSite6(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(7);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(7, CallSiteCell.site(ChannelBridge.bootstrapHandle(), MethodHandles.lookup(), "", ChannelBridge.callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it; get throws the error
     * if one is present.
     */
    private static final class CallSiteCell {
        final LinkageError error;
        final Object value;
        /**
         * Eight slots: 0 and 2 through 7 for the seven call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first cell stored in a slot. A losing racer gets the
            // winner's cell back, so every caller sees one value per slot.
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals that requested type in arguments[2].
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                // Requires a handle taking at least two parameters with Lookup first; otherwise it
                // throws BootstrapMethodError.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through identity of the class in arguments[2],
                // which checks it against that type.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The cause is returned when it is already a LinkageError. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
         * matching Error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException arg) {
            if (arg.getCause() instanceof LinkageError) {
                return (LinkageError)arg.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(arg.getMessage());
            if (arg instanceof IllegalAccessException) {
                error = new IllegalAccessError(arg.getMessage());
            }
            if (arg instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(arg.getMessage());
            }
            if (arg instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(arg.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, and the
            // exception itself when it has none.
            error.initCause(arg.getCause() == null ? arg : arg.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as ChannelBridge.rethrow, used by the callSiteN helpers so a
         * throwable from invokeExact leaves unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable arg) throws T {
            throw (T)arg;
        }
    }
}
