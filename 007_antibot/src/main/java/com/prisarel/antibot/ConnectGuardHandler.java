/*
 * Writes a connecting client's address into a server-side network handler found in a Netty channel
 * pipeline, by implementing ProxyGuardHandler's isBlockedAddress hook. The static initializer
 * finds a SocketAddress field on PacketInjector.nmsPlayerClass and turns it into a setter
 * MethodHandle. isBlockedAddress then looks in the pipeline for a handler of that class and stores
 * the address in it, or logs the pipeline's handler names when none is found. Log and error texts
 * are fetched by index through decryptSite0 to decryptSite5, each of which links one call site and
 * caches it in CallLinkage.cells. The encrypted string table is filled once at class load, and a
 * decrypts its entries on first use.
 */
package com.prisarel.antibot;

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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectGuardHandler extends ProxyGuardHandler {

    /**
     * Holds Base64 cipher texts, six slots (encryptedCapacity is 6). It is allocated and filled in
     * the static initializer before any decryptSite call can read from it.
     */
    private static String[] encryptedStrings2;
    /**
     * Holds decrypted strings, same six slots as the cipher-text table (decryptedCapacity is 6); a
     * null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings3;
    /**
     * The int keys below are string-table indices computed by bit operations; for example
     * formatKey is 0, builderKey is 1 and separatorKey is 2. Each long pair is XORed at the call
     * site to form that entry's seed.
     */
    private static int formatKey = (0 >>> 208 | 0 << ~208 + 1) & ~0;
    private static long mixKeyA = Long.reverse(3738534209376687997L);
    private static long mixKeyB = Long.reverse(-5188146770730811392L);
    private static int entryIndexStart = Integer.reverse(0);
    private static int builderKey = Integer.reverse(Integer.MIN_VALUE);
    private static long lengthKey = Long.reverse(3738534209376687997L);
    private static long keyMaskE = Long.reverse(-5188146770730811392L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, so arrayLength is 1, one slot
     * for the single format argument.
     */
    private static int arrayLength = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroIndex = 0 >>> 110 | 0 << -110;
    private static int separatorKey = Integer.reverse(1073741824);
    private static long lineKeyB = Long.reverse(3738534209376687997L);
    private static long formatMaskLong = Long.reverse(-5188146770730811392L);
    private static int emptyArgCount = (0 >>> 129 | 0 << ~129 + 1) & ~0;
    /**
     * Evaluates to 1, so isBlockedAddress returns true whenever it finishes without throwing.
     */
    private static int allowFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int decryptedCapacity = Integer.reverse(1610612736);
    private static int encryptedCapacity = (50331648 >>> 247 | 50331648 << -247) & ~0;
    /**
     * Evaluates to 0 and is passed to ReflectionHelper.findField as the index among
     * SocketAddress-typed fields.
     */
    private static int socketIndex = Integer.reverse(0);
    /**
     * 0xC0000000 reversed sets bits 0 and 1, giving 3, the table slot for the missing-field
     * message.
     */
    private static int runtimeKey = Integer.reverse(-1073741824);
    private static long errorKeyA = Long.reverse(3738534209376687997L);
    private static long errorKeyB = Long.reverse(-5188146770730811392L);
    /**
     * Bit 29 reversed becomes bit 2, giving 4, the slot for the setter-access failure message.
     */
    private static int errorCode = Integer.reverse(0x20000000);
    private static long seedLong1 = Long.reverse(3738534209376687997L);
    private static long seedLong2 = Long.reverse(-5188146770730811392L);
    /**
     * 0x80000002 rotated right by 191 mod 32, that is by 31 (a left rotation by 1), gives 5; ANDed
     * with maskIntC (-1) it stays 5, the slot for the initializer's log message.
     */
    private static int maskIntB = (-2147483646 >>> 191 | -2147483646 << ~191 + 1) & ~0;
    private static int maskIntC = Integer.reverse(-1);
    private static long keyMaskS = Long.reverse(-8367141588995205251L);
    private static int emptyLength = Integer.reverse(0);
    /**
     * Seed assigned inside initEncryptedStrings; it is XORed with a fixed constant to derive that
     * method's DES key.
     */
    private static long keySeed;

    /**
     * The handler class searched for in the pipeline; it is the same class whose field the setter
     * writes.
     */
    private static final Class<?> handlerType;
    /**
     * Setter for the SocketAddress field, or null if the lookup failed; null turns
     * isBlockedAddress into a plain pass-through.
     */
    private static final MethodHandle connectSetter;

    static {
        // Both tables must exist before initEncryptedStrings writes into the encrypted one and
        // before any decryptSite call reads them.
        decryptedStrings3 = new String[decryptedCapacity];
        encryptedStrings2 = new String[encryptedCapacity];
        initEncryptedStrings();
        MethodHandle connectSetter1 = null;
        try {
            // Looks up the SocketAddress-typed field at index 0 on the handler class; a null
            // result is turned into an exception that carries the class name.
            Field connectField = ReflectionHelper.findField(PacketInjector.nmsPlayerClass, SocketAddress.class, socketIndex);
            if (connectField == null) {
                throw new RuntimeException(decryptSite0(runtimeKey, errorKeyA ^ errorKeyB) + PacketInjector.nmsPlayerClass.getCanonicalName());
            }
            try {
                // unreflectSetter gives a handle of type (owner, SocketAddress)void;
                // isBlockedAddress binds the owner later.
                connectSetter1 = MethodHandles.lookup().unreflectSetter(connectField);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(decryptSite1(errorCode, seedLong1 ^ seedLong2), e);
            }
        } catch (Exception e) {
            Logger2.error(decryptSite2(maskIntB & maskIntC, keyMaskS), e, new Object[emptyLength]);
        }
        handlerType = PacketInjector.nmsPlayerClass;
        connectSetter = connectSetter1;
    }

    public ConnectGuardHandler(Channel channel) {
        super(channel);
    }

    /**
     * Finds the first pipeline handler that is an instance of handlerType and sets its remote
     * address to the given address. It logs the handler names instead if no such handler exists,
     * and returns allowFlag != 0, which is true. Checked exceptions from decryption or from the
     * handle call are rethrown without being wrapped.
     */
    @Override
    public boolean isBlockedAddress(ChannelHandlerContext context, InetSocketAddress address) {
        try {
            Object connectedHandler;
            // With no setter there is nothing to rewrite, so the whole search is skipped and only
            // the flag is returned.
            if (connectSetter != null) {
                ChannelPipeline pipeline = context.pipeline();
                connectedHandler = null;
                // Walks the pipeline in its iteration order and keeps the first match;
                // isAssignableFrom also accepts subclasses of handlerType.
                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    if (handlerType.isAssignableFrom(entry.getValue().getClass())) {
                        connectedHandler = entry.getValue();
                        break;
                    }
                }

                if (connectedHandler == null) { // not found
                    StringBuilder builder = new StringBuilder();
                    String format = decryptSite3(formatKey, mixKeyA ^ mixKeyB);
                    // The counter starts at entryIndexStart (0), so the first listed name gets
                    // index 0, the second 1, and so on.
                    int index = entryIndexStart;
                    Set<String> pipeNames = pipeline.toMap().keySet();
                    for (String name : pipeNames) {
                        // Each name is preceded by the separator text from slot 1, then by the
                        // index rendered with the format text from slot 0 and a one-element
                        // argument array.
                        builder.append(decryptSite4(builderKey, lengthKey ^ keyMaskE));
                        Object[] formatArgs = new Object[arrayLength];
                        formatArgs[zeroIndex] = index++;
                        builder.append(String.format(format, formatArgs)).append(name);
                    }
                    // report the names of all handlers in the pipeline
                    Logger2.warn(decryptSite5(separatorKey, lineKeyB ^ formatMaskLong) + builder, new Object[emptyArgCount]);
                } else { // set the remote address on the found handler
                    try {
                        // bindTo fixes the handler as the receiver; the cast to SocketAddress is
                        // needed because invokeExact requires the call's static types to match the
                        // handle's type exactly.
                        connectSetter.bindTo(connectedHandler).invokeExact((SocketAddress)address);
                    } catch (Throwable e) {
                        // Wraps whatever the handle throws, including Errors, in a checked
                        // Exception, which the outer catch passes on unchanged through rethrow.
                        throw new Exception(e);
                    }
                }
            }
            return allowFlag != 0;
        } catch (Throwable rethrownFromDecryptSiteMethod) {
            // rethrow's return type lets this be written as a throw statement, so the compiler
            // sees no missing return.
            throw rethrow(rethrownFromDecryptSiteMethod);
        }
    }

    // Fills the table of encrypted strings
    private static void initEncryptedStrings() {
        try {
            // The DES key is the seed XORed with a fixed constant, so changing either one changes
            // the key.
            keySeed = -4690268859900393524L;
            long derivedKey = keySeed ^ 0x7a47c902d051a264L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit value into 8 bytes, most significant first; for example
            // 0x0102030405060708 would give the key bytes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh 8-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once and only case 0 fills the table, writing all six
            // slots from 0 to 5.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings2[0] = CipherTextDecoderTwo.decode("", (byte) 122, 65);
                        encryptedStrings2[1] = CipherTextDecoderTwo.reveal("", (byte) 122, 70);
                        encryptedStrings2[2] = CipherTextDecoderThree.unmask("", (byte) 122, 69);
                        encryptedStrings2[3] = CipherTextDecoderFour.unscramble("", (byte) 122, 68);
                        encryptedStrings2[4] = CipherTextDecoderFive.decipher("", (byte) 122, 67);
                        encryptedStrings2[5] = CipherTextDecoderTwo.decipher("", (byte) 122, 67);
                        break;
                    case 1:
                        encryptedStrings2[0] = CipherTextDecoderSix.decipher("", (byte) 122, 67);
                        encryptedStrings2[1] = CipherTextDecoderSeven.decrypt("", (byte) 122, 66);
                        encryptedStrings2[2] = CipherTextDecoderSeven.decrypt("", (byte) 122, 66);
                        encryptedStrings2[3] = CipherTextDecoderEight.decrypt("", (byte) 122, 66);
                        encryptedStrings2[4] = CipherTextDecoderNine.decode("", (byte) 122, 65);
                        encryptedStrings2[5] = CipherTextDecoderNine.decipher("", (byte) 122, 67);
                        break;
                    case 2:
                        encryptedStrings2[0] = StringDecoder7.unscramble("", (byte) 122, 68);
                        break;
                    case 4:
                        encryptedStrings2[0] = CipherTextDecoderTen.reveal("", (byte) 122, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Checked failures from the cipher setup leave through rethrow and escape the static
            // initializer as they are.
            throw rethrow(undeclared);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(final int index,
                            final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with two fixed constants to get this entry's DES key, so each
        // index is decrypted with the key its call site passes in.
        final long derivedKey = seed ^ 0x1dL ^ 0x7a47c902d051a264L;
        // Decrypts only on the first request for an index; later calls return the cached string
        // without touching the cipher.
        if (ConnectGuardHandler.decryptedStrings3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(
                        StringDecoderD.reveal("", (byte)64, 70)
                );
            }
            // Same big-endian byte split as in initEncryptedStrings.
            final byte[] key = new byte[8];
            key[0] = (byte)(int)(derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte)(int)(derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8; a wrong
            // seed makes doFinal fail, typically with BadPaddingException.
            ConnectGuardHandler.decryptedStrings3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ConnectGuardHandler.encryptedStrings2[index])), StandardCharsets.UTF_8);
        }
        return ConnectGuardHandler.decryptedStrings3[index];
    }

    /**
     * Throws any Throwable without wrapping: the unchecked cast to T is erased, so checked
     * exceptions pass through methods that don't declare them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Bootstrap for the string call sites: it finds a static method of this class by a name built
     * from bytes and a descriptor from StringDecoderD, then adapts it to the requested callType.
     */
    private static Object bootstrap(final MethodHandles.Lookup creator, final String name, final MethodType callType) {
        try {
            // A MutableCallSite whose target type equals callType is what CallLinkage.site checks
            // for after invoking this bootstrap.
            return new MutableCallSite(creator.findStatic(ConnectGuardHandler.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decrypt("", (byte)0x36, 66), ConnectGuardHandler.class.getClassLoader())).asType(callType));
        }
        catch (final Exception ex) {
            // Puts the requested name and type into the message so a failed link can be told apart
            // from the others.
            throw new RuntimeException(StringDecoder7.reveal("", (byte)0x36, 70) + name + CipherTextDecoderOne.unscramble("", (byte)0x36, 68) + callType.toString(), ex);
        }
    }

    /**
     * Fetches a table string through call-site slot 0; here it is called with index 3 for the
     * missing-field message.
     */
    private static String decryptSite0(final int index, final long seed) {
        // The slot is read without locking; if two threads race, keep stores only the first result
        // and both use it.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                // Links by running the bootstrap with this class's lookup and the (int,
                // long)String type, then stores the resulting CallSite.
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying the link.
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which site checked when it
            // linked.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in slot 1 so each decryptSite method resolves it only
     * once.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectGuardHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError first, because a
                // CallLinkage can store only that type.
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        // Throws the cached error if the lookup failed; otherwise returns the handle.
        return (MethodHandle)callLinkage.get();
    }

    /**
     * Signature of the bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Signature of each decryption call site: (int index, long seed) returning String.
     */
    private static MethodType decryptType() {
        final Class<?>[] array = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, array);
    }

    /**
     * Same pattern as decryptSite0 using slot 2; called with index 4 for the setter-access
     * message.
     */
    private static String decryptSite1(final int index, final long seed) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 3; called with index 5 for the message logged by the static initializer.
     */
    private static String decryptSite2(final int index, final long seed) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 4; called with index 0 to get the format used for each handler's number.
     */
    private static String decryptSite3(final int index, final long seed) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 5; called with index 1 to get the text placed before each listed handler.
     */
    private static String decryptSite4(final int index, final long seed) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 6, the last of the seven cells; called with index 2 to get the warning's lead text.
     */
    private static String decryptSite5(final int index, final long seed) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }


    /**
     * Write-once cache entry that holds either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallLinkage {
        /**
         * Seven cells: slot 1 holds the bootstrap handle and slots 0 and 2 to 6 hold the six call
         * sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(7);
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallLinkage keep(int n, Object object, LinkageError linkageError) {
            CallLinkage callLinkage = new CallLinkage(object, linkageError);
            // compareAndSet only succeeds while the cell is null, so the first stored entry wins
            // and later values are dropped.
            cells.compareAndSet(n, null, callLinkage);
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and checks the result before it is
         * cached.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType; a target of any other type would
                // make the later invokeExact fail.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the handle looks like a bootstrap (at least two parameters, Lookup first),
         * invokes it, and casts the result to the class passed as objectArray[2].
         */
        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the closest LinkageError; a cause that is already a
         * LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            // Checks run in order and a later match replaces an earlier one; any exception type
            // not listed stays an IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the call sites to pass on whatever
         * their target throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
