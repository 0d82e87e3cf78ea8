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

public class AddressBlocklist {

    private final AntiBotPlugin scheduler;
    @Nullable
    private ProxySession refreshTask;
    private final Map<String, AddressBlocker> hostGroups = new ConcurrentHashMap<>();

    private static int ALLOW_RESULT = 131072 >>> 145 | 131072 << -145;
    private static int DENY_RESULT = Integer.reverse(0);
    private static int SEED_INT = Integer.reverse(0);
    private static long SEED_A = Long.reverse(-2828444301773572149L);
    private static long SEED_LOW = Long.reverse(3891110078048108544L);
    private static int RUN_ENABLED = -2147483648 >>> 255 | -2147483648 << -255;
    private static long REFRESH_MINUTES = Long.reverse(-6917529027641081856L);
    private static int EXPECTED_VERSION = 50 >>> 222 | 50 << ~222 + 1;
    private static int ACTIVE_CODE = 262144 >>> 114 | 262144 << ~114 + 1;
    private static long KEY_A = Long.reverse(-1243177232939157557L);
    private static int MASK_BITS = Integer.reverse(1073741824);
    private static int MASK_ALL = -1 >>> 242 | -1 << -242;
    private static long SITE_KEY_LOW = Long.reverse(-1243177232939157557L);
    private static int EMPTY_ARGS = Integer.reverse(0);
    private static int SPLIT_KEY_INT = Integer.reverse(-1073741824);
    private static int SPLIT_MASK = -1 >>> 0 | -1 << ~0 + 1;
    private static long SPLIT_KEY_LONG = Long.reverse(-1243177232939157557L);
    private static int MAX_SINGLE_PARTS = 131072 >>> 177 | 131072 << ~177 + 1;
    private static int ENTRY_ARRAY_SIZE = -2147483648 >>> 63 | -2147483648 << -63;
    private static int ZERO_INDEX = 0 >>> 83 | 0 << ~83 + 1;
    private static int LOG_CODE = 2048 >>> 233 | 2048 << ~233 + 1;
    private static long SEED_HIGH = Long.reverse(-2828444301773572149L);
    private static long SEED_HIGH_ALT = Long.reverse(3891110078048108544L);
    private static int ERROR_ARGS = 0 >>> 34 | 0 << -34;
    private static int DECRYPT_CACHE_SIZE = 2621440 >>> 51 | 2621440 << -51;
    private static int STRING_TABLE_SIZE = 40 >>> 67 | 40 << ~67 + 1;
    private static String[] decryptedStrings = new String[DECRYPT_CACHE_SIZE];
    private static String[] encryptedStrings = new String[STRING_TABLE_SIZE];
    private static long KEY_DATA;
    static {
        initEncryptedStrings();
    }

    @Generated
    public AddressBlocklist(AntiBotPlugin scheduler) {
        this.scheduler = scheduler;
    }

    private void scheduleRefresh(Set<String> urls) {
        Downloader downloader = Downloader.getInstance();
        this.refreshTask = scheduler.getScheduler(RUN_ENABLED != 0).scheduleAtFixedRate(() -> urls.forEach(url -> {
            try {
                EncryptedStringHolder data = downloader.download(url);
                int mode = data.getMode();
                if (mode != EXPECTED_VERSION) {
                    Logger2.warn(decryptSite0(ACTIVE_CODE, KEY_A) + url + decryptSite1(MASK_BITS & MASK_ALL, SITE_KEY_LOW) + mode, new Object[EMPTY_ARGS]);
                    return;
                }

                String source = data.getPayloadString();
                if (source == null || source.isEmpty()) {
                    hostGroups.remove(url);
                    return;
                }

                String split = decryptSite2(SPLIT_KEY_INT & SPLIT_MASK, SPLIT_KEY_LONG);
                String[] addrs = source.split(split);
                if (addrs.length <= MAX_SINGLE_PARTS) {
                    addrs = new String[ENTRY_ARRAY_SIZE];
                    addrs[ZERO_INDEX] = source;
                }

                Set<String> addresses = new HashSet<>();

                for (String address : addrs) {
                    if (AddressKind.detect(address) == AddressKind.ADDRESS) {
                        addresses.add(address);
                    }
                }

                if (!addresses.isEmpty()) {
                    AddressBlocker group = hostGroups.computeIfAbsent(url, AddressBlocker::new);
                    group.setHosts(addresses);
                }
            } catch (Exception e) {
                Logger2.error(decryptSite3(LOG_CODE, SEED_HIGH ^ SEED_HIGH_ALT) + url, e, new Object[ERROR_ARGS]);
            }
        }), 0L, REFRESH_MINUTES, TimeUnit.MINUTES);
    }

    public boolean isBlocked(InetAddress address) {
        if (!hostGroups.isEmpty()) {
            for (AddressBlocker bl : hostGroups.values()) {
                if (bl.isBlocked(address)) {
                    return ALLOW_RESULT != 0;
                }
            }
        }
        return DENY_RESULT != 0;
    }

    public synchronized void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    public synchronized void setAddresses(List<String> addresses) {
        hostGroups.clear();
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        Set<String> urls = new HashSet<>();
        Set<String> ips = new HashSet<>();
        addresses.forEach((address) -> {
            switch (AddressKind.detect(address).ordinal()) {
                case 0:
                    urls.add(address);
                    break;
                case 1:
                    ips.add(address);
                    break;
                default:
                    break;
            }
        });

        if (!urls.isEmpty()) {
            scheduleRefresh(urls);
        }

        if (!ips.isEmpty()) {
            AddressBlocker group = new AddressBlocker(decryptSite4(SEED_INT, SEED_A ^ SEED_LOW));
            group.setHosts(ips);
            hostGroups.put(group.getHost(), group);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long i) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = i ^ 0x6cL ^ 0xef0873ffe39d6984L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte)3, 69));
            }

            byte[] ivBytes = new byte[8];
            ivBytes[0] = (byte)((int)(key >>> 56));

            for(int j = 1; j < 8; ++j) {
                ivBytes[j] = (byte)((int)(key << j * 8 >>> 56));
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            DESKeySpec keySpec = new DESKeySpec(ivBytes);
            cipher.init(2, skf.generateSecret(keySpec), iv);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            KEY_DATA = -3175191990390555365L;
            long key = KEY_DATA ^ 0xef0873ffe39d6984L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)((int)(key << j * 8 >>> 56));
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int placeholder = 0;
            int remappedIndex = 1;

            for(int index = placeholder; index < remappedIndex; ++index) {
                switch(index) {
                case 0:
                    encryptedStrings[0] = ChallengeStore.decode("", (byte)60, 69);
                    encryptedStrings[1] = StringDecoder8.decode("", (byte)60, 69);
                    encryptedStrings[2] = EncodedStringDecoder2.decodeText("", (byte)60, 70);
                    encryptedStrings[3] = ErrorMessageDecoder.decode("", (byte)60, 69);
                    encryptedStrings[4] = StringDecoderC.decode("", (byte)60, 69);
                    break;
                case 1:
                    encryptedStrings[0] = AddressFilter.decodeLiteral("", (byte)60, 68);
                    encryptedStrings[1] = StringDecoderB.decodeString("", (byte)60, 65);
                    encryptedStrings[2] = KeyedTextDecoder.decodeString("", (byte)60, 65);
                    encryptedStrings[3] = MethodDescriptorDecoder.decode("", (byte)60, 69);
                    encryptedStrings[4] = ChannelStringsE.decodeValue("", (byte)60, 67);
                    break;
                case 2:
                    encryptedStrings[0] = ReflectionUtil.decodeString("", (byte)60, 65);
                    break;
                case 3:
                default:
                    break;
                case 4:
                    encryptedStrings[0] = ConnectionLimiter.decodeText("", (byte)60, 70);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            CallSite callSite = new MutableCallSite(caller.findStatic(AddressBlocklist.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsH.decodeString("", (byte)23, 65), AddressBlocklist.class.getClassLoader())).asType(invokedType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(ReflectionUtil.decodeText("", (byte)23, 70) + invokedName + ChannelStringsA.decodeLiteral("", (byte)23, 68) + invokedType.toString(), e);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int arg1, long arg2) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);

        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static MethodHandle decryptHandle() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(1);

        if (state == null) {
            try {
                MethodHandle stat = MethodHandles.lookup().findStatic(AddressBlocklist.class, "", bootstrapType());
                state = CallSiteLinkage.keep(1, stat, null);
            } catch (ReflectiveOperationException error) {
                state = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)state.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] type = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, type);
    }

    private static MethodType decryptType() {
        Class<?>[] type = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, type);
    }

    private static String decryptSite1(int arg1, long arg2) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(2);

        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decryptSite2(int arg1, long arg2) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);

        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decryptSite3(int arg1, long arg2) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(4);

        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(4, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decryptSite4(int arg1, long arg2) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(5);

        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(5, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSite = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object arg = bootstrap.invokeWithArguments(args);
                if (!(arg instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)arg).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return arg;
            } catch (Error error) {
                throw error;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }

            Object variant = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                variant = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                variant = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                variant = new NoSuchFieldError(error.getMessage());
            }

            ((LinkageError)variant).initCause(error.getCause() == null ? error : error.getCause());
            return (LinkageError)variant;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
