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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class SectionTimer {

    private static String[] decodedStrings;
    private static String[] zeroB;
    private static long decodedCache;

    static {
        decodedStrings = new String[10];
        zeroB = new String[10];
        initStrings();
    }

    /**
     * Decifra a string do índice recebido e a guarda em cache.
     * O nome "a" é procurado por reflexão em {@link #bootstrap}.
     *
     * @param index índice
     * @param key chave
     * @return a string decifrada
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLong = key ^ 0x1aL ^ 0x523b6fa07f0d8cccL;
        // Se ainda não foi decifrada:
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            // Tente:
            try {
                // Obtenha a cifra para o algoritmo e obtenha a fábrica de chaves.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                // Capture e erro:
            } catch (Exception e) {
                // Lance um erro.
                throw new RuntimeException(CredentialTexts.C("", (byte) 47, 67));
            }
            // Declare os bytes da senha.
            byte[] password = new byte[8];
            // Descubra o primeiro elemento.
            password[0] = (byte) (keyLong >>> 56);
            // Prepare os outros elementos:
            for (int i = 1; i < 8; i++) {
                // Desloque bytes:
                password[i] = (byte) (keyLong << i * 8 >>> 56);
            }

            // Inicie a cifra com as informações da senha e um IV zerado.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(password)), new IvParameterSpec(new byte[8]));
            // Decifre a string codificada em Base64.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(zeroB[index])), StandardCharsets.UTF_8);
        }
        // Retorne a string decifrada.
        return decodedStrings[index];
    }

    private final ReportContext settings;
    private final TimingEntry[] entries;
    private long startNanos;

    private int nextIndex;
    private Long entryStart;

    public SectionTimer(int entriesLimit) {
        this(entriesLimit, System.nanoTime());
    }

    public SectionTimer(int entriesLimit, long startNanos) {
        this(entriesLimit, startNanos, ReportContext.DEFAULT);
    }

    public SectionTimer(int entriesLimit, long startNanos, ReportContext settings) {
        this.startNanos = startNanos;
        this.entries = new TimingEntry[entriesLimit];
        this.settings = settings;
    }

    @Generated
    public TimingEntry[] getEntries() {
        return entries;
    }

    public void time(String label, Runnable section) {
        try {
            begin();
            section.run();
        } finally {
            end(label);
        }
    }

    public <T> T time(String label, Callable<T> section) {
        try {
            begin();
            try {
                return section.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            end(label);
        }
    }

    public void begin() {
        if (entryStart != null) {
            throw new IllegalArgumentException(decodeSite8(0, Long.reverse(1472483447166027128L)));
        }
        entryStart = System.nanoTime();
    }

    public void split(String label) {
        end(label);
        entryStart = System.nanoTime();
    }

    public void end(String label) {
        if (entryStart == null) {
            throw new IllegalArgumentException(decodeSite9(1, Long.reverse(1472483447166027128L)));
        }
        entries[nextIndex++] = new TimingEntry(label, entryStart, System.nanoTime());
        entryStart = null;
    }

    public void reset() {
        startNanos = System.nanoTime();
        nextIndex = 0;
        entryStart = null;
    }

    @Override
    public String toString() {
        if (entries.length == 0) {
            return decodeSite0(2, Long.reverse(1472483447166027128L));
        }
        StringBuilder builder = new StringBuilder();
        CaptchaCounter formatter = CaptchaCounter.fromNanos(startNanos);

        for (int i = 0; i < entries.length; i++) {
            TimingEntry entry = entries[i];
            if (entry == null) {
                break;
            }
            if (builder.length() > 0) {
                builder.append(decodeSite1(3, Long.reverse(5507708713289991544L) ^ Long.reverse(6341068275337658368L)));
            }
            builder.append(settings.name
                    .replace(decodeSite6(4, Long.reverse(5507708713289991544L) ^ Long.reverse(6341068275337658368L)), Integer.toString(i))
                    .replace(decodeSite5(5, Long.reverse(1472483447166027128L)), entry.label)
                    .replace(decodeSite4(6, Long.reverse(1472483447166027128L)), formatter.formatElapsed(settings.unit, entry.startTime, settings.limit))
                    .replace(decodeSite3(7, Long.reverse(1472483447166027128L)), formatter.formatElapsed(settings.unit, entry.endTime, settings.limit))
                    .replace(decodeSite2(8, Long.reverse(1472483447166027128L)), CaptchaCounter.fromNanos(entry.startTime).formatElapsed(settings.unit, entry.endTime, settings.limit)));
        }
        if (settings.label != null) {
            builder.append(decodeSite7(9, Long.reverse(5507708713289991544L) ^ Long.reverse(6341068275337658368L)));
            builder.append(String.format(settings.label, formatter.format(settings.unit, settings.limit)));
        }
        return builder.toString();
    }

    // Método de bootstrap: liga cada site ao método estático "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SectionTimer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorTexts.E("", (byte) 74, 69),
                            SectionTimer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorTexts.B("", (byte) 74, 66) + name
                    + EncodedStringsA.F("", (byte) 74, 70) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            decodedCache = 2207502290463684146L;
            long keyLong = decodedCache ^ 0x523b6fa07f0d8cccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] password = new byte[8];
            password[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                password[i] = (byte) (keyLong << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(password)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        zeroB[0] = PoolTexts.A("", (byte) 23, 65);
                        zeroB[1] = EncodedStringTable1.B("", (byte) 23, 66);
                        zeroB[2] = EncodedStringTable2.B("", (byte) 23, 66);
                        zeroB[3] = EncodedStringTable3.A("", (byte) 23, 65);
                        zeroB[4] = EncodedStringTable4.F("", (byte) 23, 70);
                        zeroB[5] = EncodedStringTable5.C("", (byte) 23, 67);
                        zeroB[6] = ChannelIdentifierFactory.C("", (byte) 23, 67);
                        zeroB[7] = EncodedStringTable7.B("", (byte) 23, 66);
                        zeroB[8] = DescriptorDecoder3.F("", (byte) 23, 70);
                        zeroB[9] = ChannelIdentifierFactory.D("", (byte) 23, 68);
                        break;
                    case 1:
                        zeroB[0] = EncodedStringTable4.E("", (byte) 23, 69);
                        zeroB[1] = ConnectionTexts.C("", (byte) 23, 67);
                        zeroB[2] = EncodedStringTable1.D("", (byte) 23, 68);
                        zeroB[3] = EncodedStringTable2.C("", (byte) 23, 67);
                        zeroB[4] = CredentialTexts.D("", (byte) 23, 68);
                        zeroB[5] = EncodedStringsA.F("", (byte) 23, 70);
                        zeroB[6] = DescriptorStrings.B("", (byte) 23, 66);
                        zeroB[7] = EncodedStringTable13.E("", (byte) 23, 69);
                        zeroB[8] = EncodedStringTable10.E("", (byte) 23, 69);
                        zeroB[9] = DescriptorDecoder3.A("", (byte) 23, 65);
                        break;
                    case 2:
                        zeroB[0] = EncodedStringTable11.B("", (byte) 23, 66);
                        break;
                    case 4:
                        zeroB[0] = ConnectionTexts.B("", (byte) 23, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSite0(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(
                                SectionTimer.class,
                                "",
                                bootstrapType()
                        );
                linked = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] paramTypes1 = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes1);
    }

    private static MethodType stringSiteType() {
        Class[] paramTypes2 = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, paramTypes2);
    }

    private static String decodeSite1(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite2(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite3(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(4, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite4(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(5, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite5(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(6, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite6(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(7, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite7(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(8, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite8(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(9, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeSite9(int location, long type) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                Object site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                linked = CallLinkage.keep(10, site, null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(location, type);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return (CallLinkage) cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(cause.getMessage());
                }

                failure.initCause(cause.getCause() == null ? cause : cause.getCause());
                return (LinkageError) failure;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
