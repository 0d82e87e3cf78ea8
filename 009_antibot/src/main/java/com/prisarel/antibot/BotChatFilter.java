package com.prisarel.antibot;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class BotChatFilter implements PluginListener {

    private static int prefixChar = Integer.reverse(-973078528);
    private static int chatSuffixChar;
    private static int splitCharB;
    private static int splitCharSuffix;
    private static int splitCharC;
    private static int suffixChar;
    private static int suffixArraySize;
    private static int ssIndex0;
    private static int ssIndex1;
    private static int ssIndex2;
    private static int ssIndex3;
    private static int ss1Size;
    private static int ss1Index0;
    private static int ss1Char0;
    private static int ss1Index1;
    private static int ss1Char1;
    private static int ss1Index2;
    private static int ss1Char2;
    private static int ss1Index3;
    private static int ss1Char3;
    private static int siteSeedInt;
    private static long longKeyXorA;
    private static long longKeyXorB;
    private static int argCount;
    private static int handlerCount;
    private static int cancelFlag;
    private static int charIndex;
    private static int charValue;
    private static int splitIntA;
    private static int splitMask;
    private static long splitPatternLong;
    private static int chatTokenIndex;
    private static int emptyCancelFlag;
    private static int tabSplitInt;
    private static long tabSplitLong;
    private static int nameTokenIndex;
    private static int allowEmptyFlag;
    private static int cacheSize;
    private static int encryptedCount;
    private static long keySeed;

    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    // Constants are stored in scrambled form and unpacked when the class loads.
    static {
        chatSuffixChar = (25952256 >>> 82 | 25952256 << ~82 + 1) & ~0;
        splitCharB = Integer.reverse(1543503872);
        splitCharSuffix = 792 >>> 35 | 792 << ~35 + 1;
        splitCharC = Integer.reverse(1543503872);
        suffixChar = (25344 >>> 168 | 25344 << ~168 + 1) & ~0;
        suffixArraySize = Integer.reverse(536870912);
        ssIndex0 = Integer.reverse(0);
        ssIndex1 = Integer.reverse(Integer.MIN_VALUE);
        ssIndex2 = (1048576 >>> 83 | 1048576 << ~83 + 1) & ~0;
        ssIndex3 = (98304 >>> 79 | 98304 << -79) & ~0;
        ss1Size = (4 >>> 32 | 4 << ~32 + 1) & ~0;
        ss1Index0 = Integer.reverse(0);
        ss1Char0 = Integer.reverse(-201326592);
        ss1Index1 = (2048 >>> 203 | 2048 << ~203 + 1) & ~0;
        ss1Char1 = (-268435454 >>> 252 | -268435454 << ~252 + 1) & ~0;
        ss1Index2 = Integer.reverse(1073741824);
        ss1Char2 = Integer.reverse(-201326592);
        ss1Index3 = Integer.reverse(-1073741824);
        ss1Char3 = 2013265921 >>> 27 | 2013265921 << -27;
        siteSeedInt = 0 >>> 196 | 0 << ~196 + 1;
        longKeyXorA = Long.reverse(2542170494688560503L);
        longKeyXorB = Long.reverse(-3891110078048108544L);
        argCount = Integer.reverse(0);
        handlerCount = 0 >>> 111 | 0 << ~111 + 1;
        cancelFlag = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        charIndex = Integer.reverse(0);
        charValue = 376 >>> 3 | 376 << -3;
        splitIntA = Integer.reverse(Integer.MIN_VALUE);
        splitMask = -1 >>> 103 | -1 << -103;
        splitPatternLong = Long.reverse(-1637169959511259785L);
        chatTokenIndex = Integer.reverse(0);
        emptyCancelFlag = Integer.reverse(0);
        tabSplitInt = Integer.reverse(1073741824);
        tabSplitLong = Long.reverse(-1637169959511259785L);
        nameTokenIndex = Integer.reverse(0);
        allowEmptyFlag = Integer.reverse(0);
        cacheSize = 12582912 >>> 54 | 12582912 << ~54 + 1;
        encryptedCount = Integer.reverse(-1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    private final Set<String> blockedNames;
    private final Set<String> suffixedNames;

    public BotChatFilter(AbstractBootstrap plugin) {
        String name = plugin.getName().toLowerCase(Locale.ENGLISH);
        String version = plugin.getServerInfo().getSettings().getVersion().toLowerCase(Locale.ENGLISH);

        String A = name + (char)prefixChar;
        String B = name + version + (char)chatSuffixChar;
        String C = name + (char)splitCharB + name + (char)splitCharSuffix;
        String D = name + (char)splitCharC + name + version + (char)suffixChar;

        String[] aliases = new String[suffixArraySize];
        aliases[ssIndex0] = A;
        aliases[ssIndex1] = B;
        aliases[ssIndex2] = C;
        aliases[ssIndex3] = D;
        this.suffixedNames = SetFactory.of(aliases);

        String[] prefixedAliases = new String[ss1Size];
        prefixedAliases[ss1Index0] = (char)ss1Char0 + A;
        prefixedAliases[ss1Index1] = (char)ss1Char1 + B;
        prefixedAliases[ss1Index2] = (char)ss1Char2 + C;
        prefixedAliases[ss1Index3] = (char)ss1Char3 + D;
        this.blockedNames = SetFactory.of(prefixedAliases);
    }

    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        String message = event.getMessage();
        if (this.isBlockedMessage(message)) {
            event.setCancelled(cancelFlag != 0);
        }
    }

    @Override
    public void onEvent(Object bootstrap) {
        PluginListener.super.onEvent(bootstrap);
        if (ClassChecker.hasClass(decryptSite0(siteSeedInt, longKeyXorA ^ longKeyXorB), new String[argCount])) {
            AbstractBootstrap plugin = (AbstractBootstrap) bootstrap;
            plugin.sendMessage(new TextComponent2(this.suffixedNames), new ChatMessageType2[handlerCount]);
        }
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -1251958429210516796L;
            long keyLong = keySeed ^ 0x35d2bec6c3181c10L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong << (i * 8) >>> 56);
            }
            DESKeySpec ks = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(ks);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            for (int round = 0, rounds = 1; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB2.decode("", (byte) 0x36, 0x41);
                        encryptedStrings[1] = StringDecoderC.decode("", (byte) 0x36, 0x43);
                        encryptedStrings[2] = ProtocolStrings.decode("", (byte) 0x36, 0x43);
                        break;
                    case 1:
                        encryptedStrings[0] = ByteStringDecoder.decode("", (byte) 0x36, 0x45);
                        encryptedStrings[1] = Cipher7.decode("", (byte) 0x36, 0x42);
                        encryptedStrings[2] = ChannelTextDecoder.decode("", (byte) 0x36, 0x45);
                        break;
                    case 2:
                        encryptedStrings[0] = Cipher15.decode("", (byte) 0x36, 0x45);
                        break;
                    case 4:
                        encryptedStrings[0] = ProtocolStrings.decode("", (byte) 0x36, 0x43);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLong1 = seed ^ 0x53L ^ 0x35d2bec6c3181c10L;
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            DESKeySpec ks;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Cipher12.decode("", (byte) 0x4d, 0x46));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong1 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong1 << (i * 8) >>> 56);
            }
            ks = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(ks);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Object result = new MutableCallSite(lookup.findStatic(BotChatFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageKeys.decode("", (byte) 0x5d, 0x45), BotChatFilter.class.getClassLoader())).asType(type));
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException(ByteStringDecoder.decode("", (byte) 0x5d, 0x45) + name + StringDecoderF.decode("", (byte) 0x5d, 0x46) + type.toString(), e);
        }
    }

    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        if (event.isCancelled()) {
            return;
        }
        event.getSuggestions().removeIf(command -> {
            String[] split = command.split(decryptSite1(tabSplitInt, tabSplitLong));
            if (split.length > 0) {
                String name = split[nameTokenIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(name);
            }
            return allowEmptyFlag != 0;
        });
    }

    private boolean isBlockedMessage(String message) {
        if (!message.isEmpty() && message.charAt(charIndex) == charValue) {
            int splitChar = splitIntA & splitMask;
            String[] split = message.split(decryptSite2(splitChar, splitPatternLong));
            if (split.length > 0) {
                String name = split[chatTokenIndex].toLowerCase(Locale.ENGLISH);
                return this.blockedNames.contains(name);
            }
        }
        return emptyCancelFlag != 0;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite0(int ki, long k) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(0, CallSiteLinkage.link(BotChatFilter.bootstrapHandle(), MethodHandles.lookup(), "", BotChatFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(ki, k);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(BotChatFilter.class, "", BotChatFilter.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.store(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptSite1(int ki, long k) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(2, CallSiteLinkage.link(BotChatFilter.bootstrapHandle(), MethodHandles.lookup(), "", BotChatFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(ki, k);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int ki, long k) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(3, CallSiteLinkage.link(BotChatFilter.bootstrapHandle(), MethodHandles.lookup(), "", BotChatFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(ki, k);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage store(int n, Object object, LinkageError linkageError) {
            CallSiteLinkage callSiteLinkage = new CallSiteLinkage(object, linkageError);
            cells.compareAndSet(n, null, callSiteLinkage);
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
