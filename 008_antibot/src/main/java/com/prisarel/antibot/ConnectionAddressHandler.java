/*
 * Replaces the remote address stored in one handler of a connection's Netty pipeline with the
 * address given to shouldBlock. The static block first fills a table of Base64 ciphertexts and
 * then resolves a handler class and a MethodHandle setter for one of its SocketAddress fields.
 * Class names and log messages come from linkedString0 to linkedString7, which lazily link call
 * sites through bootstrap to the decrypting method a and keep them in CallSiteCache. If any setup
 * step fails, the setter stays null and shouldBlock leaves the pipeline untouched; otherwise it
 * finds the matching handler per connection and writes the address, or logs the pipeline layout
 * when none matches.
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
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionAddressHandler extends ProxyProtocolHandler {
    /**
     * These seeds go through Long.reverse and are XORed in pairs to form the key argument each
     * linkedString call forwards to a(), which mixes it with further constants, so changing any
     * seed changes the DES key used for that entry.
     */
    private static final long logSeedC = Long.reverse(8791026472627208192L);
    private static final long logSeed = Long.reverse(-3443004307175874257L);
    private static final long pipelineSeed = Long.reverse(-3443004307175874257L);
    private static final long logPrefixSeedA = Long.reverse(-6181192880617135825L);
    private static final long decryptSeedI;
    private static final int zeroIndexA;
    private static final long classSeedB = Long.reverse(8791026472627208192L);
    private static final long classSeedC = Long.reverse(8791026472627208192L);
    private static final int classLookupIndexB;
    private static final int classLookupIndexC;
    private static final long classSeedA = Long.reverse(-6181192880617135825L);
    private static final int reflectionFieldIndex;
    private static final int missingClassIndex;
    private static final long missingClassSeedA = Long.reverse(-3443004307175874257L);
    private static final int setterFailIndex;
    private static final long setterSeedA = Long.reverse(-6181192880617135825L);
    private static final long setterSeedB = Long.reverse(8791026472627208192L);
    private static final int seedFieldIndex;
    private static final long decryptSeedH;
    /**
     * Integer.reverse(2^28) is 8, equal to encryptedTableSize, so decryptedStrings has one cache
     * slot per ciphertext and a() can index both arrays with the same stringIndex.
     */
    private static final int cacheSize4 = Integer.reverse(268435456);
    private static final int encryptedTableSize;
    /**
     * Integer.reverse(2^30) is 2, the two name slots filled at indices 0 and 1 in the static
     * block.
     */
    private static final int classNameArrayLength = Integer.reverse(1073741824);
    private static final int classLookupIndex;
    private static final int zero;
    private static final int negOneMask;
    private static final int handlerIndex;
    private static final int separatorIndex;
    private static final int separatorMask;
    private static final int formatArgCount;
    private static final int zeroIndex;
    private static final int logPrefixIndex;
    private static final int returnFlag;
    /**
     * Null when the static lookup failed before the class was found.
     */
    private static final Class<?> handlerClass;
    /**
     * Built only after handlerClass was found, so a non-null setter implies a non-null
     * handlerClass; shouldBlock tests just this field before touching the pipeline.
     */
    private static final MethodHandle setterHandle;
    private static long decryptKey;
    /**
     * Lazily filled by a(); a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initStrings and read by a().
     */
    private static String[] encryptedStrings;

    static {
        // These expressions fold to small ints, for example zero & negOneMask is 0 & -1 = 0,
        // separatorIndex is reverse(MIN_VALUE) = 1 and logPrefixIndex is reverse(2^30) = 2, so
        // shouldBlock uses string entries 0, 1 and 2 while the static block uses 3 to 7.
        zero = Integer.reverse(0);
        negOneMask = Integer.reverse(-1);
        handlerIndex = Integer.reverse(0);
        separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 by any distance leaves -1, so this mask keeps every bit and separatorIndex &
        // separatorMask stays 1.
        separatorMask = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = Integer.reverse(0);
        logPrefixIndex = Integer.reverse(1073741824);
        // 2^28 rotated right by 60 mod 32 = 28 bits gives 1; being nonzero, it makes shouldBlock
        // return true whenever it does not throw.
        returnFlag = (268435456 >>> 60 | 268435456 << -60) & ~0;
        // 512 rotated right by 198 mod 32 = 6 bits gives 8, the number of slots initStrings
        // writes.
        encryptedTableSize = (512 >>> 198 | 512 << ~198 + 1) & ~0;
        zeroIndexA = (0 >>> 65 | 0 << -65) & ~0;
        // 384 is 3 times 2^7, rotated right by 199 mod 32 = 7 bits to give 3; likewise 8192
        // rotated right by 13 gives 1 and reverse(2^29) gives 4.
        classLookupIndex = 384 >>> 199 | 384 << -199;
        classLookupIndexB = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
        classLookupIndexC = Integer.reverse(536870912);
        reflectionFieldIndex = 0 >>> 176 | 0 << ~176 + 1;
        // Bits 31 and 29 reversed become bits 0 and 2, giving 5; 3 times 2^19 rotated right by 18
        // gives 6, and 7 times 2^11 rotated right by 11 gives 7.
        missingClassIndex = Integer.reverse(-1610612736);
        setterFailIndex = (1572864 >>> 18 | 1572864 << ~18 + 1) & ~0;
        seedFieldIndex = (14336 >>> 43 | 14336 << ~43 + 1) & ~0;
        decryptSeedI = Long.reverse(-6181192880617135825L);
        decryptSeedH = Long.reverse(8791026472627208192L);
        // Both arrays must exist before initStrings writes into encryptedStrings.
        decryptedStrings = new String[cacheSize4];
        encryptedStrings = new String[encryptedTableSize];
        // Must run before any linkedString call, since every resolved call ends in a() reading
        // encryptedStrings; a security failure here becomes ExceptionInInitializerError, so the
        // class fails to initialize and later uses get NoClassDefFoundError.
        try {
            ConnectionAddressHandler.initStrings();
        }
        catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Temporaries let the two final fields be assigned exactly once below, even when lookup
        // fails part way.
        Class<?> tempHandlerClass = null;
        MethodHandle tempSetterHandle = null;
        try {
            // Two-element array, filled at indices 0 and 1, passed whole to
            // BukkitReflection.getClass.
            String[] classNameArray = new String[classNameArrayLength];
            classNameArray[zeroIndexA] = ConnectionAddressHandler.linkedString0(classLookupIndex, classSeedA ^ classSeedB);
            classNameArray[classLookupIndexB] = ConnectionAddressHandler.linkedString1(classLookupIndexC, classSeedC ^ classSeedA);
            tempHandlerClass = BukkitReflection.getClass(classNameArray);
            // Asks for the field of type SocketAddress at index 0 of the resolved class; a null
            // result is turned into an exception below.
            Field addressField = ReflectionHelper.findFieldByIndex(tempHandlerClass, SocketAddress.class, reflectionFieldIndex);
            if (addressField == null) {
                // This exception and the setter failure below are caught by the outer catch
                // (Exception) and only logged, so neither escapes the static initializer.
                throw new RuntimeException(ConnectionAddressHandler.linkedString2(missingClassIndex, missingClassSeedA) + tempHandlerClass.getCanonicalName());
            }
            try {
                // For an instance field the setter's type is (declaring class, SocketAddress)void,
                // which is why shouldBlock binds the handler as its first argument.
                tempSetterHandle = MethodHandles.lookup().unreflectSetter(addressField);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(ConnectionAddressHandler.linkedString3(setterFailIndex, setterSeedA ^ setterSeedB), e);
            }
        }
        catch (Exception e) {
            // After logging, whatever the temporaries held is kept: a found class with no setter
            // leaves handlerClass set and setterHandle null, which still disables shouldBlock's
            // rewrite.
            Logger2.error(ConnectionAddressHandler.linkedString4(seedFieldIndex, decryptSeedI ^ decryptSeedH), e);
        }
        handlerClass = tempHandlerClass;
        setterHandle = tempSetterHandle;
    }

    /**
     * Holds no state of its own; all per-instance data lives in the superclass built from the
     * channel.
     */
    public ConnectionAddressHandler(Channel channel) {
        super(channel);
    }

    // Found by its name "a" through the call site bootstrap, so the name must not change.
    private static String a(int stringIndex, long keyMaterial) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is keyMaterial XOR 94 XOR a fixed constant, so each caller's seed pair must
        // match the entry it asks for.
        long key = keyMaterial ^ 94L ^ 0x2F11E2DD93B866FEL;
        // Decrypts an entry only on first use and serves the cached string after that.
        if (ConnectionAddressHandler.decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any lookup failure for the cipher or key factory is reported as an unchecked
                // RuntimeException, without the original cause.
                throw new RuntimeException(ExceptionStrings.decode("", (byte) 92, 65));
            }
            // Splits the 64-bit key into 8 bytes, most significant first: for key
            // 0x0102030405060708, byte i is (key << 8i) >>> 56, giving 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the key
            // factory before use.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the plaintext as UTF-8 before
            // caching it in the same index.
            ConnectionAddressHandler.decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(ConnectionAddressHandler.encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return ConnectionAddressHandler.decryptedStrings[stringIndex];
    }

    /**
     * Called once from the static block, before any string is looked up, to fill encryptedStrings.
     */
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        decryptKey = -826932315190989739L;
        // Derives a key from decryptKey and the same constant a() uses, splitting it into bytes
        // the same way.
        long key = decryptKey ^ 0x2F11E2DD93B866FEL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        int i = 1;
        while (i < 8) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
            ++i;
        }
        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int i2 = 1;
        int j = 0;
        // With i2 set to 1 the loop body runs once, for j = 0, and case 0 writes all eight slots 0
        // to 7 that encryptedTableSize provides.
        while (j < i2) {
            switch (j) {
                case 0: {
                    ConnectionAddressHandler.encryptedStrings[0] = CipherMessageDecoder.decode("", (byte) 38, 65);
                    ConnectionAddressHandler.encryptedStrings[1] = TextDecoder.decode("", (byte) 38, 69);
                    ConnectionAddressHandler.encryptedStrings[2] = MessageDecoder.unscramble("", (byte) 38, 70);
                    ConnectionAddressHandler.encryptedStrings[3] = ConfigStrings.unmask("", (byte) 38, 69);
                    ConnectionAddressHandler.encryptedStrings[4] = SymbolDecoder.decode("", (byte) 38, 68);
                    ConnectionAddressHandler.encryptedStrings[5] = ValueDecoder.decode("", (byte) 38, 69);
                    ConnectionAddressHandler.encryptedStrings[6] = DescriptorDecoder.decode("", (byte) 38, 69);
                    ConnectionAddressHandler.encryptedStrings[7] = LabelDecoder.decode("", (byte) 38, 66);
                    break;
                }
                case 1: {
                    ConnectionAddressHandler.encryptedStrings[0] = StringDecoder.decode("", (byte) 38, 65);
                    ConnectionAddressHandler.encryptedStrings[1] = MessageDecoder.decode("", (byte) 38, 68);
                    ConnectionAddressHandler.encryptedStrings[2] = EntryDecoder.decode("", (byte) 38, 67);
                    ConnectionAddressHandler.encryptedStrings[3] = MessageDecoder.unmask("", (byte) 38, 69);
                    ConnectionAddressHandler.encryptedStrings[4] = NameDecoder.decode("", (byte) 38, 67);
                    ConnectionAddressHandler.encryptedStrings[5] = PayloadDecoder.decode("", (byte) 38, 69);
                    ConnectionAddressHandler.encryptedStrings[6] = TokenDecoder.decode("", (byte) 38, 68);
                    ConnectionAddressHandler.encryptedStrings[7] = StringDecryptor.decode("", (byte) 38, 68);
                    break;
                }
                case 2: {
                    ConnectionAddressHandler.encryptedStrings[0] = SymbolDecoder.unmask("", (byte) 38, 69);
                    break;
                }
                case 4: {
                    ConnectionAddressHandler.encryptedStrings[0] = TextDecryptor.decode("", (byte) 38, 70);
                    break;
                }
            }
            ++j;
        }
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, named by the
     * one-byte array and typed by the parsed descriptor, then adapted with asType to requestedType
     * so CallSiteCache.site's type check passes; resolverName matters only for the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String resolverName, MethodType requestedType) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionAddressHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignatureDecoder.decode("", (byte) 106, 68), ConnectionAddressHandler.class.getClassLoader())).asType(requestedType));
        }
        catch (Exception e) {
            // The message names the requested call site and type, and the original exception is
            // kept as cause.
            throw new RuntimeException(MessageDecoder.unscramble("", (byte) 106, 70) + resolverName + ConfigStrings.decode("", (byte) 106, 68) + requestedType.toString(), e);
        }
    }

    /**
     * Rewrites the address only when the static setup produced a setter, then reports the result
     * from returnFlag; every throwable, checked or not, leaves through rethrow without a declared
     * exception.
     */
    @Override
    public boolean shouldBlock(ChannelHandlerContext ctx, InetSocketAddress address) {
        try {
            if (ConnectionAddressHandler.setterHandle != null) {
                Object proxyHandler = null;
                ChannelPipeline pipeline = ctx.pipeline();
                // Find the pipeline handler whose address field gets overwritten.
                Iterator iterator = pipeline.iterator();
                // Takes the first handler, in pipeline order, whose class is handlerClass or a
                // subclass of it.
                while (iterator.hasNext()) {
                    Map.Entry<String, ChannelHandler> entry = (Map.Entry<String, ChannelHandler>)iterator.next();
                    if (!ConnectionAddressHandler.handlerClass.isAssignableFrom(entry.getValue().getClass())) continue;
                    proxyHandler = entry.getValue();
                    break;
                }
                // When no handler matches, logs every handler name with a running number from
                // handlerIndex 0 instead of writing the address.
                if (proxyHandler == null) {
                    StringBuilder builder = new StringBuilder();
                    String baseLine = ConnectionAddressHandler.linkedString5(zero & negOneMask, logSeed);
                    int i = handlerIndex;
                    for (String handlerName : pipeline.toMap().keySet()) {
                        builder.append(ConnectionAddressHandler.linkedString6(separatorIndex & separatorMask, pipelineSeed));
                        // formatArgCount and zeroIndex are 1 and 0, so each format call receives a
                        // single argument, the handler's position.
                        Object[] objectArray = new Object[formatArgCount];
                        objectArray[zeroIndex] = i++;
                        // For a pipeline of "decoder" then "encoder" this appends separator, the
                        // line formatted with 0, "decoder", then separator, the line formatted
                        // with 1, "encoder".
                        builder.append(String.format(baseLine, objectArray)).append(handlerName);
                    }
                    String string = ConnectionAddressHandler.linkedString7(logPrefixIndex, logPrefixSeedA ^ logSeedC);
                    Logger2.info(string + builder);
                }
                else {
                    try {
                        // bindTo fixes the handler as receiver, leaving (SocketAddress)void; the
                        // cast is required because invokeExact matches static types exactly, so
                        // passing an InetSocketAddress without it would throw
                        // WrongMethodTypeException.
                        ConnectionAddressHandler.setterHandle.bindTo(proxyHandler).invokeExact((SocketAddress)address);
                    }
                    catch (Throwable cause) {
                        // Wraps any failure from the setter; the outer catch then rethrows this
                        // wrapper unchecked.
                        throw new Exception(cause);
                    }
                }
            }
            if (returnFlag != 0) {
                return true;
            }
            return false;
        }
        catch (Throwable throwable) {
            // rethrow never returns normally; writing throw here only satisfies the compiler's
            // flow analysis.
            throw ConnectionAddressHandler.rethrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call, so the compiler demands no throws clause
     * while the original throwable, checked or not, propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links call site slot 0 on first use and invokes its target with (index, key); this entry
     * supplies the first class name in the static block.
     */
    private static String linkedString0(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Passes the lookup, a name and the (int,long)String type as bootstrap's three
                // arguments; the name only shows up in bootstrap's error message.
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                // If another thread stored slot 0 first, keep returns that thread's cell, so every
                // caller uses one call site.
                cache = CallSiteCache.keep(0, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // cache.get rethrows a stored LinkageError, so a failed link fails again on every call
            // instead of retrying.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap handle once into slot 1 and shares it among all eight linkedString
     * methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // Looks up a static method of this class with bootstrapType, the same shape as
                // bootstrap.
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(ConnectionAddressHandler.class, "", ConnectionAddressHandler.bootstrapType());
                cache = CallSiteCache.keep(1, bootstrap, null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like link errors.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape a call-site bootstrap must have.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int, long)String, the exact type each linkedString passes to invokeExact; a mismatch would
     * throw WrongMethodTypeException.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same pattern as linkedString0 using slot 2; supplies the second class name.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(2, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern using slot 3; supplies the prefix of the message for a missing address field.
     */
    private static String linkedString2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(3, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern using slot 4; supplies the message for a setter that cannot be created.
     */
    private static String linkedString3(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(4, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern using slot 5; supplies the message logged when static setup fails.
     */
    private static String linkedString4(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(5, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern using slot 6; supplies the format string for one pipeline line.
     */
    private static String linkedString5(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(6, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern using slot 7; supplies the text placed before each pipeline line.
     */
    private static String linkedString6(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(7, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern using slot 8; supplies the prefix of the pipeline log message.
     */
    private static String linkedString7(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(ConnectionAddressHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionAddressHandler.stringSiteType());
                cache = CallSiteCache.keep(8, callSite, null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it, stored once
     * per slot.
     */
    private static final class CallSiteCache {
        /**
         * Nine slots: 0 and 2 to 8 for linkedString0 to linkedString7, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first cell written wins through compareAndSet; losers discard their own cell and
         * return the winner's, whether it holds a value or an error.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error if linking failed, otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals the requested
         * type.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the linkedString method passed, (int,long)String.
                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                // Errors such as LinkageError pass through unchanged so the linkedString catch
                // blocks can cache them.
                throw error;
            }
            catch (Throwable throwable) {
                // Any other throwable is wrapped in BootstrapMethodError, itself a LinkageError,
                // so it is cached the same way.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective failure into a LinkageError: the cause itself if it already is
         * one, else the matching subclass, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Keeps the underlying cause when present, otherwise the reflective exception, so the
            // stack trace is not lost.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow: it throws the throwable as is, and the return type
         * lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
