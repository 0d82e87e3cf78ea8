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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

public class TabCompleteFilter implements EventRegistrar {

    private final String prefix;
    private final Set<String> allowedNames;

    @Generated
    TabCompleteFilter(String prefix, Set<String> allowedNames) {
        this.prefix = prefix;
        this.allowedNames = allowedNames;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        if (!(event.getSender() instanceof Player)) return;
        if (event.getCompletions().isEmpty()) return;

        if (!event.getBuffer().startsWith(resolvePrefix(prefixIndex & prefixMask, prefixKey))) return;

        List<String> completions = new ArrayList<>(event.getCompletions());
        // Removes namespaced commands of the plugin and the listed names
        completions.removeIf(it -> {
            String[] splitCommandName = it.split(resolveSeparator(separatorIndex & separatorMask, separatorKey));
            if (splitCommandName.length == 0) return emptyResult != 0;
            String commandName = splitCommandName[commandIndex].toLowerCase(Locale.ENGLISH);
            if (!(commandName.startsWith((char) commandSlash + prefix + (char) namespaceColon) || allowedNames.contains(commandName))) {
                return (unmatchedResult & 1) != 0;
            }
            return (matchedResult & 1) != 0;
        });
        event.setCompletions(completions);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String resolvePrefix(final int index, final long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.set(0, CallSiteCache.of(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.set(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.set(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCache = CallSiteCache.set(1, null, CallSiteCache.toLinkageError(ex));
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.set(1, null, error);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveSeparator(final int index, final long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.set(2, CallSiteCache.of(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.set(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    // Lazily links and caches the call sites and the bootstrap handle
    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCache set(final int n, final Object o, final LinkageError linkageError) {
            TabCompleteFilter.CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(o, linkageError));
            return TabCompleteFilter.CallSiteCache.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object of(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments =  methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object invokeConstant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if(ex instanceof IllegalAccessException){
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if(ex instanceof NoSuchMethodException){
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if(ex instanceof NoSuchFieldException){
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static int matchedResult;
    private static int prefixIndex = 0 >>> 218 | 0 << -218;
    private static long separatorKey;
    private static int unmatchedResult;
    private static int commandIndex;
    private static int separatorIndex;
    private static int namespaceColon;
    private static long prefixKey;
    private static int emptyResult;
    private static String[] encoded;
    private static long keySeed;
    private static String[] decoded;
    private static int decodedCount;
    private static int prefixMask = (-1 >>> 92 | -1 << -92) & ~0;
    private static int commandSlash;
    private static int encodedCount;
    private static int separatorMask;

    static {
        prefixKey = Long.reverse(6163006534700952826L);
        separatorIndex = 67108864 >>> 218 | 67108864 << ~218 + 1;
        separatorMask = -1 >>> 12 | -1 << ~12 + 1;
        separatorKey = Long.reverse(6163006534700952826L);
        emptyResult = 0 >>> 230 | 0 << -230;
        commandIndex = (0 >>> 28 | 0 << -28) & ~0;
        commandSlash = Integer.reverse(-201326592);
        namespaceColon = Integer.reverse(1543503872);
        matchedResult = Integer.reverse(Integer.MIN_VALUE);
        unmatchedResult = Integer.reverse(0);
        decodedCount = (128 >>> 6 | 128 << -6) & ~0;
        encodedCount = 8388608 >>> 150 | 8388608 << ~150 + 1;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadStrings();
    }

    private static void loadStrings() {
        try {
            keySeed = 6861025719198605779L;
            final long key = keySeed ^ 0x3DF1FE286FF891F9L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encoded[0] = PrefixStrings.decode("", (byte) 106, 69);
                        encoded[1] = SharedStrings.decode("", (byte) 106, 68);
                        break;
                    case 1:
                        encoded[0] = FallbackStrings.decode("", (byte) 106, 67);
                        encoded[1] = AlternateStrings.decode("", (byte) 106, 68);
                        break;
                    case 2:
                        encoded[0] = ExtraStrings.decode("", (byte) 106, 68);
                        break;
                    case 4:
                        encoded[0] = SpareStrings.decode("", (byte) 106, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Links the call sites to the string decryption method
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(TabCompleteFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 99, 69),
                            TabCompleteFilter.class.getClassLoader()))
                    .asType(methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 99, 67) + s + SharedStrings.decodeText("", (byte) 99, 70) + methodType.toString(), ex);
        }
    }

    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long key = seed ^ 0x79L ^ 0x3DF1FE286FF891F9L;
        if (decoded[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 45, 69));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }
}
