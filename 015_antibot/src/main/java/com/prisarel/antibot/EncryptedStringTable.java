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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

public class EncryptedStringTable {

    @Getter final NetworkAddress owner;
    private static long keyHigh = Long.reverse(7107932500239989704L);
    private static String[] decryptedCache;
    private static int tableSize = Integer.reverse(536870912);
    private static long seedKey;
    private static int maskB = (-1 >>> 142 | -1 << -142) & ~0;
    private static int cacheSize = Integer.reverse(536870912);
    private static String[] encryptedTable = new String[tableSize];
    private static int offsetA = 0 >>> 226 | 0 << ~226 + 1;
    private static long valueB = Long.reverse(7972623628695124936L);
    private static long offsetB = Long.reverse(7972623628695124936L);
    private static int flagB = (-1 >>> 222 | -1 << -222) & ~0;
    private static long keyLow = Long.reverse(864691128455135232L);
    private static long valueA = Long.reverse(7972623628695124936L);
    @Getter final Callback handler;
    private static int offsetC = (67108864 >>> 154 | 67108864 << -154) & ~0;
    private static int maskA = Integer.reverse(1073741824);
    private static int flagA = Integer.reverse(-1073741824);
    @Getter @Nullable final String label;

    static {
        decryptedCache = new String[cacheSize];
        initTables();
    }

    // Looked up by name ("a") in bootstrapCallSite, so the name must stay.
    private static String a(int tableIndex, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = mask ^ 0x30L ^ 0x9a01a1e7c2672837L;
        if (decryptedCache[tableIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ParameterStrings.reveal("", (byte) 105, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[tableIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[tableIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[tableIndex];
    }

    @Generated
    public EncryptedStringTable(NetworkAddress owner, @Nullable String label, Callback handler) {
        this.owner = owner;
        this.label = label;
        this.handler = handler;
    }

    private static void initTables() {
        try {
            long key = (seedKey = 1431091524641105222L) ^ 0x9a01a1e7c2672837L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int version = 1;
            for (int branch = 0; branch < version; ++branch) {
                switch (branch) {
                    case 0: {
                        encryptedTable[0] = StringDecoder14.decrypt("", (byte) 61, 66);
                        encryptedTable[1] = StringDecoder3.decode("", (byte) 61, 65);
                        encryptedTable[2] = DescriptorStrings.reveal("", (byte) 61, 69);
                        encryptedTable[3] = KeyStrings.decrypt("", (byte) 61, 66);
                        break;
                    }
                    case 1: {
                        encryptedTable[0] = ParameterStrings.decrypt("", (byte) 61, 66);
                        encryptedTable[1] = StringDecoder22.unmask("", (byte) 61, 67);
                        encryptedTable[2] = DecryptionErrors.decrypt("", (byte) 61, 66);
                        encryptedTable[3] = DigestStringHelper.unscramble("", (byte) 61, 68);
                        break;
                    }
                    case 2: {
                        encryptedTable[0] = ExceptionMessageDecoder1.unscramble("", (byte) 61, 68);
                        break;
                    }
                    case 4: {
                        encryptedTable[0] = StringDecoder4.unmask("", (byte) 61, 67);
                    }
                }
            }
        } catch (Throwable e) {
            throw EncryptedStringTable.rethrow(e);
        }
    }

    @Override
    @Generated
    public String toString() {
        return EncryptedStringTable.invokeSite0(offsetA, offsetB) + this.getOwner() + EncryptedStringTable.invokeSite1(offsetC, keyHigh ^ keyLow) + this.getLabel() + EncryptedStringTable.invokeSite2(maskA & maskB, valueA) + this.getHandler() + EncryptedStringTable.invokeSite3(flagA & flagB, valueB);
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String str, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EncryptedStringTable.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ArrayStringHelper.decode("", (byte) 50, 65), EncryptedStringTable.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChunkStringHelper.reveal("", (byte) 50, 69) + str + StringDecoder3.unmask("", (byte) 50, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String invokeSite0(int a0, long a1) {
        Linkage.Cell linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(handle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(0, null, thrown);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handle() {
        Linkage.Cell linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringTable.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType stringSiteType() {
        Class<?>[] p = { int.class, long.class };
        return MethodType.methodType(String.class, p);
    }
    
    private static String invokeSite1(int a0, long a1) {
        Linkage.Cell linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(handle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(2, null, thrown);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static String invokeSite2(int a0, long a1) {
        Linkage.Cell linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(handle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(3, null, thrown);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static String invokeSite3(int a0, long a1) {
        Linkage.Cell linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(handle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(4, null, thrown);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches the call sites used by toString.
    private static final class Linkage {

        static final AtomicReferenceArray<Cell> cells = new AtomicReferenceArray<>(5);

        static final class Cell {
            final Object value;
            final LinkageError error;

            Cell(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }

        static Cell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Cell(value, error));
            return cells.get(index);
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError linked = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linked = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(thrown.getMessage());
            }
            linked.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linked;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
