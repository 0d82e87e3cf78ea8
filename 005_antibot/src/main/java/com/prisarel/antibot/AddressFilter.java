package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AddressFilter {

    private static final long warningPrefixKey = Long.reverse(5657082389631200547L);
    private static final long warningInfixKey = Long.reverse(5657082389631200547L);
    private static final long splitPatternKey = Long.reverse(36590054672821539L)
            ^ Long.reverse(5620492334958379008L);
    private static final long errorPrefixKey = Long.reverse(36590054672821539L)
            ^ Long.reverse(5620492334958379008L);
    private static final long localGroupKey = Long.reverse(5657082389631200547L);
    private static final long refreshPeriod = Long.reverse(-6917529027641081856L);

    // decrypted strings, filled lazily by a(int, long)
    private static final String[] cachedStrings = new String[5];
    // encrypted, Base64 encoded strings
    private static final String[] encodedStrings = new String[5];
    private static long keySeed;

    static {
        initStrings();
    }

    private final Map<String, AntiBotIpFilter> addressGroups = new ConcurrentHashMap<>();
    private final AntiBotPlugin scheduler;
    private @Nullable BotSession2 refreshTask;

    @Generated
    public AddressFilter(AntiBotPlugin scheduler) {
        this.scheduler = scheduler;
    }

    public boolean matchesAddress(InetAddress address) {
        if (!addressGroups.isEmpty()) {
            for (AntiBotIpFilter antiBotIpFilter : addressGroups.values()) {
                if (antiBotIpFilter.isBlocked(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.reset();
        }
    }

    private void scheduleRefresh(Set<String> urlRules) {
        RequestInfo requestInfo = RequestInfo.newInstance();
        refreshTask = scheduler
                .getTaskScheduler(true)
                .scheduleAtFixedRate(() -> urlRules.forEach(webUrl -> {
                    CipherStrings response;
                    try {
                        response = requestInfo.fetch(webUrl);
                        int code = response.getMode();
                        if (code != 200) {
                            DecoderOne.warn(
                                    warningPrefix(1, warningPrefixKey)
                                            + webUrl
                                            + warningInfix(2, warningInfixKey)
                                            + code, new Object[0]);
                            return;
                        }
                        String body = response.asString();
                        if (body == null || body.isEmpty()) {
                            addressGroups.remove(webUrl);
                            return;
                        }
                        String[] lines = body.split(splitPattern(3, splitPatternKey));
                        if (lines.length <= 1) {
                            String[] fallback = new String[1];
                            fallback[0] = body;
                            lines = fallback;
                        }

                        Set<String> patterns = new HashSet<>();
                        for (String line : lines) {
                            if (RuleType.parse(line) == RuleType.ADDRESS) {
                                patterns.add(line);
                            }
                        }
                        if (!patterns.isEmpty()) {
                            AntiBotIpFilter groupFilter = addressGroups.computeIfAbsent(webUrl,
                                    AntiBotIpFilter::new);
                            groupFilter.setRules(patterns);
                        }
                    } catch (Exception e) {
                        DecoderOne.error(
                                errorPrefix(4, errorPrefixKey) + webUrl,
                                e, new Object[0]);
                    }
                }), 0L, refreshPeriod, TimeUnit.MINUTES);
    }

    public synchronized void updateAddresses(List<String> addresses) {
        addressGroups.clear();
        if (refreshTask != null) {
            refreshTask.reset();
            refreshTask = null;
        }
        Set<String> urlRules = new HashSet<>();
        Set<String> singleRules = new HashSet<>();
        addresses.forEach(address -> {
            switch (RuleType.parse(address).ordinal()) {
                case 0:
                    urlRules.add(address);
                    break;
                case 1:
                    singleRules.add(address);
                    break;
                default:
                    break;
            }
        });
        if (!urlRules.isEmpty()) {
            scheduleRefresh(urlRules);
        }
        if (!singleRules.isEmpty()) {
            AntiBotIpFilter localFilter = new AntiBotIpFilter(
                    localGroupName(0, localGroupKey));
            localFilter.setRules(singleRules);
            addressGroups.put(localFilter.getPrefix(), localFilter);
        }
    }

    // Bootstrap for the string call sites: links them to the decryptor a(int, long)
    private static Object linkStaticHandle(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    AddressFilter.class,
                    new String(new byte[] { 'a' }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderA.decode("", (byte) 86, 66),
                            AddressFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderA2.unscramble("", (byte) 86, 70)
                            + name
                            + StringDecoderA.decode("", (byte) 86, 66)
                            + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            keySeed = -4271760042878861056L;
            long key = keySeed ^ 0x9e8f695974f51456L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = TextUnscrambler.decode("", (byte) 77, 69);
                        encodedStrings[1] = StringMask.decode("", (byte) 77, 65);
                        encodedStrings[2] = EncodedStrings.decode("", (byte) 77, 66);
                        encodedStrings[3] = StringTable.decode("", (byte) 77, 69);
                        encodedStrings[4] = TextCodec.decode("", (byte) 77, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ByteStrings.decode("", (byte) 77, 66);
                        encodedStrings[1] = StringDecoderA2.unscramble("", (byte) 77, 70);
                        encodedStrings[2] = StringDecoderA.unscramble("", (byte) 77, 70);
                        encodedStrings[3] = StringUnpacker.decode("", (byte) 77, 68);
                        encodedStrings[4] = LiteralDecoder.decode("", (byte) 77, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringRestorer.decode("", (byte) 77, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA2.unmask("", (byte) 77, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Looked up by name from linkStaticHandle
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x72L ^ 0x9e8f695974f51456L;
        if (cachedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("", (byte) 74, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            cachedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return cachedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String warningPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.registry.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.publish(0,
                        CallSiteLinkage.dynamic(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.publish(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.registry.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.publish(1,
                        MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.publish(1, null, CallSiteLinkage.cause(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.publish(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String warningInfix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.registry.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.publish(2,
                        CallSiteLinkage.dynamic(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.publish(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String splitPattern(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.registry.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.publish(3,
                        CallSiteLinkage.dynamic(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.publish(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String errorPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.registry.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.publish(4,
                        CallSiteLinkage.dynamic(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.publish(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String localGroupName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.registry.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.publish(5,
                        CallSiteLinkage.dynamic(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.publish(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> registry = new AtomicReferenceArray<>(6);

        final @Nullable Object target;
        final @Nullable LinkageError failure;

        private CallSiteLinkage(@Nullable Object target, @Nullable LinkageError failure) {
            this.target = target;
            this.failure = failure;
        }

        static CallSiteLinkage publish(int site, @Nullable Object target, @Nullable LinkageError failure) {
            registry.compareAndSet(
                    site,
                    null,
                    new CallSiteLinkage(
                            target,
                            failure));
            return registry.get(site);
        }

        Object get() {
            if (failure != null) {
                throw failure;
            }
            return target;
        }

        static Object dynamic(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget()
                        .type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(result);
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError cause(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            throw (T) e;
        }
    }

}
