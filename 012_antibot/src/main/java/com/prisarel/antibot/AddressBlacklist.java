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

public class AddressBlacklist {

    private final Map<String, AntiBotGuard2> rulesByHost = new ConcurrentHashMap<>();
    @Nullable private ClientSession pendingJob;
    private final AntiBotPlugin scheduler;

    public boolean isBlocked(InetAddress address) {
        if (!rulesByHost.isEmpty()) {
            for (AntiBotGuard2 rule : rulesByHost.values()) {
                if (rule.checkAddress(address)) return matchedResult != 0;
            }
        }
        return unmatchedResult != 0;
    }


    private void scheduleRefresh(Set<String> hosts) {
        ResolverFactory parser = ResolverFactory.getInstance();
        pendingJob =
                scheduler.getTaskRunner(true).scheduleRepeating(
                        () -> {
                            hosts.forEach(host -> {
                                try {
                                    EncryptedText2 response = parser.fetch(host);
                                    int code = response.getBits();
                                    if (code != CODE_OK) {
                                        ErrorLogger.warn(
                                                linkedString0(
                                                        1, Long.reverse(6992679504126576350L) ^ 1L) + host + linkedString1(
                                                        2, Long.reverse(-2230692532728199458L)) + code, new Object[0]);
                                        return;
                                    }

                                    String responseText = response.toText();
                                    if (responseText == null || responseText.isEmpty()) {
                                        rulesByHost.remove(host);
                                        return;
                                    }

                                    String[] split = responseText.split(
                                            linkedString2(
                                                    3, Long.reverse(6992679504126576350L) ^ 1L));
                                    if (split.length <= 1) split = new String[]{responseText};
                                    Set<String> validEntries = new HashSet<>();
                                    for (String entry : split) {
                                        EntryKind kind = EntryKind.classify(entry);
                                        if (kind == EntryKind.HOST) {
                                            validEntries.add(entry);
                                        }
                                    }

                                    if (!validEntries.isEmpty()) {
                                        rulesByHost.computeIfAbsent(
                                                host, AntiBotGuard2::new)
                                                .setHosts(
                                                        validEntries);
                                    }

                                } catch (Exception exception) {
                                    ErrorLogger.error(
                                            linkedString3(
                                                    4, Long.reverse(-2230692532728199458L)) + host, exception, new Object[0]);
                                }
                            });
                        },
                        0L, periodMinutes, TimeUnit.MINUTES);
    }

    public synchronized void updateRules(List<String> rules) {
        rulesByHost.clear();

        if (pendingJob != null) {
            pendingJob.reset();
            pendingJob = null;
        }

        Set<String> urls = new HashSet<>();
        Set<String> hosts = new HashSet<>();
        rules.forEach(rule -> {
            switch (EntryKind.classify(rule).ordinal()) {
                case 0:
                    urls.add(rule);
                    break;
                case 1:
                    hosts.add(rule);
                    break;
                default:
                    break;
            }
        });

        if (!urls.isEmpty()) scheduleRefresh(urls);
        if (!hosts.isEmpty()) {
            AntiBotGuard2 rule =
                    new AntiBotGuard2(
                            linkedString4(0, Long.reverse(-2230692532728199458L)));
            rule.setHosts(hosts);
            rulesByHost.put(rule.getLabel(), rule);
        }
    }

    public synchronized void cancelRefresh() {
        if (pendingJob != null) pendingJob.reset();
    }

    @Generated
    public AddressBlacklist(AntiBotPlugin scheduler) {
        this.scheduler = scheduler;
    }

    private static final int matchedResult = 1;
    private static final int unmatchedResult = 0;
    private static final long periodMinutes = 5L;
    private static final int CODE_OK = 200;
    private static final long keySeedB = 0x5cb6393ba06c984cL;
    private static long cipherMaterial;
    private static String[] decodedStrings = new String[5];
    private static String[] encodedStrings = new String[5];

    static {
        loadEncodedStrings();
    }

    // Decrypts the string at the given index on first use and caches it; looked up by name from the call site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = key ^ 1L ^ keySeedB;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderE.unscramble("", (byte) 6, 0x46));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);

            for (int pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte) (int) (keyBits << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static void loadEncodedStrings() {
        try {
            cipherMaterial = 8890521226930245766L;
            long keyBits = cipherMaterial ^ keySeedB;

            Cipher cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);

            for (int pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte) (int) (keyBits << pos * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;

            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringDecoderH.decode("", (byte) 84, 65);
                        encodedStrings[1] = StringDecoderA2.decrypt("", (byte) 84, 69);
                        encodedStrings[2] = StringDecoderJ.decode("", (byte) 84, 65);
                        encodedStrings[3] = DescriptorDecryptor.decrypt("", (byte) 84, 69);
                        encodedStrings[4] = StringDecoderB.decode("", (byte) 84, 65);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecryptor.decode("", (byte) 84, 65);
                        encodedStrings[1] = StringDecoderC.decode("", (byte) 84, 65);
                        encodedStrings[2] = StringDecoderJ.decode("", (byte) 84, 65);
                        encodedStrings[3] = ErrorMessageDecoder.decode("", (byte) 84, 65);
                        encodedStrings[4] = StringDecoderA3.decrypt("", (byte) 84, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ByteStringDecoder2.decode("", (byte) 84, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC.decrypt("", (byte) 84, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                            lookup.findStatic(
                                            AddressBlacklist.class,
                                            new String("a".getBytes(), StandardCharsets.UTF_8),
                                            MethodType.fromMethodDescriptorString(
                                                    StringDecoderA2.decrypt("", (byte) 108, 69),
                                                    AddressBlacklist.class.getClassLoader()))
                                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderA3.unmask("", (byte) 108, 67) + name + DescriptorDecryptor.decrypt("", (byte) 108, 69) + type.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) throw this.error;
            else return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
             linker = CallSiteLinker.keep(
                  1,
                  MethodHandles.lookup().findStatic(AddressBlacklist.class, "", AddressBlacklist.bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[2];
        args[0] = int.class;
        args[1] = long.class;
        return MethodType.methodType(String.class, args);
    }

    private static String linkedString0(int arg0, long arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
             linker = CallSiteLinker.keep(
                  0,
                  CallSiteLinker.site(AddressBlacklist.bootstrapHandle(), MethodHandles.lookup(), "", AddressBlacklist.stringSiteType()),
                  null);
         } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linker.get();
            return (String) callSite.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkedString1(int arg0, long arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
             linker = CallSiteLinker.keep(
                  2,
                  CallSiteLinker.site(AddressBlacklist.bootstrapHandle(), MethodHandles.lookup(), "", AddressBlacklist.stringSiteType()),
                  null);
         } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linker.get();
            return (String) callSite.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkedString2(int arg0, long arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
             linker = CallSiteLinker.keep(
                  3,
                  CallSiteLinker.site(AddressBlacklist.bootstrapHandle(), MethodHandles.lookup(), "", AddressBlacklist.stringSiteType()),
                  null);
         } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linker.get();
            return (String) callSite.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkedString3(int arg0, long arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
             linker = CallSiteLinker.keep(
                  4,
                  CallSiteLinker.site(AddressBlacklist.bootstrapHandle(), MethodHandles.lookup(), "", AddressBlacklist.stringSiteType()),
                  null);
         } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linker.get();
            return (String) callSite.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkedString4(int arg0, long arg1) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
             linker = CallSiteLinker.keep(
                  5,
                  CallSiteLinker.site(AddressBlacklist.bootstrapHandle(), MethodHandles.lookup(), "", AddressBlacklist.stringSiteType()),
                  null);
         } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linker.get();
            return (String) callSite.getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }
}
