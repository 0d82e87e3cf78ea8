/*
 * Writes the remote address given to shouldBlock into a SocketAddress field of a matching handler
 * in the channel's Netty pipeline, and logs the pipeline's handler names when no handler matches.
 * The static initializer fills shared static fields on PipelineBindHook with table indices and
 * seeds, allocates the string tables, and loads them through initStrings. It then resolves the
 * handler class with BukkitReflection and builds a setter MethodHandle for its field; the order
 * matters because each step reads what the one before it stored. Text such as class-name parts and
 * log messages comes from the stringSite methods, which link a call site once per CallSiteLinkage
 * cell and call its (int, long) to String target. If the class or field lookup fails, the error is
 * logged and the setter stays null, so shouldBlock leaves the pipeline untouched.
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionHandler2 extends ProxyProtocolHandler {

    private static long seedLong;
    private static int arrayLength;
    private static int cipherKeyIndex;
    private static int saltIndex;
    private static int decryptIndexA;
    private static long xorSaltA;
    private static int messageIndex;
    private static long longSaltB;
    private static long longMaskA;
    private static long longMaskB;
    private static long keyLong;
    private static int decryptIndexB;
    private static long longXorA;
    private static String[] decryptedCache;
    private static int formatCounter;
    private static int stringCount2;
    private static int keyCount;
    private static long longXorB;
    private static int handleIndex;
    private static int formatIndex;
    private static Class<?> handlerType;
    private static String[] encryptedStrings;
    private static int maskValue;
    private static int negOneMask;
    private static long cipherKey;
    private static int zeroIndex;
    private static long hashSeed;
    private static int fieldNameIndex;
    private static int sizeIndex;

    static {
        // Indices and seeds used to look up the encrypted string table.
        PipelineBindHook.zero = Integer.reverse(0);
        PipelineBindHook.negOneMask = Integer.reverse(-1);
        PipelineBindHook.logSeed = Long.reverse(-3443004307175874257L);
        PipelineBindHook.handlerIndex = Integer.reverse(0);
        PipelineBindHook.separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 by any distance leaves -1, so separatorMask keeps every bit and masking
        // separatorIndex with it changes nothing.
        PipelineBindHook.separatorMask = (-1 >>> 83 | -1 << ~83 + 1) & ~0;
        PipelineBindHook.pipelineSeed = Long.reverse(-3443004307175874257L);
        PipelineBindHook.formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        PipelineBindHook.zeroIndex = Integer.reverse(0);
        PipelineBindHook.logPrefixIndex = Integer.reverse(1073741824);
        PipelineBindHook.logPrefixSeedA = Long.reverse(-6181192880617135825L);
        PipelineBindHook.logSeedC = Long.reverse(8791026472627208192L);
        // Shifts use only the low five bits, so 60 acts as 28 and -60 acts as 4. 2^28 >>> 28 is 1
        // and 2^28 << 4 overflows to 0, which leaves returnFlag at 1 for shouldBlock to test.
        PipelineBindHook.returnFlag = (268435456 >>> 60 | 268435456 << -60) & ~0;
        // Integer.reverse moves bit 28 to bit 3, so the cache of decoded strings holds 8 entries.
        PipelineBindHook.cacheSize4 = Integer.reverse(268435456);
        // 198 masks to 6 and ~198 + 1 (that is, -198) masks to 26. 512 >>> 6 is 8 and 512 << 26
        // overflows to 0, so the encrypted table has 8 slots, matching indices 0 to 7 written by
        // initStrings.
        PipelineBindHook.encryptedTableSize = (512 >>> 198 | 512 << ~198 + 1) & ~0;
        // Bit 30 reversed is bit 1, which gives 2 slots in typeParts.
        PipelineBindHook.classNameArrayLength = Integer.reverse(1073741824);
        PipelineBindHook.zeroIndexA = (0 >>> 65 | 0 << -65) & ~0;
        PipelineBindHook.classLookupIndex = 384 >>> 199 | 384 << -199;
        PipelineBindHook.classSeedB = Long.reverse(-6181192880617135825L);
        PipelineBindHook.classSeedC = Long.reverse(8791026472627208192L);
        // 237 masks to 13 and -237 masks to 19. 8192 >>> 13 is 1, while 8192 << 19 is 2^32 and
        // overflows to 0, so the second part lands in slot 1.
        PipelineBindHook.classLookupIndexB = (8192 >>> 237 | 8192 << ~237 + 1) & ~0;
        PipelineBindHook.classLookupIndexC = Integer.reverse(536870912);
        PipelineBindHook.classSeedA = Long.reverse(-6181192880617135825L);
        PipelineBindHook.logPrefixSeedB = Long.reverse(8791026472627208192L);
        PipelineBindHook.reflectionFieldIndex = 0 >>> 176 | 0 << ~176 + 1;
        PipelineBindHook.missingClassIndex = Integer.reverse(-1610612736);
        PipelineBindHook.missingClassSeedA = Long.reverse(-3443004307175874257L);
        PipelineBindHook.setterFailIndex = (1572864 >>> 18 | 1572864 << ~18 + 1) & ~0;
        PipelineBindHook.setterSeedA = Long.reverse(-6181192880617135825L);
        PipelineBindHook.setterSeedB = Long.reverse(8791026472627208192L);
        PipelineBindHook.seedFieldIndex = (14336 >>> 43 | 14336 << ~43 + 1) & ~0;
        PipelineBindHook.decryptSeedI = Long.reverse(-6181192880617135825L);
        PipelineBindHook.decryptSeedH = Long.reverse(8791026472627208192L);
        // Both tables must exist before initStrings runs, because it writes straight into
        // encryptedStrings.
        PipelineBindHook.decryptedStrings = new String[PipelineBindHook.cacheSize4];
        PipelineBindHook.encryptedStrings = new String[PipelineBindHook.encryptedTableSize];
        try {
            // A failure here is rethrown unchecked and aborts class initialization, so no instance
            // can be built without the string table.
            initStrings();
        } catch (Exception e) {
            throw rethrow(e);
        }
        // These are held in locals and published only after the try block. On a failure the setter
        // stays null, which shouldBlock treats as nothing to do.
        Class<?> handlerType = null;
        MethodHandle setterHandle = null;
        try {
            String[] typeParts = new String[PipelineBindHook.classNameArrayLength];
            typeParts[PipelineBindHook.zeroIndexA] = stringSite0(PipelineBindHook.classLookupIndex, PipelineBindHook.classSeedB ^ PipelineBindHook.classSeedC);
            typeParts[PipelineBindHook.classLookupIndexB] = stringSite1(PipelineBindHook.classLookupIndexC, PipelineBindHook.classSeedA ^ PipelineBindHook.logPrefixSeedB);
            // Resolves the handler type from the two entries of typeParts; shouldBlock matches
            // pipeline handlers against this class.
            handlerType = BukkitReflection.getClass(typeParts);
            // Looks for a SocketAddress-typed field on that class at position
            // reflectionFieldIndex, which is 0 here.
            Field field = ReflectionHelper.findFieldByIndex(handlerType, SocketAddress.class, PipelineBindHook.reflectionFieldIndex);
            if (field == null) {
                // A missing field is reported with the class's canonical name appended, and it
                // ends up in the catch below rather than at the caller.
                throw new RuntimeException(stringSite2(PipelineBindHook.missingClassIndex, PipelineBindHook.missingClassSeedA) + handlerType.getCanonicalName());
            }
            try {
                // unreflectSetter yields an instance setter of type (receiver, SocketAddress)void,
                // which shouldBlock binds to one handler before calling.
                setterHandle = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException e) {
                // An access failure keeps the IllegalAccessException as its cause; it too is
                // caught below and only logged.
                throw new RuntimeException(stringSite3(PipelineBindHook.setterFailIndex, PipelineBindHook.setterSeedA ^ PipelineBindHook.setterSeedB), e);
            }
        } catch (Exception e) {
            // Every failure from the class lookup to the setter stops here: it is logged, and
            // class loading continues.
            Logger2.error(stringSite4(PipelineBindHook.seedFieldIndex, PipelineBindHook.decryptSeedI ^ PipelineBindHook.decryptSeedH), e);
        }
        PipelineBindHook.handlerClass = handlerType;
        PipelineBindHook.setterHandle = setterHandle;
    }

    /**
     * Passes the channel to ProxyProtocolHandler unchanged.
     */
    public ConnectionHandler2(Channel channel) {
        super(channel);
    }

    /**
     * Returns table entry index as plain text, decoding and caching it on first use. Later calls
     * with the same index return the cached string without using the seed. The seed is folded with
     * two constants into the 64-bit key.
     */
    private static String decryptString(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x5eL ^ 0x2f11e2dd93b866feL;
        // Only an empty cache slot triggers decoding. An index outside 0 to 7 fails on this array
        // access.
        if (PipelineBindHook.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.decode("", (byte) 13, (int) 66));
            }
            // Splits the key into eight bytes, most significant first: shifting left by i*8 and
            // then right by 56 isolates byte i, so key 0x0102030405060708 gives 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, so the same key and input always produce the same
            // output.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text. It is decoded to bytes, decrypted, read as UTF-8 and
            // stored, so this work happens once per index.
            PipelineBindHook.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PipelineBindHook.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return PipelineBindHook.decryptedStrings[index];
    }

    /**
     * Builds the same kind of eight-byte key as decryptString, but from a fixed value, and fills
     * the encrypted string table.
     */
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // decryptKey is stored on PipelineBindHook before the key is derived from it.
        PipelineBindHook.decryptKey = -826932315190989739L;
        long key = PipelineBindHook.decryptKey ^ 0x2f11e2dd93b866feL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int stringIdx = 0;
        int stringCount = 1;
        // With stringIdx 0 and stringCount 1 the loop runs once, for value 0, so only case 0
        // assigns entries.
        for (int thisStringIdx = stringIdx; thisStringIdx < stringCount; thisStringIdx++) {
            switch(thisStringIdx) {
                case 1 -> {
                    PipelineBindHook.encryptedStrings[0] = StringDecoderH.decode("", (byte) 34, (int) 66);
                    PipelineBindHook.encryptedStrings[1] = StringDecoderB2.decrypt("", (byte) 34, (int) 67);
                    PipelineBindHook.encryptedStrings[2] = TextDecoder.unmask("", (byte) 34, (int) 65);
                    PipelineBindHook.encryptedStrings[3] = ErrorMessages.decrypt("", (byte) 34, (int) 67);
                    PipelineBindHook.encryptedStrings[4] = StringDecoderH.deobfuscate("", (byte) 34, (int) 69);
                    PipelineBindHook.encryptedStrings[5] = SymbolDecoder.decrypt("", (byte) 34, (int) 67);
                    PipelineBindHook.encryptedStrings[6] = StringDecoder7.unmask("", (byte) 34, (int) 65);
                    PipelineBindHook.encryptedStrings[7] = StringDecoder7.reveal("", (byte) 34, (int) 70);
                }
                case 4 -> {
                    PipelineBindHook.encryptedStrings[0] = LiteralDecoder.deobfuscate("", (byte) 34, (int) 69);
                }
                // Fills slots 0 to 7, the full size of the table allocated in the static
                // initializer.
                case 0 -> {
                    PipelineBindHook.encryptedStrings[0] = StringDecoderB2.decode("", (byte) 34, (int) 66);
                    PipelineBindHook.encryptedStrings[1] = StringDecoderJ2.deobfuscate("", (byte) 34, (int) 69);
                    PipelineBindHook.encryptedStrings[2] = StringDecoderH.deobfuscate("", (byte) 34, (int) 69);
                    PipelineBindHook.encryptedStrings[3] = StringDecoderE2.decode("", (byte) 34, (int) 66);
                    PipelineBindHook.encryptedStrings[4] = DecoderZeta.unmask("", (byte) 34, (int) 65);
                    PipelineBindHook.encryptedStrings[5] = StringCipherF.unmask("", (byte) 34, (int) 65);
                    PipelineBindHook.encryptedStrings[6] = StringDecoderTwo.decrypt("", (byte) 34, (int) 67);
                    PipelineBindHook.encryptedStrings[7] = StringDecoderJ2.unscramble("", (byte) 34, (int) 68);
                }
                case 2 -> {
                    PipelineBindHook.encryptedStrings[0] = StringDecoder7.decrypt("", (byte) 34, (int) 67);
                }
            }
        }
    }

    /**
     * Links a call site to a static method of PipelineBindHook. Its handle is adapted with asType
     * to the type the caller requests and wrapped in a MutableCallSite, whose target can be
     * replaced later.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle methodHandle = caller.findStatic(PipelineBindHook.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.deobfuscate("", (byte) 60, (int) 69), PipelineBindHook.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended, and the cause is kept.
            throw new RuntimeException(StringCipherF.decode("", (byte) 60, (int) 66) + name + StringDecoderH.deobfuscate("", (byte) 60, (int) 69) + type.toString(), e);
        }
    }

    /**
     * Writes remoteAddress into the matching pipeline handler, or logs the pipeline when none
     * matches, and then returns the returnFlag test. When setterHandle is null it does neither and
     * only returns. Any failure escapes unchecked through rethrow.
     */
    @Override
    public boolean shouldBlock(ChannelHandlerContext ctx, InetSocketAddress remoteAddress) {
        try {
            if (PipelineBindHook.setterHandle != null) {
                ChannelPipeline pipeline = ctx.pipeline();
                Object handler = null;
                // ChannelPipeline iterates its handlers in order as name-to-handler entries. The
                // first handler whose class is the resolved type or a subtype of it wins, and
                // later matches are ignored.
                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    if (PipelineBindHook.handlerClass.isAssignableFrom(entry.getValue().getClass())) {
                        handler = entry.getValue();
                        break;
                    }
                }
                if (handler == null) {
                    // No matching handler: report the pipeline's handler names.
                    StringBuilder message = new StringBuilder();
                    // Fetches the format pattern once from string slot 0 (0 & -1) and reuses it
                    // for every name.
                    String format = stringSite5(PipelineBindHook.zero & PipelineBindHook.negOneMask, PipelineBindHook.logSeed);
                    // Numbering starts at handlerIndex, which is 0, so three handlers are numbered
                    // 0, 1 and 2.
                    int index = PipelineBindHook.handlerIndex;
                    for (String name : pipeline.toMap().keySet()) {
                        message.append(stringSite6(PipelineBindHook.separatorIndex & PipelineBindHook.separatorMask, PipelineBindHook.pipelineSeed));
                        // formatArgCount is 1, so the pattern receives exactly one argument, the
                        // running number, in slot zeroIndex (0).
                        Object[] formatArgs = new Object[PipelineBindHook.formatArgCount];
                        formatArgs[PipelineBindHook.zeroIndex] = index++;
                        message.append(String.format(format, formatArgs)).append(name);
                    }
                    // Logs at warn level only. The connection is not refused here, and control
                    // falls through to the return below.
                    Logger2.warn(stringSite7(PipelineBindHook.logPrefixIndex, PipelineBindHook.logPrefixSeedA ^ PipelineBindHook.logSeedC) + message);
                } else {
                    try {
                        // invokeExact needs the exact call type (SocketAddress)void, hence the
                        // cast and the unused result. bindTo accepts the handler because the loop
                        // only picks handlers assignable to handlerClass, the class whose field
                        // the setter writes.
                        PipelineBindHook.setterHandle.bindTo(handler).invokeExact((SocketAddress) remoteAddress);
                    } catch (Throwable e) {
                        // Wraps any Throwable, Errors included, in an Exception; the outer catch
                        // then rethrows that wrapper unchanged.
                        throw new Exception(e);
                    }
                }
            }
            // returnFlag is 1 as the static initializer leaves it, so this returns true whichever
            // branch ran, or if none did.
            return PipelineBindHook.returnFlag != 0;
        } catch (Throwable thrown) {
            // rethrow lets checked throwables leave a method that declares none.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument as it is. T is inferred as RuntimeException at the call, so the compiler
     * asks for no throws clause, while the cast, erased at run time, keeps the real type. Callers
     * write throw rethrow(e) so the compiler sees the path end; no value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked call sites resolving the encrypted strings; each site
    // owns a cell, and a failed linkage is cached in it as well.
    private static final class CallSiteLinkage {
        /**
         * There are nine cells. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 8 hold the
         * eight string call sites; each cell is filled at most once.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(9);
        /**
         * Only one of value and error is meaningful for a given cell: a non-null error means
         * linking failed.
         */
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new linkage only if the cell is still empty, then returns whatever the cell
         * holds. When two threads link the same cell at once, both use the winner's result and the
         * loser's is dropped.
         */
        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked object, or rethrows the stored LinkageError on every call, so a
         * failed link is never retried.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Works like the outer rethrow, so that failures from a string target reach the caller
         * unwrapped.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors raised
         * inside pass through unchanged. Any other Throwable, including the two checks here, is
         * wrapped in BootstrapMethodError, which callers store as the cell's failure.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) made;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap that takes at least two parameters with a Lookup first. Its result then
         * goes through the identity handle for the class in arguments[2], which converts it to
         * that type or rejects it. Failures follow the same Error and BootstrapMethodError rules
         * as site.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise the error type is chosen by the exception's class, and
         * IncompatibleClassChangeError covers any other kind, for example ClassNotFoundException.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The cause chain skips the wrapper when it has a cause of its own. A
            // NoSuchMethodException without a cause becomes the direct cause of its
            // NoSuchMethodError.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }
    }

    /**
     * Resolves the static bootstrap method of type (Lookup, String, MethodType)Object on
     * PipelineBindHook once into cell 1 and returns it. A reflective failure is converted through
     * failure, and a LinkageError is stored as it is; either one is thrown from get on this call
     * and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PipelineBindHook.class,
                                "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Fetches one string for (id, nonce) through the call site in cell 0, linking it on first use
     * with the bootstrap handle and the type (int, long)String. A LinkageError during linking is
     * cached, so it returns on every call. Anything the target throws reaches the caller unwrapped
     * through pass.
     */
    private static String stringSite0(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact matches because site checked the target type against (int, long)String,
            // and the argument types and String cast fit it.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like stringSite0 with its own cell, 2. The static initializer uses it for the second
     * entry of typeParts.
     */
    private static String stringSite1(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3. Its result is the text placed before the class's canonical name when no
     * SocketAddress field is found.
     */
    private static String stringSite2(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4. Its result becomes the message of the exception raised when unreflectSetter is
     * denied access.
     */
    private static String stringSite3(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5. Its result is logged with any failure in the static initializer's lookup; a failure
     * inside this call would itself abort class initialization.
     */
    private static String stringSite4(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Its result is the format pattern that shouldBlock fills with each handler's number.
     */
    private static String stringSite5(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7. Its result is appended before each numbered handler name.
     */
    private static String stringSite6(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8. Its result prefixes the warning logged when no handler matches.
     */
    private static String stringSite7(int id, long nonce) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8,
                        CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The type the bootstrap method must have for findStatic to find it: the caller's lookup, the
     * site name and the requested type go in, and the linked object comes out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Every string site uses this type, so id comes first as an int and nonce second as a long.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p0 = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, p0);
    }
}
