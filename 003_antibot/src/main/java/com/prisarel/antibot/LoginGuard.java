/*
 * Decodes each inbound frame into one packet object. It reads a packet id, creates the packet from
 * the registry the session channel picks by the strict flag, and reads the body with
 * protocolVersion. The packet is passed on only if the body consumed every byte; otherwise a
 * QuietException is thrown. That message is built from strings held Base64-encoded and decrypted
 * lazily through call sites linked on first use via bootstrap, with links kept in
 * CallSiteLinkCache and plaintext in decryptedCache. The static initializer must finish first,
 * because it sets the key fields, sizes both arrays and fills encryptedStrings.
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates a constructor taking only the final fields, context then strict, so
 * protocolVersion is set through its generated setter instead.
 */
@RequiredArgsConstructor
public class LoginGuard extends ByteToMessageDecoder {

    /**
     * Read on every decode call rather than cached, so a registry change on the session channel
     * applies from the next frame on.
     */
    private final AbstractAntiBotHandler context;
    private final boolean strict;
    /**
     * Starts at cacheSizeFallback, which the static initializer has already assigned before any
     * instance exists; every Packet.read gets this value, so call the setter before frames of
     * another version arrive.
     */
    @Setter
    private int protocolVersion = cacheSizeFallback;

    /**
     * Each call emits at most one packet and succeeds only if the whole buffer was consumed, so
     * every buffer reaching this decoder must hold exactly one complete packet.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf input, List<Object> output) {
        // On an inactive channel nothing is read or emitted and the bytes stay in the buffer.
        if (ctx.channel().isActive()) {
            Channel2 channel = context.getSession().getChannel();
            PacketRegistry packetReader = channel.getRegistry(strict);
            // An empty buffer yields no packet and no exception.
            if (input.readableBytes() != 0) {
                // Reading the id advances the reader index, so packet.read below starts at the
                // first body byte.
                int packetId = PacketCodec2.readPacketId(input);
                Packet packet = packetReader.createPacket(packetId);
                packet.read(input, protocolVersion);
                // Trailing bytes reject the frame: if the body reader takes 10 of 12 bytes, 2
                // remain readable and the exception is thrown instead of passing a packet with
                // data silently dropped.
                if (!input.isReadable()) {
                    output.add(packet);
                } else {
                    // Five decrypted fragments are interleaved with the packet class name, id,
                    // channel, registry and leftover byte count; each decryptSiteN gets an index
                    // and key computed from the static fields, so changing those fields changes
                    // which text is produced.
                    throw new QuietException(decryptSite0(zeroConst, keyLongE ^ keyLongA) +
                            packet.getClass().getSimpleName() + decryptSite1(keyIntA & decryptSeedA, keyLongC) + packetId + decryptSite2(shiftCount, keyLongD) + channel + decryptSite3(keyIntB, keyLongB ^ keyLongF) + packetReader + decryptSite4(maskMin & allOnesInt, keyLongG) + input.readableBytes());
                }
            }
        }
    }

    /**
     * Set in initStrings and XORed with a constant there to form the 64-bit key value.
     */
    private static long cipherKeyBits;
    /**
     * Base64 text per index, filled by initStrings and read by a().
     */
    private static String[] encryptedStrings;
    /**
     * Memo of decrypted text per index; null means not yet decrypted, and a filled slot is
     * returned as is on later calls.
     */
    private static String[] decryptedCache;

    // Bootstrap for the decryptSite call sites
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LoginGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringVault.resolve("", (byte) 61, 70),
                    LoginGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageText.decipher("", (byte) 61, 67) + name
                    + MessageParts.decode("", (byte) 61, 68) + type.toString(), e);
        }
    }

    /**
     * Sets cipherKeyBits, derives the key, turns it into eight bytes and initialises a cipher for
     * decryption with a zero IV before filling the string table.
     */
    private static void initStrings() { try { cipherKeyBits = 1221650502162158026L;
        long key = (long)cipherKeyBits ^ 0xfb6cc2343369b52dL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        // Shifting left by i*8 and then unsigned-right by 56 extracts byte i counted from the most
        // significant end, so keyBytes is the big-endian form of key; for i=1 it takes bits 55 to
        // 48.
        for (int i = 1; i < 8; i += 1) keyBytes[i] = (byte)(key << (i * 8) >>> 56);
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Fills the encrypted string table; only the first case runs
        for (int i = 0, len = 1; i < len; i++) { switch (i) {
        // Writes slots 0 to 4, so stringTableSize must be at least five.
        case 0x00: {
            encryptedStrings[0x00] = StringPool.decode("", (byte) 87, 68);
            encryptedStrings[0x01] = TextStore.unmask("", (byte) 87, 65);
            encryptedStrings[0x02] = LiteralStore.decode("", (byte) 87, 68);
            encryptedStrings[0x03] = PhraseTable.decode("", (byte) 87, 68);
            encryptedStrings[0x04] = ConstantStrings.resolve("", (byte) 87, 70); break; }
        case 0x01: {
            encryptedStrings[0x00] = TextStore.decode("", (byte) 87, 68);
            encryptedStrings[0x01] = EncodedTexts.decode("", (byte) 87, 68);
            encryptedStrings[0x02] = StringVault.unscramble("", (byte) 87, 66);
            encryptedStrings[0x03] = CipherTexts.unmask("", (byte) 87, 65);
            encryptedStrings[0x04] = SealedStrings.unwrap("", (byte) 87, 69); break; }
        case 0x02: {
            encryptedStrings[0x00] = HiddenStrings.unwrap("", (byte) 87, 69); break; }
        case 0x04: {
            encryptedStrings[0x00] = CipherTexts.unmask("", (byte) 87, 65); break; }
        default: break;
        } } } catch (Throwable thrown) { throw rethrow(thrown); } }

    // Looked up by name when the call sites are bootstrapped
    private static String a(int index, long masterKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException { long key = (long)masterKey ^ 0x2cL ^ 0xfb6cc2343369b52dL;
        // Decryption only happens on a cache miss; the cache check ignores masterKey, so once an
        // index is filled any key returns the same string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(ErrorText.unwrap("", (byte) 58, 69)); }
            // Same big-endian byte extraction as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i += 1) keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index]; }

    /**
     * The unchecked generic cast lets a checked Throwable leave without being wrapped or declared;
     * the return type only allows callers to write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0: on first call links a call site through bootstrapHandle and stores it with
     * keep; a LinkageError is stored too, so every later call rethrows that same error instead of
     * relinking. invokeExact needs the exact (int, long) to String type that decryptType gives.
     */
    private static String decryptSite0(int index, long key) { CallSiteLinkCache linked = CallSiteLinkCache.cells.get(0);
         if (linked == null) { try { linked = CallSiteLinkCache.keep(0, CallSiteLinkCache.site(bootstrapHandle(), MethodHandles.lookup(),
                "", decryptType()), null); } 
        catch (LinkageError e) { linked = CallSiteLinkCache.keep(0, null, e); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); } 
    catch (Throwable thrown) { throw CallSiteLinkCache.pass(thrown); }}
    /**
     * Uses slot 1; a ReflectiveOperationException is turned into a LinkageError by failure and
     * cached like any other link failure.
     */
    private static MethodHandle bootstrapHandle() { CallSiteLinkCache linked = CallSiteLinkCache.cells.get(1);
        if (linked == null) { try { linked = CallSiteLinkCache.keep(1, MethodHandles.lookup().findStatic(LoginGuard.class,
                "",
                bootstrapType()), null); } catch (ReflectiveOperationException e) { linked = CallSiteLinkCache.keep(1, null, CallSiteLinkCache.failure(e)); } 
        catch (LinkageError e) { linked = CallSiteLinkCache.keep(1, null, e); }} return (MethodHandle) linked.get(); }
    /**
     * Matches bootstrap's signature: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters); }
    /**
     * Matches decryptSiteN and a(): int and long in, String out.
     */
    private static MethodType decryptType() { Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters); }

    /**
     * Same as decryptSite0 with slot 2; sites 2 to 4 use slots 3 to 5, and slot 1 belongs to
     * bootstrapHandle, so slots must stay distinct.
     */
    private static String decryptSite1(int index, long key) { CallSiteLinkCache linked = CallSiteLinkCache.cells.get(2);
        if (linked == null) { try { linked = CallSiteLinkCache.keep(2, CallSiteLinkCache.site(bootstrapHandle(), MethodHandles.lookup(),
           "", decryptType()), null); }
           catch (LinkageError e) { linked = CallSiteLinkCache.keep(2, null, e); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinkCache.pass(thrown); }}
    private static String decryptSite2(int index, long key) { CallSiteLinkCache linked = CallSiteLinkCache.cells.get(3);
      if (linked == null) { try { linked = CallSiteLinkCache.keep(3, CallSiteLinkCache.site(bootstrapHandle(), MethodHandles.lookup(),
           "", decryptType()), null); }
           catch (LinkageError e) { linked = CallSiteLinkCache.keep(3, null, e); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinkCache.pass(thrown); }}
    private static String decryptSite3(int index, long key) { CallSiteLinkCache linked = CallSiteLinkCache.cells.get(4);
      if (linked == null) { try { linked = CallSiteLinkCache.keep(4, CallSiteLinkCache.site(bootstrapHandle(), MethodHandles.lookup(),
           "", decryptType()), null); }
           catch (LinkageError e) { linked = CallSiteLinkCache.keep(4, null, e); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinkCache.pass(thrown); }}
    private static String decryptSite4(int index, long key) { CallSiteLinkCache linked = CallSiteLinkCache.cells.get(5);
      if (linked == null) { try { linked = CallSiteLinkCache.keep(5, CallSiteLinkCache.site(bootstrapHandle(), MethodHandles.lookup(),
           "", decryptType()), null); }
           catch (LinkageError e) { linked = CallSiteLinkCache.keep(5, null, e); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinkCache.pass(thrown); }}

    // Lazily linked call sites and handles, one slot each
    private static final class CallSiteLinkCache {
        /**
         * Six slots, and indices 0 to 5 are all used; keep uses compareAndSet, so under a race the
         * first stored entry wins and the losing thread returns the winner's entry.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkCache(Object value, LinkageError error) {
            this.value = value; this.error = error; }
        static CallSiteLinkCache keep(int index, Object value, LinkageError error) { CallSiteLinkCache proposed = new CallSiteLinkCache(value, error);
            cells.compareAndSet(index, null, proposed); return (CallSiteLinkCache) cells.get(index); }
        /**
         * A stored error is thrown on each access, making a failed link permanent.
         */
        Object get() { if (error != null) { throw error; }
            return value; }
        /**
         * Calls the bootstrap handle with the given arguments, then requires a CallSite whose
         * target type equals args[2], the requested type; Errors pass through unchanged and
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle handle, Object... args) { try { Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) { throw new java.lang.invoke.WrongMethodTypeException(); } return result; } catch (Error e) {
                throw e; } catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); } }
        static Object constant(java.lang.invoke.MethodHandle handle, Object... args) { try { if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new java.lang.BootstrapMethodError(); }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args)); } catch (Error e) {
                throw e; } catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); } }
        /**
         * Maps a reflective exception to the matching LinkageError subclass with the same message,
         * so NoSuchMethodException becomes NoSuchMethodError; a cause that is already a
         * LinkageError is returned directly.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) { return (LinkageError) exception.getCause(); }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage()); if (exception instanceof java.lang.IllegalAccessException) { result = new java.lang.IllegalAccessError(exception.getMessage()); }
            if (exception instanceof java.lang.NoSuchMethodException) { result = new java.lang.NoSuchMethodError(exception.getMessage()); }
            if (exception instanceof java.lang.NoSuchFieldException) { result = new java.lang.NoSuchFieldError(exception.getMessage()); }
            result.initCause(exception.getCause() == null ? exception : exception.getCause()); return result; }
        /**
         * Same unchecked rethrow trick as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; } }
    private static int decryptSeedA;
    private static int shiftCount;
    private static long keyLongA;
    private static int keyIntA;
    private static long keyLongC;
    private static long keyLongD;
    private static int keyIntB;
    private static long keyLongB;
    private static long keyLongF;
    private static int zeroConst;
    private static long keyLongE;
    private static int maskMin;
    private static int allOnesInt;
    private static long keyLongG;
    private static int cacheSizeFallback;
    private static int tableSize;
    private static int stringTableSize;
    static {
        // Each value comes from rotating or bit-reversing a literal; Java uses only the low five
        // bits of an int shift distance, so 125 acts as 29.
        zeroConst = (0 >>> 125 | 0 << ~125 + 1) & ~0;
        keyLongE = Long.reverse(6019536703108427528L);
        keyLongA = Long.reverse(3746994889972252672L);
        keyIntA = (268435456 >>> 28 | 268435456 << ~28 + 1) & ~0;
        decryptSeedA = -1 >>> 39 | -1 << -39;
        keyLongC = Long.reverse(7460688583866986248L);
        shiftCount = 262144 >>> 113 | 262144 << ~113 + 1;
        keyLongD = Long.reverse(7460688583866986248L);
        keyIntB = (-2147483647 >>> 223 | -2147483647 << ~223 + 1) & ~0;
        keyLongB = Long.reverse(6019536703108427528L);
        keyLongF = Long.reverse(3746994889972252672L);
        maskMin = (-2147483648 >>> 61 | -2147483648 << ~61 + 1) & ~0;
        allOnesInt = Integer.reverse(-1);
        keyLongG = Long.reverse(7460688583866986248L);
        cacheSizeFallback = (640 >>> 71 | 640 << -71) & ~0;
        tableSize = Integer.reverse(-1610612736);
        stringTableSize = (-1610612736 >>> 61 | -1610612736 << -61) & ~0;
        // Both arrays must exist before initStrings runs, since it writes into encryptedStrings;
        // any index a() receives must fit within both arrays.
        decryptedCache = new String[tableSize];
        encryptedStrings = new String[stringTableSize];
        // A failure here leaves rethrow's exception escaping the static initializer, so the JVM
        // marks the class unusable and later uses fail.
        initStrings();
    }
}
