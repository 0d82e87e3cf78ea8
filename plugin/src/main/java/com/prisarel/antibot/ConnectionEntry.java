package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionEntry {
    final String name;
    final String description;
    final List<String> items;
    @Nullable
    final Path dataPath;

    public ConnectionEntry(String aliasName, String description, List<String> items, @Nullable Path dataPath) {
        this.name = aliasName;
        this.description = description;
        this.items = items;
        this.dataPath = dataPath;
    }

    public String getName() {
        return name;
    }

    public List<String> getItems() {
        return items;
    }

    public String getDescription() {
        return description;
    }

    @Nullable
    public Path getPath() {
        return dataPath;
    }

    @Override
    public String toString() {
        return textBeforeName(tagShiftA, tagKeyB) + getName() + textBeforeDescription(maskC & maskD, keyE) + getDescription()
                + textBeforeItems(flagF, seedG ^ seedH) + getItems() + textBeforePath(shiftI & maskJ, keyK) + getPath()
                + textAfterPath(maskL & maskM, keyN);
    }

    static int tagShiftA = 0 >>> 28 | 0 << ~28 + 1;
    static long tagKeyB = Long.reverse(-995008779102027584L);
    static int maskC;
    static int maskD;
    static long keyE;
    static int flagF;
    static long seedG;
    static long seedH;
    static int shiftI;
    static int maskJ;
    static long keyK;
    static int maskL;
    static int maskM;
    static long keyN;
    static int cacheSize;
    static int tableSize;
    static String[] decodedStrings;
    static long desKey;
    static String[] encodedStrings;

    // Looked up by name ("a") from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long res = key ^ 0x78L ^ 0x92690D7E9DD5EFB0L;
        if (decodedStrings[index] == null) {

            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {} , StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {} , StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.message("",(byte)98,68));
            }

            byte[] keyArr = new byte[8];
            keyArr[0] = (byte) (res >>> 56);
            for (int i = 1; i < 8; i++)
                keyArr[i] = (byte) ((res << (i * 8)) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));

            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    static void initEncodedStrings() {
        try {
            desKey = 216556106118368311L;
            long res = desKey ^ 0x92690D7E9DD5EFB0L;
            Cipher cipher1 = Cipher.getInstance(new String(new byte[] {} , StandardCharsets.UTF_8));
            SecretKeyFactory e = SecretKeyFactory.getInstance(new String(new byte[] {} , StandardCharsets.UTF_8));

            byte[] keyArr = new byte[8];
            keyArr[0] = (byte) (res >>> 56);

            int i = 1;
            while (i < 8) {
                keyArr[i] = (byte) ((res << (i * 8)) >>> 56);
                i++;
            }

            cipher1.init(Cipher.DECRYPT_MODE, e.generateSecret(new DESKeySpec(keyArr)), new IvParameterSpec(new byte[8]));

            int maxIndex = 1;
            int o = 0;

            while (o < maxIndex) {

                switch (o) {
                    case 2:
                        encodedStrings[0] = ThirdPassText.encoded("",(byte)113,66);
                        break;
                    case 0:
                        encodedStrings[0] = FirstSlotText.encoded("",(byte)113,70);
                        encodedStrings[1] = SecondSlotText.encoded("",(byte)113,65);
                        encodedStrings[2] = LinkDetailText.encoded("",(byte)113,68);
                        encodedStrings[3] = FourthSlotText.encoded("",(byte)113,70);
                        encodedStrings[4] = FifthSlotText.encoded("",(byte)113,67);
                        break;
                    case 1:
                        encodedStrings[0] = FifthSlotText.alternateEncoded("",(byte)113,69);
                        encodedStrings[1] = AlternateSecondSlotText.encoded("",(byte)113,66);
                        encodedStrings[2] = AlternateThirdSlotText.encoded("",(byte)113,69);
                        encodedStrings[3] = AlternateFourthSlotText.encoded("",(byte)113,70);
                        encodedStrings[4] = AlternateFifthSlotText.encoded("",(byte)113,66);
                        break;
                    case 4:
                        encodedStrings[0] = FifthPassText.encoded("",(byte)113,66);
                        break;
                }
                o++;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static Object createBootstrap(MethodHandles.Lookup caller, String extra, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ConnectionEntry.class, new String(new byte[] { 97 } , StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.descriptor("",(byte)68,69), ConnectionEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.message("",(byte)68,69) + extra + LinkDetailText.message("",(byte)68,65) + type.toString(), e);
        }
    }

    static {
        maskC = Integer.reverse(Integer.MIN_VALUE);
        maskD = Integer.reverse(-1);
        keyE = Long.reverse(-995008779102027584L);
        flagF = Integer.reverse(1073741824);
        seedG = Long.reverse(-1427354343329595200L);
        seedH = Long.reverse(2161727821137838080L);
        shiftI = 12582912 >>> 54 | 12582912 << -54;
        maskJ = Integer.reverse(-1);
        keyK = Long.reverse(-995008779102027584L);
        maskL = (2097152 >>> 211 | 2097152 << ~211 + 1) & ~0;
        maskM = (-1 >>> 39 | -1 << -39) & ~0;
        keyN = Long.reverse(-995008779102027584L);
        cacheSize = (320 >>> 198 | 320 << -198) & ~0;
        tableSize = 80 >>> 4 | 80 << ~4 + 1;
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[tableSize];
        initEncodedStrings();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The text pieces of toString are resolved once through bootstrapped call sites.
    private static String textBeforeName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ConnectionEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String textBeforeDescription(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String textBeforeItems(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String textBeforePath(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String textAfterPath(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
