package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public class StringTable extends AbstractCheck<AntiBotPlugin> {
    static int spareIndex;
    static int usageIndex;
    static String[] encodedStrings;
    static long spareKey;
    static int nameIndex = (0 >>> 33 | 0 << -33) & ~0;
    static long firstAliasKey;
    static long usageKey;
    static String[] decodedStrings;
    static int firstAliasSlot;
    static long secondAliasKey;
    static long firstAliasMask;
    static int firstAliasIndex;
    static int spareMask;
    static int usageMask;
    static int aliasCount;
    static int secondAliasIndex;
    static long nameKey = Long.reverse(-769416266734355527L);
    static int secondAliasSlot;

    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringTable.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 67, 65), StringTable.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Decoder10.decode("",
                    (byte) 67, 69) + name + Decoder15.decode("", (byte) 67, 67)
                    + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given slot once (DES, key derived from the seed) and caches it.
    private static String decodeEntry(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x2dL ^ 0x7ce431f95e3f1fb5L;
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.decode("",
                        (byte) 109, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    public StringTable() {
        super(stringSite149(nameIndex, nameKey));
        setup();
        String[] aliases = new String[aliasCount];
        aliases[firstAliasSlot] = stringSite150(firstAliasIndex, firstAliasKey ^ firstAliasMask);
        aliases[secondAliasSlot] = stringSite151(secondAliasIndex, secondAliasKey);
        setAliases(aliases);
        setUsage(stringSite152(usageIndex & usageMask, usageKey));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each string site links its call site once through the bootstrap handle and caches it (or the linkage error).
    private static String stringSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
                        .findStatic(StringTable.class, "", bootstrapType()),
                        null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite13(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite14(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite15(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite16(int p0, long p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite17(int p0, long p1) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite18(int p0, long p1) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite19(int p0, long p1) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite20(int p0, long p1) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite21(int p0, long p1) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
