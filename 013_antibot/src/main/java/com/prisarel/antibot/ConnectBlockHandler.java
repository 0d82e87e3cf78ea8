/*
 * Reads the real client address a connection carries and writes it into a pipeline handler so the
 * server sees that address. The static initializer runs first: it fills a table of encoded text,
 * resolves a handler class from two candidate names, finds that class's first SocketAddress field,
 * and stores a setter handle for it. isBlockedProxy then searches the channel pipeline for an
 * instance of that class and writes the socket address into it through the stored setter. All
 * readable text passes through the decryptSite methods, each of which lazily links and caches one
 * call site in a CallSiteCell slot. If any setup step fails, the setter stays null and
 * isBlockedProxy only returns its fixed flag.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Proxy-protocol handler bound to one Channel; all reflection state is static and shared by every
 * instance.
 */
public class ConnectBlockHandler extends ProxyProtocolHandler {

    private static int setupFailureMessageId;
    /**
     * Setter handle for the SocketAddress field of pipelineHandlerClass; null when setup failed,
     * which turns isBlockedProxy into a no-op apart from its return value.
     */
    private static final MethodHandle remoteAddressSetter;
    private static long firstClassNameKey;
    private static int secondClassNameId;
    private static int firstClassNameSlot;
    private static long separatorMask;
    /**
     * Lazily filled cache, parallel to encryptedStrings: a slot is computed on first request and
     * reused after that.
     */
    private static String[] decryptedStrings;
    private static int socketAddressFieldIndex;
    /**
     * Class whose instances isBlockedProxy looks for in the pipeline; whenever remoteAddressSetter
     * is non-null this is non-null too, because the setter is only created after the class was
     * found.
     */
    private static final Class<?> pipelineHandlerClass;
    private static int missingFieldMessageId;
    private static int separatorId;
    private static int handlerFormatId = (0 >>> 18 | 0 << ~18 + 1) & ~0;
    private static long handlerFormatKey = Long.reverse(1848998200242186036L);
    private static int handlerCounterStart;
    private static long missingClassMessageKey;
    private static int encryptedCount;
    private static int firstClassNameId;
    private static long setterAccessMessageKey;
    private static int secondClassNameSlot;
    private static int missingClassMessageId;
    private static long handlerFormatMask = Long.reverse(7638104968020361216L);
    private static int unknownPipelineMessageId;
    private static long separatorKey;
    private static long setupFailureMessageKey;
    private static long secondClassNameKey;
    private static int setterAccessMessageId;
    /**
     * Decides the value isBlockedProxy returns after its work.
     */
    private static int resultFlag;
    private static int decryptedCount;
    private static int formatArgumentCount;
    private static int secondClassNameIdMask;
    private static long tableSeed;
    /**
     * Base64 text read by a(); initEncryptedTable fills it during class initialization.
     */
    private static String[] encryptedStrings;
    private static long missingFieldMessageKey;
    private static long unknownPipelineMessageMask;
    private static int formatArgumentSlot;
    private static int missingFieldMessageIdMask;
    private static long setupFailureMessageMask;
    private static long setterAccessMessageMask;
    private static long firstClassNameMask;
    private static int classNameCount;
    private static long unknownPipelineMessageKey;

    static {
        // Shifting zero leaves zero, so the handler index printed in the pipeline listing starts
        // at 0.
        handlerCounterStart = 0 >>> 90 | 0 << ~90 + 1;
        separatorId = Integer.reverse(Integer.MIN_VALUE);
        separatorKey = Long.reverse(1848998200242186036L);
        separatorMask = Long.reverse(7638104968020361216L);
        // Integer.MIN_VALUE is bit 31 alone; reversing moves it to bit 0, giving 1, so each format
        // call gets a one-element argument array, and formatArgumentSlot reverses 0 to index 0.
        formatArgumentCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgumentSlot = Integer.reverse(0);
        unknownPipelineMessageId = (33554432 >>> 152 | 33554432 << -152) & ~0;
        unknownPipelineMessageKey = Long.reverse(1848998200242186036L);
        unknownPipelineMessageMask = Long.reverse(7638104968020361216L);
        // Reversing bit 31 gives 1, so resultFlag != 0 holds and isBlockedProxy returns true
        // whenever it completes.
        resultFlag = Integer.reverse(Integer.MIN_VALUE);
        // -1879048192 is 0x90000000, bits 31 and 28; reversed they become bits 0 and 3, so the
        // cache holds 1 + 8 = 9 entries.
        decryptedCount = Integer.reverse(-1879048192);
        // An int shift uses only the low five bits of its distance, so 86 acts as 22 and -86 as
        // 10; 0x2400000 >>> 22 is 9 while the left shift overflows to 0, so the table also has 9
        // slots.
        encryptedCount = (37748736 >>> 86 | 37748736 << -86) & ~0;
        // Reversing bit 30 gives bit 1, so two candidate class names are tried; the slot values
        // put them at indexes 0 and 1.
        classNameCount = Integer.reverse(1073741824);
        firstClassNameSlot = (0 >>> 58 | 0 << -58) & ~0;
        firstClassNameId = (1572864 >>> 83 | 1572864 << -83) & ~0;
        firstClassNameKey = Long.reverse(1848998200242186036L);
        firstClassNameMask = Long.reverse(7638104968020361216L);
        secondClassNameSlot = Integer.reverse(Integer.MIN_VALUE);
        secondClassNameId = (524288 >>> 241 | 524288 << ~241 + 1) & ~0;
        secondClassNameIdMask = -1 >>> 21 | -1 << -21;
        secondClassNameKey = Long.reverse(8334181663655700276L);
        missingClassMessageId = 81920 >>> 78 | 81920 << ~78 + 1;
        missingClassMessageKey = Long.reverse(8334181663655700276L);
        // Zero shifted is zero, so the first SocketAddress field found in the class is used.
        socketAddressFieldIndex = 0 >>> 101 | 0 << ~101 + 1;
        missingFieldMessageId = 6 >>> 0 | 6 << ~0 + 1;
        missingFieldMessageIdMask = (-1 >>> 162 | -1 << ~162 + 1) & ~0;
        missingFieldMessageKey = Long.reverse(8334181663655700276L);
        setterAccessMessageId = Integer.reverse(-536870912);
        setterAccessMessageKey = Long.reverse(1848998200242186036L);
        setterAccessMessageMask = Long.reverse(7638104968020361216L);
        setupFailureMessageId = 64 >>> 99 | 64 << ~99 + 1;
        setupFailureMessageKey = Long.reverse(1848998200242186036L);
        setupFailureMessageMask = Long.reverse(7638104968020361216L);
        // Both arrays must exist before initEncryptedTable and any decryptSite call, since those
        // write into and read from them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedTable();

        /* PlayerReflectionBridge */
        Class<?> handlerClass = null;
        // Kept in locals so the two static finals are assigned exactly once after the try, whether
        // setup succeeds or not.
        MethodHandle tempHandler = null;
        try {
            String[] classNames = new String[classNameCount];
            classNames[firstClassNameSlot] = decryptSite0(firstClassNameId, firstClassNameKey ^ firstClassNameMask);
            classNames[secondClassNameSlot] = decryptSite1(secondClassNameId & secondClassNameIdMask, secondClassNameKey);
            // A null result means neither candidate name gave a class and setup stops with an
            // exception.
            handlerClass = PlayerReflectionBridge.findFirstClass(classNames);
            if (handlerClass == null) {
                throw new RuntimeException(decryptSite2(missingClassMessageId, missingClassMessageKey));
            }

            /* Find field */
            Field remoteAddressField = ReflectionHelper.findFieldOfType(handlerClass, SocketAddress.class, socketAddressFieldIndex);
            // The class name is appended to the message so the log shows which class lacked the
            // field.
            if (remoteAddressField == null) {
                throw new RuntimeException(decryptSite3(missingFieldMessageId & missingFieldMessageIdMask, missingFieldMessageKey) + handlerClass.getCanonicalName());
            }

            try {
                // unreflectSetter needs access to the field; an IllegalAccessException is wrapped
                // with a message and cause kept.
                tempHandler = MethodHandles.lookup().unreflectSetter(remoteAddressField);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(decryptSite4(setterAccessMessageId, setterAccessMessageKey ^ setterAccessMessageMask), e);
            }
        } catch (Exception e) {
            // Every setup failure ends here and is only logged, so the class still loads;
            // handlerClass may already be set while the setter stays null.
            ConsoleLog.error(decryptSite5(setupFailureMessageId, setupFailureMessageKey ^ setupFailureMessageMask), e);
        }
        pipelineHandlerClass = handlerClass;
        remoteAddressSetter = tempHandler;
    }

    /* Decodificação */
    private static String a(int indexEntry, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Returns the text at indexEntry, computing it once: the key is mixed with a constant,
        // split into eight bytes, used to decrypt the Base64 entry, and the UTF-8 result is
        // cached.
        Cipher cipher;
        SecretKeyFactory factory;
        key ^= 0x56L ^ 0x86936e30c4af1292L;
        // Only a cache miss builds a cipher; later calls for the same index return the stored
        // string.
        if (decryptedStrings[indexEntry] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(StringVault.decode("", (byte) 115, 66));
            }
            // Big-endian split: byte 0 is key >>> 56, and for i = 1 the expression (key << 8) >>>
            // 56 yields the second-highest byte, and so on down to the lowest.
            byte[] keyGenerate = new byte[8];
            keyGenerate[0] = (byte) ((int) (key >>> ((8 - 1) << 3)));
            for (int i = 1; i < 8; i++) {
                keyGenerate[i] = (byte) ((int) ((key << (i << 3)) >>> ((8 - 1) << 3)));
            }
            // The eight bytes form a DESKeySpec; decryption uses an eight-byte IvParameterSpec.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyGenerate)), new IvParameterSpec(new byte[8]));
            // Decoding order is Base64, then cipher, then UTF-8; a bad entry throws
            // BadPaddingException or IllegalBlockSizeException to the caller.
            decryptedStrings[indexEntry] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[indexEntry])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[indexEntry];
    }

    /**
     * Only forwards the channel; all per-connection behaviour comes from the parent and
     * isBlockedProxy.
     */
    public ConnectBlockHandler(Channel channel) {
        super(channel);
    }

    /**
     * Runs once from the static initializer and stores the encoded entries that a() later reads by
     * index.
     */
    private static void initEncryptedTable() {
        try {
            tableSeed = 3235171989013337496L;
            // Derives the same kind of eight-byte key as a() does, using the fixed table seed.
            long key = tableSeed ^ 0x86936e30c4af1292L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyGenerate = new byte[8];
            keyGenerate[0] = (byte) ((int) (key >>> ((8 - 1) << 3)));
            for (int i = 1; i < 8; i++) {
                keyGenerate[i] = (byte) ((int) ((key << (i << 3)) >>> ((8 - 1) << 3)));
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyGenerate)), new IvParameterSpec(new byte[8]));
            // The single pass, with i = 0, selects case 0, which writes all nine slots from 0 to
            // 8.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringKeeper.unmask("", (byte) 88, 69);
                        encryptedStrings[1] = StringTable.decrypt("", (byte) 88, 67);
                        encryptedStrings[2] = StringBundle.decrypt("", (byte) 88, 67);
                        encryptedStrings[3] = StringBundle.decode("", (byte) 88, 66);
                        encryptedStrings[4] = StringArchive.decode("", (byte) 88, 66);
                        encryptedStrings[5] = StringKeeper.restore("", (byte) 88, 70);
                        encryptedStrings[6] = StringCache.restore("", (byte) 88, 70);
                        encryptedStrings[7] = StringStore.unscramble("", (byte) 88, 68);
                        encryptedStrings[8] = StringRepository.unscramble("", (byte) 88, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringSource.reveal("", (byte) 88, 65);
                        encryptedStrings[1] = StringCatalog.unmask("", (byte) 88, 69);
                        encryptedStrings[2] = StringLedger.unscramble("", (byte) 88, 68);
                        encryptedStrings[3] = StringRegistry.decode("", (byte) 88, 66);
                        encryptedStrings[4] = StringStore.decode("", (byte) 88, 66);
                        encryptedStrings[5] = StringVault.unmask("", (byte) 88, 69);
                        encryptedStrings[6] = StringStore.restore("", (byte) 88, 70);
                        encryptedStrings[7] = StringTable.unmask("", (byte) 88, 69);
                        encryptedStrings[8] = StringReservoir.decrypt("", (byte) 88, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDepot.unscramble("", (byte) 88, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringBundle.decrypt("", (byte) 88, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any throwable, checked or not, leaves unwrapped through rethrow and aborts class
            // initialization.
            throw rethrow(ex);
        }
    }

    /**
     * Builds a MutableCallSite whose target is the static method a of this class, adapted with
     * asType to the type requested by the caller.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String targetMethodName, MethodType methodType) {
        try {
            // The descriptor for a is parsed with this class's loader, so the lookup matches its
            // (int, long) signature.
            return new MutableCallSite(lookup.findStatic(ConnectBlockHandler.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCrate.decrypt("", (byte) 24, 67), ConnectBlockHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and type in the
            // message.
            throw new RuntimeException(StringChest.unmask("", (byte) 24, 69) + targetMethodName + StringRegistry.unscramble("", (byte) 24, 68) + methodType.toString(), e);
        }
    }

    /**
     * Writes socketAddress into the first pipeline handler that is an instance of
     * pipelineHandlerClass, or logs the handler names when none matches, then returns resultFlag
     * != 0.
     */
    @Override
    public boolean isBlockedProxy(ChannelHandlerContext context, InetSocketAddress socketAddress) {
        try {
            // Skipped entirely when setup failed, so the call still returns resultFlag.
            if (remoteAddressSetter != null) {

                /* Find handler */
                ChannelPipeline pipeline = context.pipeline();
                Object handler = null;
                // Walks the pipeline in order and stops at the first handler of the wanted class
                // or a subclass, so only that one is updated.
                for (Map.Entry<String, ChannelHandler> handlerEntry : pipeline) {
                    if (pipelineHandlerClass.isAssignableFrom(handlerEntry.getValue().getClass())) {
                        handler = handlerEntry.getValue();
                        break;
                    }
                }

                // No matching handler: nothing is written and a numbered list of handler names is
                // logged instead.
                if (handler == null) {

                    /* List pipeline handler names */
                    StringBuilder inboundHandlers = new StringBuilder();
                    // Format text used for each handler index; decoded once, outside the loop.
                    String r = decryptSite6(handlerFormatId, handlerFormatKey ^ handlerFormatMask);
                    int i = handlerCounterStart;
                    // For a pipeline with names x and y, the indexes 0 and 1 are formatted in turn
                    // and each is followed by its name.
                    for (String key : pipeline.toMap().keySet()) {
                        inboundHandlers.append(decryptSite7(separatorId, separatorKey ^ separatorMask));
                        Object[] formatArguments = new Object[formatArgumentCount];
                        formatArguments[formatArgumentSlot] = i++;
                        inboundHandlers.append(String.format(r, formatArguments)).append(key);
                    }

                    ConsoleLog.print(decryptSite8(unknownPipelineMessageId, unknownPipelineMessageKey ^ unknownPipelineMessageMask) + inboundHandlers);

                } else {
                    try {
                        // invokeExact needs the exact static type, so the cast to SocketAddress is
                        // required; bindTo fixes the handler as the receiver.
                        remoteAddressSetter.bindTo(handler).invokeExact((SocketAddress) socketAddress);
                    } catch (Throwable throwable) {
                        // Wrapped so the outer catch sees a single type before rethrowing.
                        throw new Exception(throwable);
                    }
                }
            }
            return resultFlag != 0;
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, including checked ones, without declaring
            // them.
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable escape as if unchecked; the declared return
     * type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Links call site slot 0 on first use, then invokes its target with the two arguments and
     * returns its String result.
     */
    private static String decryptSite0(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // A linkage failure is stored in the cell too, so later calls throw the same error
                // without linking again.
                cell = CallSiteCell.keep(0, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallSiteCell.site checked at link time.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            // Errors from the target propagate unwrapped.
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Resolves, once, a static method of this class with the bootstrapType shape and caches it in
     * slot 1 for all decryptSite methods.
     */
    private static MethodHandle lookupHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ConnectBlockHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError before being
                // stored.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) cell.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, the form the handle from lookupHandle
     * must have.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * Shape (int, long) returning String, shared by all decryptSite call sites and checked against
     * each linked target.
     */
    private static MethodType decryptSiteType() {
        Class<?>[] classes = {int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same as decryptSite0 but cached in slot 2.
     */
    private static String decryptSite1(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 3.
     */
    private static String decryptSite2(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 4.
     */
    private static String decryptSite3(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 5.
     */
    private static String decryptSite4(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 6.
     */
    private static String decryptSite5(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 7.
     */
    private static String decryptSite6(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 8.
     */
    private static String decryptSite7(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Same scheme, slot 9, the last of the ten.
     */
    private static String decryptSite8(int param0, long param1) /* decryption stub */ {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(lookupHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Immutable pair of a linked value and a linkage error, one per slot, so a result or a failure
     * is computed only once per slot.
     */
    private static final class CallSiteCell {

        /**
         * Ten slots: 0 and 2 to 9 for the decryptSite methods, 1 for lookupHandle.
         */
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(0xA);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first thread to publish wins; losers get the winner's
         * cell back, so every caller sees one value.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error){

            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Replays a stored failure on each access instead of returning null.
         */
        Object get() {
            if(error != null) throw error;
            return value;
        }

        /**
         * Calls the handle with the values and accepts the result only if it is a CallSite whose
         * target type equals values[2].
         */
        static Object site(MethodHandle handle /* bootstrap */, Object... values) {
            try {
                Object site /* java.lang.CallSite */ = handle.invokeWithArguments(values);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // values[2] is the requested MethodType; a mismatch would break the later
                // invokeExact.
                if(!((CallSite) site).getTarget().type().equals(values[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Calls the handle and passes the result through an identity handle of type values[2],
         * which casts it to that class.
         */
        static Object constant(MethodHandle handle /* bootstrap */, Object... values) {
            try {
                // Requires a handle taking at least two parameters, the first being Lookup.
                if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) values[2]).invoke(handle.invokeWithArguments(values));
            } catch (Error e) {
                //is to rethrow errors!
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is,
         * known exception types get their matching error, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error /* exception */) {
            if(error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError n /* newError */ = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException) n = new IllegalAccessError(error.getMessage());
            if(error instanceof NoSuchMethodException) n = new NoSuchMethodError(error.getMessage());
            if(error instanceof NoSuchFieldException) n = new NoSuchFieldError(error.getMessage());
            // The cause, or the exception itself when it has none, is attached so the stack trace
            // is kept.
            n.initCause(error.getCause() == null ? error : error.getCause());
            return n /* error */;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use by the decryptSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
