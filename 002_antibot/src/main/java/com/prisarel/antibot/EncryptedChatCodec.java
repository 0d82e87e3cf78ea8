/*
 * Turns legacy-formatted chat text into a TextComponent and writes it to a Netty ByteBuf, either
 * as a JSON string or, when the PacketContext is at least NBT_CHAT, as an NBT compound built from
 * the JSON tree. Class initialization first fills encodedStrings, then resolves two
 * ComponentSerializer methods and a fallback Gson field, using names and error texts that the
 * decodeSite methods produce at run time. Each decodeSite method links a MutableCallSite once
 * through bootstrapMethod to the static method a, which DES-decrypts a Base64 entry of
 * encodedStrings and caches the text in decryptedStrings. CallSiteLinkage keeps each linked site,
 * or the LinkageError from linking it, in a shared eight-slot atomic array, so later calls reuse
 * it.
 */
package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Implements PacketWriter with two entry points: write picks JSON or NBT from the context, and
 * writeDirect always writes JSON. Both share toJsonString, so the reflective or Gson fallback
 * chosen at class load applies to both.
 */
public class EncryptedChatCodec implements PacketWriter {

    /**
     * The numeric fields below are assigned only during class initialization; they serve as array
     * sizes, slot indexes and the (index, key) pairs handed to the decodeSite methods.
     */
    private static int argCount;
    private static int keyIndexA;
    private static int maxNameLength;
    private static int emptyArgCount;
    private static long shiftAc;
    private static long maskQ;
    /**
     * Null when ComponentSerializer has no method under the decoded name; toJsonElement then falls
     * back to gson.
     */
    private static final Method toJsonTreeMethod;
    private static int seedS;
    private static int zeroE;
    /**
     * Lazy cache filled by a, one slot per string index; a null slot means that string has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int maskV;
    private static int maskW;
    private static long seedX;
    private static long zeroMask;
    private static int seedG;
    private static long cipherKey;
    private static int shiftP;
    private static int maskY;
    private static long seedD;
    private static int maskF;
    private static int seedO;
    private static int noClassArgCount;
    /**
     * Base64 ciphertexts read by a; initEncryptedStrings must fill them before any decodeSite call
     * runs.
     */
    private static String[] encodedStrings;
    private static int zeroIndex;
    private static int stackFlag;
    private static long seedH;
    private static int sixValue;
    private static int zeroJ;
    /**
     * Set only when at least one of the reflective methods is missing, and left null when both are
     * found, since each conversion method checks its method field before it touches gson.
     */
    private static Gson gson;
    private static long seedM;
    /**
     * Null when no matching method is found, in which case toJsonString uses gson.toJson.
     */
    private static final Method toJsonMethod;
    private static long sizeI;
    private static int maskL;
    private static int shiftK;
    private static long seedR;
    
    static {
        // Each expression x >>> n | x << -n rotates x right by n, with the shift distance taken
        // mod 32 for int and mod 64 for long, so ~n + 1 behaves the same as -n. The & ~0 leaves
        // the value unchanged, and Integer.reverse or Long.reverse mirror the bit order.
        EncryptedChatCodec.argCount = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
        EncryptedChatCodec.zeroIndex = (0 >>> 1 | 0 << -1) & ~0;
        EncryptedChatCodec.stackFlag = Integer.reverse(0);
        EncryptedChatCodec.seedD = Long.reverse(-4501982328401578052L);
        EncryptedChatCodec.zeroE = 268435456 >>> 28 | 268435456 << -28;
        EncryptedChatCodec.maskF = Integer.reverse(0);
        EncryptedChatCodec.seedG = (8 >>> 67 | 8 << -67) & ~0;
        EncryptedChatCodec.seedH = Long.reverse(-2052024131112028228L);
        EncryptedChatCodec.sizeI = Long.reverse(2449958197289549824L);
        EncryptedChatCodec.zeroJ = Integer.reverse(-536870912);
        EncryptedChatCodec.shiftK = Integer.reverse(-536870912);
        EncryptedChatCodec.maskL = 8 >>> 130 | 8 << -130;
        EncryptedChatCodec.seedM = Long.reverse(-4501982328401578052L);
        EncryptedChatCodec.sixValue = Integer.reverse(Integer.MIN_VALUE);
        EncryptedChatCodec.seedO = (0 >>> 102 | 0 << -102) & ~0;
        EncryptedChatCodec.shiftP = Integer.reverse(-1073741824);
        EncryptedChatCodec.maskQ = Long.reverse(-2052024131112028228L);
        EncryptedChatCodec.seedR = Long.reverse(2449958197289549824L);
        EncryptedChatCodec.seedS = (32 >>> 133 | 32 << ~133 + 1) & ~0;
        EncryptedChatCodec.maxNameLength = 0 >>> 192 | 0 << -192;
        EncryptedChatCodec.noClassArgCount = 0 >>> 12 | 0 << ~12 + 1;
        EncryptedChatCodec.maskV = 134217728 >>> 57 | 134217728 << -57;
        EncryptedChatCodec.maskW = Integer.reverse(-1);
        EncryptedChatCodec.seedX = Long.reverse(-4501982328401578052L);
        EncryptedChatCodec.maskY = (1073741825 >>> 30 | 1073741825 << -30) & ~0;
        EncryptedChatCodec.zeroMask = Long.reverse(-4501982328401578052L);
        EncryptedChatCodec.keyIndexA = Integer.reverse(1610612736);
        EncryptedChatCodec.emptyArgCount = Integer.reverse(-1);
        EncryptedChatCodec.shiftAc = Long.reverse(-4501982328401578052L);
        // Both arrays take their lengths from fields assigned above, so those assignments must
        // come first; every index later passed to a must stay below these lengths.
        EncryptedChatCodec.decryptedStrings = new String[EncryptedChatCodec.zeroJ];
        EncryptedChatCodec.encodedStrings = new String[EncryptedChatCodec.shiftK];
        // Must run before the first decodeSite call at the next lookup, because a reads
        // encodedStrings.
        initEncryptedStrings();
        final Class<?> obfuscatedClass = ComponentSerializer.class;
        final String methodName = decodeSite0(EncryptedChatCodec.maskL, EncryptedChatCodec.seedM);
        final Class<?>[] classes = new Class[EncryptedChatCodec.sixValue];
        classes[EncryptedChatCodec.seedO] = BaseComponent.class;
        // Takes the method name from the decoded string and a one-element parameter array holding
        // BaseComponent; the null check below shows a failed lookup yields null.
        toJsonTreeMethod = ReflectionUtil2.findMethodNamed(obfuscatedClass, methodName, classes);
        final Class<?> obfuscatedClass2 = ComponentSerializer.class;
        final String methodName2 = decodeSite1(EncryptedChatCodec.shiftP, EncryptedChatCodec.maskQ ^ EncryptedChatCodec.seedR);
        final Class<?>[] classes2 = new Class[EncryptedChatCodec.seedS];
        classes2[EncryptedChatCodec.maxNameLength] = BaseComponent.class;
        toJsonMethod = ReflectionUtil2.findMethodNamed(obfuscatedClass2, methodName2, classes2);
        // Looks for a static field of type Gson on ComponentSerializer, with noClassArgCount as
        // the extra argument; the result is used only if a method lookup failed.
        final Field gsonField = ReflectionUtil2.findFieldByType(ComponentSerializer.class, Gson.class, EncryptedChatCodec.noClassArgCount);
        // The fallback is needed when either method is missing, because each conversion path uses
        // gson when its own method is null.
        if (EncryptedChatCodec.toJsonTreeMethod == null || EncryptedChatCodec.toJsonMethod == null) {
            if (gsonField == null) {
                // Fails class initialization outright when neither the method nor a Gson field is
                // available, since no conversion path would remain.
                throw new RuntimeException(decodeSite2(EncryptedChatCodec.keyIndexA & EncryptedChatCodec.emptyArgCount, EncryptedChatCodec.shiftAc));
            }
            try {
                // get(null) reads the field as static; an instance field would not work here.
                EncryptedChatCodec.gson = (Gson)gsonField.get(null);
            }
            catch (IllegalAccessException e2) {
                // The message names ComponentSerializer's canonical class, between two decoded
                // text pieces, and keeps the IllegalAccessException as its cause.
                throw new RuntimeException(decodeSite3(EncryptedChatCodec.maskV & EncryptedChatCodec.maskW, EncryptedChatCodec.seedX) + ComponentSerializer.class.getCanonicalName() + decodeSite4(EncryptedChatCodec.maskY, EncryptedChatCodec.zeroMask), e2);
            }
        }
        else {
            EncryptedChatCodec.gson = null;
        }
    }
    
    /**
     * Builds a DES cipher in decrypt mode and then fills encodedStrings from helper decoders. Any
     * failure, checked exceptions included, escapes unchanged through rethrow.
     */
    private static void initEncryptedStrings() {
        try {
            EncryptedChatCodec.cipherKey = 4462382523673846215L;
            // The effective key is cipherKey XOR a fixed mask; a applies the same mask, plus 0x44,
            // to its own key argument.
            final long key = EncryptedChatCodec.cipherKey ^ 0x99cb9617b39874acL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Expands the 64-bit key into eight bytes, most significant first: for the key
            // 0x0102030405060708L, keyBytes becomes 01 02 03 04 05 06 07 08. Shifting left by i*8
            // and then unsigned right by 56 isolates byte i.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Because case2 is 1, the loop runs once with state 0, so only the state 0 branch
            // assigns slots 0 to 6 here.
            for (int case2 = 1, state = 0; state < case2; ++state) {    
                switch (state) {
                    case 4: {
                        EncryptedChatCodec.encodedStrings[0] = StringDecoderC.decode("", (byte) 42, 65);
                        break;
                    }
                    case 2: {
                        EncryptedChatCodec.encodedStrings[0] = StringDecoderK.decode("", (byte) 42, 65);
                        break;
                    }
                    case 1: {
                        EncryptedChatCodec.encodedStrings[0] = StringDecoderA.unmask("", (byte) 42, 68);
                        EncryptedChatCodec.encodedStrings[1] = StringDecoder1.decrypt("", (byte) 42, 66);
                        EncryptedChatCodec.encodedStrings[2] = MessageDecoder.deobfuscate("", (byte) 42, 67);
                        EncryptedChatCodec.encodedStrings[3] = AlgorithmStrings.decrypt("", (byte) 42, 66);
                        EncryptedChatCodec.encodedStrings[4] = StringDecoderA.unscramble("", (byte) 42, 69);
                        EncryptedChatCodec.encodedStrings[5] = ConfigStrings.reveal("", (byte) 42, 70);
                        EncryptedChatCodec.encodedStrings[6] = AlgorithmStrings.deobfuscate("", (byte) 42, 67);
                        break;
                    }
                    case 0: {
                        EncryptedChatCodec.encodedStrings[0] = StringDecoderF2.decode("", (byte) 42, 65);
                        EncryptedChatCodec.encodedStrings[1] = BlockDecoder.unmask("", (byte) 42, 68);
                        EncryptedChatCodec.encodedStrings[2] = StringDecoderD2.decode("", (byte) 42, 65);
                        EncryptedChatCodec.encodedStrings[3] = StringDecoderE2.reveal("", (byte) 42, 70);
                        EncryptedChatCodec.encodedStrings[4] = StringDecoderA2.decrypt("", (byte) 42, 66);
                        EncryptedChatCodec.encodedStrings[5] = BlockDecryptor.decode("", (byte) 42, 65);
                        EncryptedChatCodec.encodedStrings[6] = StringDecoderH2.decrypt("", (byte) 42, 66);
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the cipher setup leave a method that declares
            // none, without wrapping them.
            throw rethrow(thrown);
        }
    }
    
    @Override
    public void writeDirect(final ByteBuf buf, final PacketContext options, final String message) {
        // fromLegacyText splits the legacy-coded string into component parts, and the outer
        // TextComponent holds them as children.
        final TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        // Writes the JSON string form whatever the protocol context, unlike write.
        BufferCodec.writeString(buf, toJsonString(component));
    }
    
    private static JsonElement toJsonElement(final TextComponent component) {
        try {
            // Prefers the reflective ComponentSerializer method and falls back to gson.toJsonTree
            // only when that method was not found.
            return (EncryptedChatCodec.toJsonTreeMethod != null) ? ((JsonElement)ReflectionUtil2.invokeUnchecked(EncryptedChatCodec.toJsonTreeMethod, new Object[] { component })) : EncryptedChatCodec.gson.toJsonTree((Object)component);
        }
        catch (InvocationTargetException | IllegalAccessException e) {
            // Reflection failures become unchecked, keep the original as cause and use a decoded
            // message.
            throw new RuntimeException(decodeSite5(EncryptedChatCodec.stackFlag, EncryptedChatCodec.seedD), e);
        }
    }
    
    // Looked up by the name "a" from bootstrapMethod, so the name must stay.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key by XOR with 0x44 and the same mask used in
        // initEncryptedStrings, so each decodeSite caller passes a key already matched to its
        // string index.
        final long decryptKey = key ^ 0x44L ^ 0x99cb9617b39874acL;
        // Decrypts only on the first request for an index; later calls return the cached string.
        if (EncryptedChatCodec.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecoderA.deobfuscate("", (byte) 90, 67));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decryptKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(decryptKey << i * 8 >>> 56);
            }
            // Same setup as initEncryptedStrings: decrypt mode, key from the eight big-endian key
            // bytes, and a zero IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8 before
            // caching it.
            EncryptedChatCodec.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(EncryptedChatCodec.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return EncryptedChatCodec.decryptedStrings[index];
    }
    
    @Override
    public void write(final ByteBuf buf, final PacketContext options, final String message) {
        final TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        // Contexts at NBT_CHAT or later get the JSON tree converted to an NBT compound, and
        // earlier contexts get the JSON string.
        if (options.isAtLeast(PacketContext.NBT_CHAT)) {
            // Passes null as the third argument of writeNbtCompound.
            BufferCodec.writeNbtCompound(buf, NbtJsonConverter.fromJson(toJsonElement(component)), null);
        }
        else {
            BufferCodec.writeString(buf, toJsonString(component));
        }
    }
    
    private static String toJsonString(final TextComponent component) {
        try {
            // Mirrors toJsonElement, but produces a string through the reflective toJson method or
            // gson.toJson.
            return (EncryptedChatCodec.toJsonMethod != null) ? ((String)ReflectionUtil2.invokeUnchecked(EncryptedChatCodec.toJsonMethod, new Object[] { component })) : EncryptedChatCodec.gson.toJson((Object)component);
        }
        catch (InvocationTargetException | IllegalAccessException e) {
            // Wraps reflection failures with a decoded message whose key is seedH XOR sizeI.
            throw new RuntimeException(decodeSite6(EncryptedChatCodec.seedG, EncryptedChatCodec.seedH ^ EncryptedChatCodec.sizeI), e);
        }
    }
    
    /**
     * Has the (Lookup, String, MethodType) to Object shape given by bootstrapType, which lets
     * bootstrapHandle find it and CallSiteLinkage.site invoke it.
     */
    private static Object bootstrapMethod(final MethodHandles.Lookup caller, final String invokedName, final MethodType invokedType) {
        try {
            // Resolves the static decrypt method through the caller's lookup, using a descriptor
            // string decoded at run time, and adapts it with asType to the requested call-site
            // type. The invokedName argument does not choose the target.
            return new MutableCallSite(caller.findStatic(EncryptedChatCodec.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChatStrings.reveal("", (byte) 10, 70), EncryptedChatCodec.class.getClassLoader())).asType(invokedType));
        }
        catch (Exception e) {
            // The error message carries the requested name and type, so a failed link shows which
            // site failed.
            throw new RuntimeException(CipherStrings.deobfuscate("", (byte) 10, 67) + invokedName + StringDecoderF2.deobfuscate("", (byte) 10, 67) + invokedType.toString(), e);
        }
    }
    
    /**
     * Erasure makes the cast to T unchecked, and T is inferred as an unchecked type at the call
     * site, so any Throwable leaves unwrapped. The RuntimeException return type lets callers write
     * throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
        throw (T)e;
    }
    
    /**
     * Cell 0 caches this site's link outcome; the first call links it and every later call reuses
     * the stored site or rethrows the stored error.
     */
    private static String decodeSite0(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, an empty name and the (int, long) to String type as bootstrap
                // arguments; site checks that the linked target has exactly that type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                // Storing the LinkageError means later calls fail the same way through get,
                // without relinking.
                linked = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call shape to match the target exactly: int and long in,
            // String out. The cast to String and the primitive parameters supply that shape.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            // Whatever the target throws, the decrypt method's checked crypto exceptions included,
            // is rethrown unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Cell 1 holds the bootstrap MethodHandle shared by all decodeSite methods, so it is looked up
     * once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds the static method by an empty name with the bootstrap signature, through
                // this class's own lookup.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedChatCodec.class, "", EncryptedChatCodec.bootstrapType()), null);
            }
            catch (final ReflectiveOperationException err) {
                // Reflective failures are mapped to the matching LinkageError, so later calls
                // through get throw an Error, as unlinked call sites do.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            }
            catch (final LinkageError err2) {
                linked = CallSiteLinkage.keep(1, null, err2);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        // Must match bootstrapMethod's parameter list and Object return type, or findStatic fails.
        final Class<?>[] parameterClasses = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterClasses);
    }
    
    private static MethodType stringSiteType() {
        // Must match the (int, long) to String shape of a and of the invokeExact calls in every
        // decodeSite method.
        final Class<?>[] parameterClasses = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameterClasses);
    }
    
    /**
     * Cells are assigned one per site (0 and 2 to 7 for sites, 1 for the bootstrap handle); since
     * keep keeps the first stored value, two sites sharing a cell would receive each other's
     * links.
     */
    private static String decodeSite1(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                linked = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Supplies the message thrown when neither method lookup nor the Gson field succeeds; it uses
     * cell 3.
     */
    private static String decodeSite2(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                linked = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Supplies the text before the class name in the Gson field access error, using cell 4.
     */
    private static String decodeSite3(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                linked = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Supplies the text after the class name in that same error, using cell 5.
     */
    private static String decodeSite4(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                linked = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Supplies toJsonElement's failure message through cell 6.
     */
    private static String decodeSite5(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                linked = CallSiteLinkage.keep(6, null, err);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Supplies toJsonString's failure message through cell 7, the last slot of the eight-slot
     * array.
     */
    private static String decodeSite6(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(EncryptedChatCodec.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedChatCodec.stringSiteType()), null);
            }
            catch (final LinkageError err) {
                linked = CallSiteLinkage.keep(7, null, err);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
    
    /**
     * Holds either a linked value or the LinkageError from linking it, never used as both. The
     * static helpers perform the linking and rethrowing for the decodeSite methods.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Sized 8 to cover indexes 0 to 7; an index outside that range throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(8);
        }
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet stores only into an empty slot, and re-reading the slot returns the
            // winner, so threads that link at once all continue with the same first stored
            // outcome.
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }
        
        /**
         * A stored error is rethrown on every call, so a failed link keeps failing rather than
         * retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args are the lookup, the name and the expected MethodType, in that order; the bootstrap
         * result must be a CallSite whose target type equals args[2].
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then casts
         * its result through an identity handle for the class in args[2], which fails if the value
         * does not fit that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Reuses a LinkageError cause as-is; otherwise the checks below narrow the default
         * IncompatibleClassChangeError by exception type. For a NoSuchMethodException with no
         * cause, the result is a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }
        
        /**
         * Same unchecked-throw pattern as rethrow, so invokeExact failures leave the decodeSite
         * methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
