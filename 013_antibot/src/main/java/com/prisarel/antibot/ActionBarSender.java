package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBarSender implements MessageSender {

    public ActionBarSender() throws NoSuchMethodException {
        // throws NoSuchMethodException when the server lacks the action bar methods
        Player.class.getMethod(playerMethodName(methodIndex, nameSeedA), new Class[0]);
        Player.Spigot.class.getMethod(spigotMethodName(selectorIndex & allBitsMask, nameSeedB), ChatMessageType.class, Array.newInstance(BaseComponent.class, 0).getClass());
    }

    @Override
    public void send(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    private static void initStrings() {
        try {
            keySeed = 8776415166659653620L;
            long decryptKey = keySeed ^ 0xbcd363dd487ca2e3L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory decryptFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            decryptCipher.init(Cipher.DECRYPT_MODE, decryptFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stringInitPhases = 1;
            for (int phase = 0; phase < stringInitPhases; ++phase)
                switch (phase) {
                    case 1: {
                        encryptedStrings[0] = CharShifter.decode("", (byte) 86, 70);
                        encryptedStrings[1] = TextUnscrambler.decode("", (byte) 86, 68);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 86, 70);
                        encryptedStrings[1] = StringUnmasker.decode("", (byte) 86, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedText.decode("", (byte) 86, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringMask.decode("", (byte) 86, 68);
                        break;
                    }
                }
        } catch (Throwable abnormalTermination) {
            throw rethrow(abnormalTermination);
        }
    }

    // links the call sites to the string decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ActionBarSender.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 9, 70), ActionBarSender.class.getClassLoader()))
                    .asType(type));
        } catch (Exception cause) {
            throw new RuntimeException(MessageCatalog.decodeText("", (byte) 9, 69) + name + ByteArrayCodec.decode("", (byte) 9, 69) + type.toString(), cause);
        }
    }

    // decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ (long) (1 ^ 108) ^ 0xbcd363dd487ca2e3L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalog.decode("", (byte) 25, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static String playerMethodName(int siteIndex, long key) {
        IndyLinkage cached = IndyLinkage.cells.get(0);
        if (cached == null) try { cached = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { cached = IndyLinkage.keep(0, null, error); }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteIndex, key); } catch (Throwable error) { throw IndyLinkage.pass(error); }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage bootstrapLookup = IndyLinkage.cells.get(1);
        if (bootstrapLookup == null) try { bootstrapLookup = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ActionBarSender.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { bootstrapLookup = IndyLinkage.keep(1, null, IndyLinkage.failure(error)); } catch (LinkageError error) { bootstrapLookup = IndyLinkage.keep(1, null, error); }
        return (MethodHandle) bootstrapLookup.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, argTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] argTypes = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, argTypes);
    }

    private static String spigotMethodName(int siteIndex, long key) {
        IndyLinkage cached = IndyLinkage.cells.get(2);
        if (cached == null) try { cached = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { cached = IndyLinkage.keep(2, null, error); }
        try { return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteIndex, key); } catch (Throwable error) { throw IndyLinkage.pass(error); }
    }

    private static int zeroIndex;
    private static int oneIndex;
    private static int twoLength;
    private static int zeroLength;
    private static int arrayLength;
    private static int cacheSize;
    private static int stringCount;
    private static int methodIndex = 0 >>> 169 | 0 << -169;
    private static int selectorIndex;
    private static int allBitsMask = Integer.reverse(-1);
    private static long keySeed;
    private static long nameSeedA;
    private static long nameSeedB;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    static {
        nameSeedA = Long.reverse(-7352521820313472098L);
        zeroLength = 0 >>> 97 | 0 << -97;
        twoLength = Integer.reverse(1073741824);
        selectorIndex = 268435456 >>> 28 | 268435456 << -28;
        arrayLength = (0 >>> 118 | 0 << -118) & ~0;
        nameSeedB = Long.reverse(-7352521820313472098L);
        cacheSize = Integer.reverse(1073741824);
        oneIndex = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = (0 >>> 238 | 0 << -238) & ~0;
        stringCount = Integer.reverse(1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    private static final class IndyLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<IndyLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value; final LinkageError error;
        IndyLinkage(Object v, LinkageError e) { this.value = v; this.error = e; }
        static IndyLinkage keep(int i, Object v, LinkageError e) { cells.compareAndSet(i, null, new IndyLinkage(v, e)); return cells.get(i); }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... args) {
            try { Object out = bootstrap.invokeWithArguments(args); if (!(out instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) out).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return out; }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError n = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) n = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) n = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) n = new NoSuchFieldError(e.getMessage());
            n.initCause(e.getCause() == null ? e : e.getCause());
            return n;
        }
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T { throw (T) exception; }
    }
}
