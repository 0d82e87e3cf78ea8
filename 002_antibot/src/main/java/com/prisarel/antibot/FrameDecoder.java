/*
 * Decodes each inbound Netty buffer into a single packet. It reads a VarInt id, gets a packet
 * object from the session's registry (chosen by legacyMode), and lets that packet read the rest of
 * the buffer under readLimit. The packet is emitted only if the buffer is then fully consumed. If
 * bytes are left over, it throws a QuietException whose message joins the packet class, id,
 * session, registry and leftover count with text from five lazily linked call sites. Each call
 * site is linked once through a shared bootstrap handle and cached in a shared
 * AtomicReferenceArray, and the static block must fill the encrypted text slots before any of this
 * runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * As a ByteToMessageDecoder this cannot be shared between pipelines, so each channel needs its own
 * instance bound to its own ChannelGuardHandler.
 */
public class FrameDecoder extends ByteToMessageDecoder {

    /**
     * Queried on every decode call rather than cached, so the registry used is whatever the
     * handler's listener returns at that moment.
     */
    private final ChannelGuardHandler session;
    /**
     * Passed to getRegistry to choose which packet registry maps ids to packet objects for this
     * channel.
     */
    private final boolean legacyMode;

    /**
     * Upper bound handed unchanged to the packet's read for each frame; it starts at 5 and
     * setReadLimit can change it.
     */
    private int readLimit = 5;

    /**
     * Field initializers run in textual order before the static block, so both five-slot arrays
     * exist when initEncryptedStrings fills encryptedStrings; decryptedStrings starts all null and
     * serves as the per-slot cache for a.
     */
    private static final String[] encryptedStrings = new String[5];
    private static final String[] decryptedStrings = new String[5];
    /**
     * These values are fixed at class load and used only as the index and key arguments of the
     * decodeSite calls in decode. Some keys are XORed together at the call site, so changing any
     * one of them changes the key or slot a message piece is read with.
     */
    private static long keyD = Long.reverse(-5764607523034234880L);
    private static int suffixLengthA = Integer.reverse(-1073741824);
    private static long keyC = Long.reverse(-525800930625736905L);
    private static long keyF = Long.reverse(-525800930625736905L);
    private static int packetIdMethodIndex = (32 >>> 164 | 32 << -164) & ~0;
    private static int fieldIndexOffset = 32 >>> 3 | 32 << ~3 + 1;
    private static long keyB = Long.reverse(-525800930625736905L);
    private static int registryMethodIndex = (2 >>> 33 | 2 << -33) & ~0;
    private static int messageKey = Integer.reverse(0);
    private static long keyA = Long.reverse(-5764607523034234880L);
    private static long keyE = Long.reverse(5238806592408497975L);
    private static long keyG = Long.reverse(5238806592408497975L);
    private static long keyH = Long.reverse(-5764607523034234880L);

    static {
        initEncryptedStrings();
    }

    /**
     * Takes effect from the next decode call; no range check is made here.
     */
    public void setReadLimit(int max) {
        this.readLimit = max;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        // On a closed channel nothing is read and nothing is emitted.
        if (!ctx.channel().isActive()) {
            return;
        }

        // The session and registry are fetched before the empty-buffer check, so these calls run
        // even when no bytes are readable.
        DecodeSession decodeSession = session.getListener().getDecodeSession();
        PacketRegistry registry = decodeSession.getRegistry(legacyMode);

        // With no bytes there is no id to read; returning with no output and nothing consumed ends
        // this decode pass.
        if (buf.readableBytes() == 0) {
            return;
        }

        // Reads the id from the front of the frame, leaving the reader index at the start of the
        // packet body.
        int packetId = VarIntStringCodec.readVarInt(buf);
        Packet2 packet = registry.createPacket(packetId);

        // The packet consumes its body starting from the current reader index.
        packet.read(buf, readLimit);

        // Any unread byte means the packet's read did not use the whole frame, so the frame is
        // rejected instead of being emitted with trailing data; for example, a 10-byte body of
        // which the packet reads 8 reports 2 at the end of the message.
        if (buf.isReadable()) {

            // The message alternates five fetched text pieces with the packet class name, id,
            // decode session, registry and leftover byte count. Each piece comes from its own
            // cached call site, so the first rejected frame links all five.
            throw new QuietException(
                    decodeSite0(messageKey, keyE) +
                    packet.getClass().getSimpleName() +
                    decodeSite1(registryMethodIndex, keyC ^ keyD) +
                    packetId +
                    decodeSite2(packetIdMethodIndex, keyG) +
                    decodeSession +
                    decodeSite3(suffixLengthA, keyF ^ keyH) +
                    registry +
                    decodeSite4(fieldIndexOffset, keyB ^ keyA) +
                    buf.readableBytes()
            );
        } else {
            // Only fully consumed frames reach the next handler, one packet per decode call.
            out.add(packet);
        }
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap method.
    private static String a(int idx, long keyShift) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // keyShift is XORed with two fixed constants, and the resulting long supplies the eight
        // key bytes built below.
        long key = keyShift ^ 0xdL ^ 0xa9952d5801bad0a2L;

        // Decryption runs only on the first request for a slot; later calls return the cached
        // string.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            // Failure to obtain the cipher or key factory is replaced by a RuntimeException, so
            // callers see one unchecked type here.
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.reveal("", (byte) 81, 70));
            }
            // Unpacks key big-endian, with byte i taken from bits 63-8i down to 56-8i; for
            // example, key 0x0102030405060708 gives bytes 01, 02, and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes long, the DES block size.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption, and the
            // plaintext is read back as UTF-8.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    private static void initEncryptedStrings() {
        try {
            // The key comes from two fixed longs and is unpacked into bytes the same big-endian
            // way as in a.
            long key = -1371945563383149281L ^ 0xa9952d5801bad0a2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The loop runs once with slotIdx 0, so case 0 fills all five slots, matching the
            // array length of five.
            for (int slotIdx = 0; slotIdx < 1; slotIdx++) {
                switch (slotIdx) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderD.decipher("", (byte) 77, 68);
                        encryptedStrings[1] = MessageDecoder.decode("", (byte) 77, 65);
                        encryptedStrings[2] = ConfigTextDecoder.decrypt("", (byte) 77, 67);
                        encryptedStrings[3] = StringDecoderK.decode("", (byte) 77, 65);
                        encryptedStrings[4] = StringDecoderK.decrypt("", (byte) 77, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = PayloadDecoder.decode("", (byte) 77, 65);
                        encryptedStrings[1] = StringDecoderD2.reveal("", (byte) 77, 70);
                        encryptedStrings[2] = StringDecoderC.unscramble("", (byte) 77, 66);
                        encryptedStrings[3] = MessageDecoder.decode("", (byte) 77, 65);
                        encryptedStrings[4] = StringDecoder04.decrypt("", (byte) 77, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderE3.unmask("", (byte) 77, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ConfigStrings.decrypt("", (byte) 77, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow lets a checked exception escape unchanged; because this runs from a static
            // initializer, the JVM reports it as ExceptionInInitializerError and the class then
            // fails to load.
            throw rethrow(throwable);
        }
    }

    /**
     * Called through CallSiteCell.site with a lookup, a name and a type. It wraps a static
     * FrameDecoder method in a MutableCallSite and adapts it with asType to the requested type,
     * which site then checks. The name argument is used only in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite;
            Class<?> clazz = FrameDecoder.class;
            callSite = new MutableCallSite(lookup.findStatic(clazz, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BlockDecoder.unscramble("", (byte) 88, 66), clazz.getClassLoader())).asType(type));
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderD.decrypt("", (byte) 88, 67) + name + ConfigTextDecoder.unmask("", (byte) 88, 69) + type.toString(), e);
        }
    }

    /**
     * legacyMode stays fixed for the life of this decoder, so a channel keeps one registry choice.
     */
    public FrameDecoder(ChannelGuardHandler session, boolean legacyMode) {
        this.session = session;
        this.legacyMode = legacyMode;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown as is; the declared
     * RuntimeException return lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * This site is cached in cell 0. The first call links it through the bootstrap handle in cell
     * 1, and later calls reuse it. A LinkageError raised while linking is cached too, so every
     * later call rethrows that same error instead of retrying.
     */
    private static String decodeSite0(int index, long key) {
        int cell = 0;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cell);
        if (callSiteCell == null) {
            try {
                MethodHandle bootstrap = FrameDecoder.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteCell.site(bootstrap, lookup, "", FrameDecoder.decodeSiteType());
                callSiteCell = CallSiteCell.keep(cell, callSite, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cell, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; site has already checked that
            // the target type equals decodeSiteType, and the String cast is part of that exact
            // signature.
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Throwables from the target reach the caller with their original type via pass.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all five decode sites; a reflective lookup
     * failure is first turned into the matching LinkageError by failure, then cached.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cell);
        if (callSiteCell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = FrameDecoder.bootstrapType();
                MethodHandle methodHandle = lookup.findStatic(FrameDecoder.class, "", methodType);
                callSiteCell = CallSiteCell.keep(cell, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCell = CallSiteCell.keep(cell, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cell, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) with an Object return, which
     * findStatic needs to resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The (int, long)String shape that every decode site invokes with invokeExact.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same steps as decodeSite0 but cached in cell 2; each decodeSite method owns a distinct cell,
     * so the five sites link independently.
     */
    private static String decodeSite1(int index, long key) {
        int cell = 2;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cell);
        if (callSiteCell == null) {
            try {
                MethodHandle bootstrap = FrameDecoder.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteCell.site(bootstrap, lookup, "", FrameDecoder.decodeSiteType());
                callSiteCell = CallSiteCell.keep(cell, callSite, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cell, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite2(int index, long key) {
        int cell = 3;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cell);
        if (callSiteCell == null) {
            try {
                MethodHandle bootstrap = FrameDecoder.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteCell.site(bootstrap, lookup, "", FrameDecoder.decodeSiteType());
                callSiteCell = CallSiteCell.keep(cell, callSite, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cell, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite3(int index, long key) {
        int cell = 4;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cell);
        if (callSiteCell == null) {
            try {
                MethodHandle bootstrap = FrameDecoder.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteCell.site(bootstrap, lookup, "", FrameDecoder.decodeSiteType());
                callSiteCell = CallSiteCell.keep(cell, callSite, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cell, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String decodeSite4(int index, long key) {
        int cell = 5;
        CallSiteCell callSiteCell = CallSiteCell.cells.get(cell);
        if (callSiteCell == null) {
            try {
                MethodHandle bootstrap = FrameDecoder.bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object callSite = CallSiteCell.site(bootstrap, lookup, "", FrameDecoder.decodeSiteType());
                callSiteCell = CallSiteCell.keep(cell, callSite, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(cell, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    // Lazily linked call sites and handles, one slot per use.
    private static final class CallSiteCell {
        /**
         * Six slots: 0 and 2 to 5 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is then re-read, so when
         * threads race every caller gets the first cell stored, whether it records success or
         * failure.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown on every access, so a broken link fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals arguments[2], otherwise ClassCastException or WrongMethodTypeException is raised
         * and wrapped in BootstrapMethodError. Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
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
         * Returns the cause directly if it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, defaulting
         * to IncompatibleClassChangeError, and chains the original cause, or the exception itself
         * when there is no cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast throw as rethrow, so a failure from a call target reaches the
         * decodeSite caller with its original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
