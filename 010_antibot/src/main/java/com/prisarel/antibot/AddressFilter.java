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

    private static int errorPrefixId;
    private static int decodedCount;
    private static int singleEntrySize;
    private static long localFilterNameKey;
    private static int firstEntryIndex;
    private static int errorArgCount;
    private static int asyncFlag;
    private static String[] decoded;
    private final Map<String, IpFilter> handlers = new ConcurrentHashMap<>();
    private static long separatorKey;
    private static int blocked = (67108864 >>> 122 | 67108864 << ~122 + 1) & ~0;
    private static int singleEntryIndex;
    private static int localFilterNameId;
    private static long statusPrefixKey;
    private final AntiBotPlugin scheduler;
    private static int statusPrefixId;
    private static long errorPrefixKey;
    private @Nullable Resettable pendingTask;
    private static String[] encoded;
    private static int statusInfixId;
    private static int pass = Integer.reverse(0);
    private static int okStatus;
    private static int encodedCount;
    private static int separatorId;
    private static int separatorMask;
    private static int singleEntryLimit;
    private static long refreshMinutes;
    private static int statusInfixMask;
    private static int warnArgCount;
    private static long keySeed;
    private static long statusInfixKey;

    static {
        localFilterNameId = Integer.reverse(0);
        localFilterNameKey = Long.reverse(-635597169664365520L);
        asyncFlag = 134217728 >>> 155 | 134217728 << ~155 + 1;
        refreshMinutes = Long.reverse(-6917529027641081856L);
        okStatus = (800 >>> 226 | 800 << ~226 + 1) & ~0;
        statusPrefixId = Integer.reverse(Integer.MIN_VALUE);
        statusPrefixKey = Long.reverse(-635597169664365520L);
        statusInfixId = Integer.reverse(1073741824);
        statusInfixMask = Integer.reverse(-1);
        statusInfixKey = Long.reverse(-635597169664365520L);
        warnArgCount = Integer.reverse(0);
        separatorId = Integer.reverse(-1073741824);
        separatorMask = (-1 >>> 152 | -1 << ~152 + 1) & ~0;
        separatorKey = Long.reverse(-635597169664365520L);
        singleEntryLimit = (65536 >>> 208 | 65536 << -208) & ~0;
        singleEntrySize = Integer.reverse(Integer.MIN_VALUE);
        singleEntryIndex = Integer.reverse(0);
        firstEntryIndex = Integer.reverse(0);
        errorPrefixId = (262144 >>> 208 | 262144 << ~208 + 1) & ~0;
        errorPrefixKey = Long.reverse(-635597169664365520L);
        errorArgCount = 0 >>> 237 | 0 << ~237 + 1;
        decodedCount = (167772160 >>> 121 | 167772160 << ~121 + 1) & ~0;
        encodedCount = -2147483646 >>> 31 | -2147483646 << -31;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadStrings();
    }

    public synchronized void update(List<String> ips) {
        handlers.clear();
        if (pendingTask != null) {
            pendingTask.reset();
            pendingTask = null;
        }

        Set<String> hosts = new HashSet<>();
        Set<String> others = new HashSet<>();
        ips.forEach(ip -> {
            switch (EntryType.classify(ip)) {
                case URL:
                    hosts.add(ip);
                    break;
                case ADDRESS:
                    others.add(ip);
                    break;
                default:
                    break;
            }
        });

        if (!hosts.isEmpty()) {
            scheduleLookup(hosts);
        }

        if (!others.isEmpty()) {
            IpFilter filter = new IpFilter(localFilterName(localFilterNameId, localFilterNameKey));
            filter.loadHostSet(others);
            handlers.put(filter.getHost(), filter);
        }
    }

    public synchronized void cancel() {
        if (pendingTask != null) {
            pendingTask.reset();
        }
    }

    // Fills the table of encrypted strings.
    private static void loadStrings() {
        try {
            keySeed = 880057386459968647L;
            long key = keySeed ^ 0x3db1505d001af4c1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encoded[0] = TextCodec.unscramble("",
                                (byte) 124, 66);
                        encoded[1] = TextCipher.unscramble("",
                                (byte) 124, 66);
                        encoded[2] = TextCodec.decode("",
                                (byte) 124, 67);
                        encoded[3] = TextMask.unscramble("",
                                (byte) 124, 66);
                        encoded[4] = TextTable.decipher("",
                                (byte) 124, 69);
                        break;
                    case 1:
                        encoded[0] = TextCipher.decipher("",
                                (byte) 124, 69);
                        encoded[1] = TextMask.decode("",
                                (byte) 124, 67);
                        encoded[2] = TextSource.decrypt("",
                                (byte) 124, 68);
                        encoded[3] = TextMask.decrypt("",
                                (byte) 124, 68);
                        encoded[4] = TextTable.unmask("",
                                (byte) 124, 65);
                        break;
                    case 2:
                        encoded[0] = TextTable.decode("",
                                (byte) 124, 67);
                        break;
                    case 4:
                        encoded[0] = TextStore.unmask("",
                                (byte) 124, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isBlocked(InetAddress address) {
        if (!handlers.isEmpty()) {
            for (IpFilter filter : handlers.values()) {
                if (filter.isBlocked(address)) {
                    return blocked != 0;
                }
            }

            // we need to check all filters before allowing the address
            return pass != 0;
        } else {
            return pass != 0;
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x68L ^ 0x3db1505d001af4c1L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextPool.decode("",
                        (byte) 123, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private void scheduleLookup(Set<String> hosts) {
        RequestData requests = RequestData.create();
        this.pendingTask =
                scheduler.getScheduler(asyncFlag != 0)
                        .repeat(
                                () ->
                                        hosts.forEach(
                                                req -> {
                                                    try {
                                                        RequestResult result = requests.fetch(req);
                                                        int responseCode = result.getStatusCode();
                                                        if (responseCode != okStatus) {
                                                            AntiBotLogger.warn(
                                                                    statusPrefix(statusPrefixId, statusPrefixKey) + req
                                                                            + statusInfix(statusInfixId & statusInfixMask, statusInfixKey)
                                                                            + responseCode,
                                                                    new Object[warnArgCount]);
                                                            return;
                                                        }

                                                        String body = result.getBody();
                                                        if (body == null || body.isEmpty()) {
                                                            // remove host from our map
                                                            handlers.remove(req);
                                                            return;
                                                        }

                                                        String[] entries = body.split(entrySeparator(separatorId & separatorMask, separatorKey));
                                                        if (entries.length <= singleEntryLimit) {
                                                            String[] single = new String[singleEntrySize];
                                                            single[singleEntryIndex] = body;
                                                            entries = single;
                                                        }

                                                        Set<String> others = new HashSet<>();
                                                        int length = entries.length;
                                                        for (int index = firstEntryIndex; index < length; index++) {
                                                            String entry = entries[index];
                                                            if (EntryType.classify(entry) == EntryType.ADDRESS) {
                                                                others.add(entry);
                                                            }
                                                        }

                                                        if (!others.isEmpty()) {
                                                            handlers
                                                                    .computeIfAbsent(
                                                                            req,
                                                                            IpFilter::new)
                                                                    .loadHostSet(others);
                                                        }
                                                    } catch (Exception e) {
                                                        AntiBotLogger.error(
                                                                errorPrefix(errorPrefixId, errorPrefixKey) + req, e,
                                                                new Object[errorArgCount]);
                                                    }
                                                }),
                                0L,
                                refreshMinutes,
                                TimeUnit.MINUTES);
    }

    @Generated
    public AddressFilter(AntiBotPlugin scheduler) {
        this.scheduler = scheduler;
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String kind, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AddressFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextVault.decode("",
                    (byte) 67, 67), AddressFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextShift.unscramble("",
                    (byte) 67, 66) + kind + TextCodec.decipher("", (byte) 67, 69)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String localFilterName(int id, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(boot(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle boot() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AddressFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String statusPrefix(int id, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(boot(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String statusInfix(int id, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(boot(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String entrySeparator(int id, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(boot(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String errorPrefix(int id, long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(boot(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily linked call sites that resolve the encrypted strings.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
