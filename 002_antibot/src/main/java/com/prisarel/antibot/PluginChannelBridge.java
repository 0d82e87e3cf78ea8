/*
 * Registers and unregisters plugin-message channels on a Velocity proxy, taking each channel
 * either as a ChannelIdentifier or as a String that is turned into a modern or legacy identifier.
 * The text these methods need, a separator and error messages, is held as Base64 ciphertext that
 * initStrings loads when the class initializes. Each linkedStringN method lazily links its own
 * MutableCallSite, through a handle of bootstrap's type, to method a, which decrypts one table
 * entry and caches it. CallSiteLinkage keeps one linked result or linkage failure per slot in an
 * atomic array, so each site links at most once.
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
 * Implements the open, receive and close hooks over a VelocityBootstrap target by registering or
 * unregistering one ChannelIdentifier with the target's ChannelRegistrar, and optionally attaching
 * a listener when registering.
 */
public class PluginChannelBridge extends AbstractValidator<VelocityBootstrap> {
    private static long stringKeyA;
    private static int stringMaskD;
    private static long stringKeyH;
    private static int channelNameIndex;
    private static int registerArraySize;
    /**
     * Set to Integer.reverse(-536870912), which is 7, in the static block; it sizes
     * encryptedStrings, one slot for each ciphertext that case 0 of initStrings stores.
     */
    private static int encryptedCount;
    private static int unregisterMask;
    private static int stringMaskC = Integer.reverse(0);
    private static int channelPartCount;
    private static long desKeySeed;
    /**
     * Also 7, so decryptedStrings[i] is the cached plaintext of encryptedStrings[i].
     */
    private static int decryptedCount;
    private static int classMaskAi;
    private static long maskV;
    private static long seedAa;
    private static long emptyArgCount;
    private static long stringKeyJ;
    private static long seedAh;
    private static int noClassArgCount;
    private static int registerIndex;
    private static int nameRegisterMaskR;
    private static int seedAe;
    private static int zeroMask;
    private static int seedAd;
    private static int nameIndexP;
    private static int unregisterArraySize;
    private static int sizeI;
    /**
     * A null entry means not yet decrypted; a fills each slot on first use and returns the cached
     * text afterwards.
     */
    private static String[] decryptedStrings;
    private static int unregisterMaskAg;
    private static int shiftAc;
    private static String[] encryptedStrings;
    /**
     * Evaluates to 0 at run time, so receive passes an empty Sink array to registerListener.
     */
    private static int registerHandlerIndex;
    private static int maxNameLength;
    private static long seedS;
    private static int maskAl;

    // Links each call site to the string decryptor "a"
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        // Resolves the static method whose name is the one-byte text built here, with a descriptor
        // from SignatureTextDecoder, then asType adapts it to the requested call-site type so that
        // invokeExact on the MutableCallSite's target matches; the name argument appears only in
        // the error text.
        try {
            return new MutableCallSite(lookup.findStatic(PluginChannelBridge.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureTextDecoder.lookup("", (byte) 16, 66),
                            PluginChannelBridge.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure, such as a missing method or a type asType cannot
            // convert, is rethrown unchecked with the requested name and type appended to decoded
            // text, and the original is kept as the cause.
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 16, 69) + name
                    + CommandTextDecoder.resolve("", (byte) 16, 67) + type.toString(), e);
        }
    }

    /**
     * Owns slot 0 of CallSiteLinkage: the first call links the site by invoking the handle from
     * linkedHandle with a lookup, an empty name and the (int, long) to String type, and later
     * calls reuse the stored site.
     */
    private static String linkedString0(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                // A LinkageError is stored as well, so every later call rethrows that same error
                // instead of retrying; only the first keep for a slot wins, so if another thread
                // stored a site first, this error is dropped.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to be exactly (int, long) returning
            // String; the cast and the parameter types give that shape, and site has already
            // checked that the target type equals stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            // pass rethrows any Throwable unchecked, so checked exceptions from decryption surface
            // unchanged instead of wrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Shared by all seven linkedString methods: looks up once a static method of this class with
     * an empty name and the bootstrap type, and caches the handle or the failure in slot 1.
     */
    private static MethodHandle linkedHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PluginChannelBridge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a matching LinkageError, so slots
                // only ever store errors, which get can throw unchecked.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get throws the stored error when the lookup failed, so a failed slot never hands back a
        // null handle.
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) to Object, the shape of bootstrap and of the three
        // arguments that site passes on.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType stringSiteType() {
        // (int, long) to String, the index and key that a receives; site compares the linked
        // target against exactly this type.
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    /**
     * Same lazy linking as linkedString0, kept in slot 2; each linkedStringN owns a separate slot,
     * so each site links and fails independently.
     */
    private static String linkedString1(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, kept in slot 3.
     */
    private static String linkedString2(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, kept in slot 4.
     */
    private static String linkedString3(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, kept in slot 5.
     */
    private static String linkedString4(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, kept in slot 6.
     */
    private static String linkedString5(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, kept in slot 7.
     */
    private static String linkedString6(final int linkedX, final long linkedY) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(linkedX, linkedY);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    static {
        // Integer.reverse mirrors the bit order, so a single set bit moves to the opposite end:
        // Integer.reverse(1073741824), which is 2 to the 30th, gives 2, and
        // Integer.reverse(Integer.MIN_VALUE) gives 1.
        stringMaskD = Integer.reverse(-1);
        stringKeyH = Long.reverse(-4439195771317686920L);
        sizeI = Integer.reverse(Integer.MIN_VALUE);
        stringKeyJ = Long.reverse(-4439195771317686920L);
        channelPartCount = Integer.reverse(1073741824);
        nameIndexP = Integer.reverse(0);
        // The form x >>> n | x << -n rotates x right by n mod 32: 8192 is 2 to the 13th, 45 mod 32
        // is 13, so the result is 1.
        channelNameIndex = 8192 >>> 45 | 8192 << ~45 + 1;
        nameRegisterMaskR = Integer.reverse(1073741824);
        seedS = Long.reverse(-4439195771317686920L);
        maxNameLength = Integer.reverse(-1073741824);
        noClassArgCount = -1 >>> 54 | -1 << ~54 + 1;
        maskV = Long.reverse(-4439195771317686920L);
        registerArraySize = Integer.reverse(Integer.MIN_VALUE);
        registerIndex = Integer.reverse(0);
        registerHandlerIndex = Integer.reverse(0);
        zeroMask = Integer.reverse(536870912);
        seedAa = Long.reverse(-1412776821724713608L);
        emptyArgCount = Long.reverse(3314649325744685056L);
        // 1048576, 2 to the 20th, rotated right by 19 gives 2, the part count onClose compares
        // against.
        shiftAc = (1048576 >>> 19 | 1048576 << -19) & ~0;
        seedAd = Integer.reverse(0);
        seedAe = (524288 >>> 147 | 524288 << -147) & ~0;
        unregisterMask = Integer.reverse(-1610612736);
        unregisterMaskAg = Integer.reverse(-1);
        seedAh = Long.reverse(-4439195771317686920L);
        classMaskAi = (805306368 >>> 27 | 805306368 << -27) & ~0;
        stringKeyA = Long.reverse(-4439195771317686920L);
        unregisterArraySize = 2097152 >>> 181 | 2097152 << ~181 + 1;
        maskAl = 0 >>> 96 | 0 << -96;
        decryptedCount = Integer.reverse(-536870912);
        encryptedCount = Integer.reverse(-536870912);
        // Both tables are allocated before initStrings runs, because initStrings writes into
        // encryptedStrings.
        PluginChannelBridge.decryptedStrings = new String[decryptedCount];
        PluginChannelBridge.encryptedStrings = new String[encryptedCount];
        initStrings();
    }
    
    /**
     * Hands the bootstrap to AbstractValidator; the hooks below reach it as this.target.
     */
    public PluginChannelBridge(final VelocityBootstrap target) {
        super(target);
    }
    
    /**
     * Unregisters the channel: a String is split around decrypted text from index 4, which split
     * treats as a regular expression, and a ChannelIdentifier is used as it is.
     */
    @Override
    public void onClose(final Object channel) {
        ChannelIdentifier identifier;
        if (channel instanceof String) {
            final String str = (String) channel;
            final String[] parts = str.split(linkedString0(PluginChannelBridge.zeroMask, PluginChannelBridge.seedAa ^ PluginChannelBridge.emptyArgCount));
            // shiftAc is 2, so exactly two parts give create(parts[0], parts[1]), with seedAd 0
            // and seedAe 1; any other part count, such as a string without the separator, falls
            // back to a LegacyChannelIdentifier of the whole string.
            if (parts.length == PluginChannelBridge.shiftAc) {
                identifier = MinecraftChannelIdentifier.create(parts[PluginChannelBridge.seedAd], parts[PluginChannelBridge.seedAe]);
            }
            else {
                identifier = new LegacyChannelIdentifier(str);
            }
        }
        else {
            // A null channel also reaches this branch, and building the message then calls
            // channel.getClass(), which throws NullPointerException rather than
            // IllegalArgumentException.
            if (!(channel instanceof ChannelIdentifier)) {
                // The masks evaluate to 5 & -1, which is 5, and classMaskAi 6, so the message uses
                // decrypted texts 5 and 6 around the value and its class name.
                throw new IllegalArgumentException(linkedString1(PluginChannelBridge.unregisterMask & PluginChannelBridge.unregisterMaskAg, PluginChannelBridge.seedAh) + channel + linkedString2(PluginChannelBridge.classMaskAi, PluginChannelBridge.stringKeyA) + channel.getClass().getCanonicalName());
            }
            identifier = (ChannelIdentifier) channel;
        }
        // The registrar is read from the target's settings on each call, not cached.
        final ChannelRegistrar channelRegistrar = this.target.getSettings().getChannelRegistrar();
        // unregister takes varargs; the one-element array removes only this identifier.
        channelRegistrar.unregister(new ChannelIdentifier[] { identifier });
    }
    
    /**
     * Registers the channel and, when func is given, adds it as a listener on the target; func is
     * checked first, so a wrong type throws before anything is registered.
     */
    @Override
    public void receive(final Object channel, final Object func) {
        if (func != null && !(func instanceof VelocityListenerHook)) {
            // stringMaskC & stringMaskD is 0 & -1, so the message prefix is decrypted text 0.
            throw new IllegalArgumentException(linkedString3(PluginChannelBridge.stringMaskC & PluginChannelBridge.stringMaskD, PluginChannelBridge.stringKeyH) + func.getClass().getCanonicalName());
        }
        ChannelIdentifier identifier;
        if (channel instanceof String) {
            final String str = (String) channel;
            // Same conversion as onClose but the separator comes from index 1 (sizeI is 1);
            // channelPartCount 2, nameIndexP 0 and channelNameIndex 1 select the two parts.
            final String[] parts = str.split(linkedString4(PluginChannelBridge.sizeI, PluginChannelBridge.stringKeyJ));
            if (parts.length == PluginChannelBridge.channelPartCount) {
                identifier = MinecraftChannelIdentifier.create(parts[PluginChannelBridge.nameIndexP], parts[PluginChannelBridge.channelNameIndex]);
            }
            else {
                identifier = new LegacyChannelIdentifier(str);
            }
        }
        else {
            if (!(channel instanceof ChannelIdentifier)) {
                // The indices are 2 and 3 & -1, which is 3; as in onClose, a null channel ends in
                // NullPointerException from getClass.
                throw new IllegalArgumentException(linkedString5(PluginChannelBridge.nameRegisterMaskR, PluginChannelBridge.seedS) + channel + linkedString6(PluginChannelBridge.maxNameLength & PluginChannelBridge.noClassArgCount, PluginChannelBridge.maskV) + channel.getClass().getCanonicalName());
            }
            identifier = (ChannelIdentifier) channel;
        }
        final ChannelRegistrar channelRegistrar = this.target.getSettings().getChannelRegistrar();
        // The channel is registered before the listener, so if registerListener throws, the
        // channel stays registered.
        channelRegistrar.register(new ChannelIdentifier[] { identifier });
        if (func != null) {
            // The cast to Sink happens only after the VelocityListenerHook check above has passed.
            this.target.registerListener((Sink) func, new Sink[PluginChannelBridge.registerHandlerIndex]);
        }
    }
    
    /**
     * Registers the channel without a listener; passing null skips both the func type check and
     * registerListener.
     */
    @Override
    public void onOpen(final Object obj) {
        this.receive(obj, null);
    }
    
    /**
     * Erasure makes the cast to T unchecked, so any Throwable, checked or not, escapes without
     * being declared; the RuntimeException return type lets callers write throw rethrow(x) to end
     * the flow.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
    
    /**
     * Loads the Base64 ciphertexts that a decrypts later; any failure is rethrown through rethrow
     * and so fails class initialization.
     */
    private static void initStrings() {
        try {
            PluginChannelBridge.desKeySeed = 2213110486012208695L;
            final long mixedKey = PluginChannelBridge.desKeySeed ^ 0x39B64A6288584599L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // Splits the mixed 64-bit key big-endian: byte 0 takes the top eight bits, and for i =
            // 1 shifting left by 8 then unsigned right by 56 keeps the second-highest byte, down
            // to byte 7 holding the lowest.
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // length is 1, so the body runs only for j = 0 and case 0 stores seven ciphertexts at
            // indices 0 to 6, matching encryptedCount.
            for (int length = 1, j = 0; j < length; ++j) {
                switch (j) {
                    case 0: {
                        PluginChannelBridge.encryptedStrings[0] = StringDecoderA2.fetch("", (byte) 85, 65);
                        PluginChannelBridge.encryptedStrings[1] = MessageDecoder.decode("", (byte) 85, 69);
                        PluginChannelBridge.encryptedStrings[2] = StringDecoderG.read("", (byte) 85, 70);
                        PluginChannelBridge.encryptedStrings[3] = Base64TextDecoder.resolve("", (byte) 85, 67);
                        PluginChannelBridge.encryptedStrings[4] = ArrayStringDecoder.read("", (byte) 85, 70);
                        PluginChannelBridge.encryptedStrings[5] = MessageDecoder.fetch("", (byte) 85, 65);
                        PluginChannelBridge.encryptedStrings[6] = Base64StringDecoder.fetch("", (byte) 85, 65);
                        break;
                    }
                    case 1: {
                        PluginChannelBridge.encryptedStrings[0] = CommandTextDecoder.fetch("", (byte) 85, 65);
                        PluginChannelBridge.encryptedStrings[1] = StringDecoderK.resolve("", (byte) 85, 67);
                        PluginChannelBridge.encryptedStrings[2] = ConfigTextDecoder.resolve("", (byte) 85, 67);
                        PluginChannelBridge.encryptedStrings[3] = StringDecoderN.read("", (byte) 85, 70);
                        PluginChannelBridge.encryptedStrings[4] = ListTextDecoder.fetch("", (byte) 85, 65);
                        PluginChannelBridge.encryptedStrings[5] = MessageTextDecoder.decode("", (byte) 85, 69);
                        PluginChannelBridge.encryptedStrings[6] = ErrorTextDecoder.fetch("", (byte) 85, 65);
                        break;
                    }
                    case 2: {
                        PluginChannelBridge.encryptedStrings[0] = ErrorStringDecoder.lookup("", (byte) 85, 66);
                        break;
                    }
                    case 4: {
                        PluginChannelBridge.encryptedStrings[0] = LogTextDecoder.decode("", (byte) 85, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // Decrypts the string at the given index once and caches it; linked by name from bootstrap
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The caller's long is mixed with 0x74 and the same constant initStrings uses, so each
        // call site's key argument alone determines the key bytes built below.
        final long mixedKey = key ^ 0x74L ^ 0x39B64A6288584599L;
        // Decryption runs only while the slot is null; there is no lock, so concurrent first calls
        // may each decrypt, and each stores the same text because the inputs are the same.
        if (PluginChannelBridge.decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported unchecked, without the
                // original exception as cause.
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 79, 69));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table holds Base64 text, so it is decoded to bytes before doFinal, and the
            // plaintext bytes are read as UTF-8.
            PluginChannelBridge.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PluginChannelBridge.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return PluginChannelBridge.decryptedStrings[index];
    }

    // Caches each linked call site, or the linkage failure, per slot
    private static final class CallSiteLinkage {
        /**
         * Eight slots: 0 and 2 to 7 for the linkedString call sites and 1 for the shared handle; a
         * slot goes from null to one stored result and is not replaced after that.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only while the slot is still null, so the first result wins;
         * returning the slot's current content makes racing callers all use that one result.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every call, so a slot that failed to link never
         * retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the handle with (lookup, name, type), so arguments[2] is the expected type; a
         * result that is not a CallSite, or whose target type differs, raises ClassCastException
         * or WrongMethodTypeException, which the catch below wraps in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors, including LinkageErrors from the handle, pass through unwrapped so
                // callers can store them as they are.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first of type Lookup, invokes it,
         * and passes the result through an identity handle of the class in arguments[2], so a
         * value of another type fails the conversion and ends up wrapped in BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and any other reflective exception becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's cause when there is one, otherwise the
            // exception itself, so the trace still leads back to the reflective failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked throw as rethrow, used by the linkedString methods so that failures
         * from the linked target escape unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
