/*
 * Configures a pool-data-source database connector: it supplies the connection URL, driver class
 * name, data source class name and pool properties to the base connector's hooks. Every literal
 * string comes from an indexed lookup. Each lookupStringN method lazily links a call site through
 * a bootstrap method, then invokes it with an index and a key. The linked target Base64-decodes
 * and decrypts one entry of encryptedStrings with a DES key spec and caches the result in
 * decryptedStrings. The static initializer computes the indices and keys, allocates both
 * twelve-slot arrays and fills encryptedStrings, and it must finish before any lookup can succeed.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The factories pick the settings mode: of uses DEFAULT with no provider, while both create
 * overloads use CUSTOM, and the private constructor forwards everything to the base class.
 */
public class PoolDataSourceConfig extends AbstractDatabaseConnector {

    /**
     * Never reassigned in the shown code, so it stays 0 and getDriverClassName always asks for
     * slot 0.
     */
    private static int stringIndexE = 0;
    /**
     * The long fields become the key argument of each lookup. Several calls XOR two of them first,
     * so for example keyI ^ xorKeyK reaches the decryptor as one combined value.
     */
    private static final long keyI;
    private static final long xorKeyK;
    /**
     * The int fields become slot indices. Integer.reverse(0x80000000) moves bit 31 to bit 0, so
     * maskL is 1, and maskL & maskM is the index 1 used in buildConnectionUrl.
     */
    private static final int maskL;
    private static final int maskM;
    private static final long keyN;
    private static final int offsetO;
    private static final long keyP;
    private static final long keyR;
    private static final int offsetT;
    private static final long keyU;
    private static final long keyV;
    private static final int offsetW;
    private static final long keyY;
    private static final int offsetAb;
    private static final long keyAc;
    private static final int shiftAe;
    private static final long keyAf;
    private static final long keyAi;
    private static final int offsetAj;
    private static final long keyAl;
    private static final int maskAm;
    private static final int mask1;
    private static final long keyAo;
    private static final int offsetAp;
    private static final long keyAq;
    private static final long keyAr;
    private static final int offsetAs;
    private static final long keyAu;
    private static final int maskAw;
    private static final long keyAx;
    private static final long keyBa;
    /**
     * Both sizes evaluate to 12, one slot per index 0 through 11 that the lookup methods pass.
     */
    private static final int stringCacheSize;
    private static final int encryptedStringsSize;
    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;

    static {
        keyI = Long.reverse(1626241981953354657L);
        xorKeyK = Long.reverse(-5044031582654955520L);
        maskL = Integer.reverse(-2147483648);
        // The pattern a >>> n | a << ~n + 1 is a rotate right by n, since ~n + 1 equals -n and
        // Java uses only the low five bits of an int shift count. 192 is a multiple of 32, so -1
        // stays -1.
        maskM = -1 >>> 192 | -1 << ~192 + 1 & ~0;
        keyN = Long.reverse(-6011862986067006559L);
        offsetO = Integer.reverse(1073741824);
        keyP = Long.reverse(1626241981953354657L);
        keyR = Long.reverse(-5044031582654955520L);
        offsetT = Integer.reverse(-1073741824);
        keyU = Long.reverse(1626241981953354657L);
        keyV = Long.reverse(-5044031582654955520L);
        // 8388608 has only bit 23 set. 85 mod 32 is 21, so the right shift gives 4, while the left
        // shift by 11 pushes the bit past bit 31 and adds nothing, leaving offsetW = 4.
        offsetW = 8388608 >>> 85 | 8388608 << ~85 + 1 & ~0;
        keyY = Long.reverse(-6011862986067006559L);
        offsetAb = 83886080 >>> 216 | 83886080 << ~216 + 1;
        keyAc = Long.reverse(-6011862986067006559L);
        shiftAe = 24 >>> 98 | 24 << -98 & ~0;
        keyAf = Long.reverse(1626241981953354657L);
        keyAi = Long.reverse(-5044031582654955520L);
        offsetAj = Integer.reverse(-536870912);
        keyAl = Long.reverse(-6011862986067006559L);
        maskAm = Integer.reverse(268435456);
        mask1 = -1 >>> 89 | -1 << ~89 + 1;
        keyAo = Long.reverse(-6011862986067006559L);
        offsetAp = Integer.reverse(-1879048192);
        keyAq = Long.reverse(1626241981953354657L);
        keyAr = Long.reverse(-5044031582654955520L);
        offsetAs = Integer.reverse(1342177280);
        keyAu = Long.reverse(-6011862986067006559L);
        maskAw = 184549376 >>> 216 | 184549376 << ~216 + 1 & ~0;
        keyAx = Long.reverse(1626241981953354657L);
        keyBa = Long.reverse(-5044031582654955520L);
        // 805306368 has bits 28 and 29 set, and reversing moves them to bits 3 and 2, giving 12.
        stringCacheSize = Integer.reverse(805306368);
        // 50331648 has bits 24 and 25 set. Rotating right by 214 mod 32 = 22 lands them on bits 2
        // and 3, also 12.
        encryptedStringsSize = 50331648 >>> 214 | 50331648 << ~214 + 1;
        // Both arrays must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings and would otherwise hit a NullPointerException inside the static
        // initializer.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initEncryptedStrings();
    }

    // Bootstrap for the string call sites: binds each one to the decrypting method.
    private static Object createBootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        // Resolves a static method of this class with the descriptor built from the helper call,
        // adapts it to the requested type and wraps it in a MutableCallSite. Its (Lookup, String,
        // MethodType) to Object shape is what bootstrapType describes. Any failure becomes a
        // RuntimeException whose message carries the call-site name and type.
        try {
            MethodHandle target = caller.findStatic(
                    PoolDataSourceConfig.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA2.C("", (byte) 111, 67), PoolDataSourceConfig.class.getClassLoader())
            );
            // asType is needed because CallSiteLinkage.site rejects a site whose target type
            // differs from the requested (int, long) to String type, and invokeExact in the lookup
            // methods demands that exact type.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.F("", (byte) 111, 70) + name + StringDecoderC2.C("", (byte) 111, 67) + type.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        long desKey = -8803388664407553688L;
        // XORs with the same 64-bit mask that a applies, so both places derive keys the same way.
        long key = desKey ^ 0xd12a612de845c03eL;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Key bytes are taken big-endian. Byte 0 is the top 8 bits; for i = 1 the left shift
            // by 8 drops the top byte, so >>> 56 yields the next one, and i = 7 yields the lowest
            // byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // The IV is eight zero bytes, the same IV that a uses.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int schedulingStep = 0; schedulingStep < 1; ++schedulingStep) {
                switch (schedulingStep) {
                case 0:
                    // Fills slots 0 through 11, exactly the indices that the lookup methods pass.
                    // Each slot holds whatever the named helper returns for these arguments.
                    encryptedStrings[0] = StringDecoderC.C("", (byte) 119, 67);
                    encryptedStrings[1] = StringDecoder152.B("", (byte) 119, 66);
                    encryptedStrings[2] = StringDecoderG.A("", (byte) 119, 65);
                    encryptedStrings[3] = StringDecoderC3.C("", (byte) 119, 67);
                    encryptedStrings[4] = ConfigStrings.F("", (byte) 119, 70);
                    encryptedStrings[5] = ErrorMessages.B("", (byte) 119, 66);
                    encryptedStrings[6] = StringDecoderC3.A("", (byte) 119, 65);
                    encryptedStrings[7] = StringDecoderC.B("", (byte) 119, 66);
                    encryptedStrings[8] = StringDecoder04.E("", (byte) 119, 69);
                    encryptedStrings[9] = StringDecoder03.B("", (byte) 119, 66);
                    encryptedStrings[10] = StringDecoderC.D("", (byte) 119, 68);
                    encryptedStrings[11] = StringDecoderA.D("", (byte) 119, 68);
                    break;
                case 1:
                    encryptedStrings[0] = ConfigStrings.B("", (byte) 119, 66);
                    encryptedStrings[1] = ErrorStrings.B("", (byte) 119, 66);
                    encryptedStrings[2] = StringDecoderG.C("", (byte) 119, 67);
                    encryptedStrings[3] = StringDecoder06.A("", (byte) 119, 65);
                    encryptedStrings[4] = StringDecoderTwo.E("", (byte) 119, 69);
                    encryptedStrings[5] = StringDecoderTwo.B("", (byte) 119, 66);
                    encryptedStrings[6] = StringDecoder06.A("", (byte) 119, 65);
                    encryptedStrings[7] = StringDecoder4.D("", (byte) 119, 68);
                    encryptedStrings[8] = StringDecoderC4.F("", (byte) 119, 70);
                    encryptedStrings[9] = StringDecoderC4.E("", (byte) 119, 69);
                    encryptedStrings[10] = StringDecoder04.F("", (byte) 119, 70);
                    encryptedStrings[11] = StringDecoder15.D("", (byte) 119, 68);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderD.C("", (byte) 119, 67);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderG.A("", (byte) 119, 65);
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged. Escaping the static initializer, a
            // non-Error throwable is reported by the JVM as ExceptionInInitializerError, and the
            // class is then unusable.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected String buildConnectionUrl(ServerEntry entry) {
        // Concatenates slot 1, host, slot 2, port, slot 3, database in that order. offsetO =
        // reverse(0x40000000) = 2, and offsetT = reverse(0xC0000000) = 3, since bits 31 and 30
        // move to bits 0 and 1.
        return lookupString0(maskL & maskM, keyN) + entry.getHost() + lookupString1(offsetO, keyP ^ keyR) + entry.getPort() + lookupString2(offsetT, keyU ^ keyV) + entry.getDatabase();
    }

    public static PoolDataSourceConfig of(PluginWrapper<?> plugin, ServerEntry entry) {
        // Passes a null provider, so DEFAULT-mode instances never carry custom Hikari settings.
        return new PoolDataSourceConfig(plugin, entry, null, SettingsMode.DEFAULT);
    }

    @Override
    protected String getDriverClassName() {
        // Slot 0; keyI ^ xorKeyK is the key handed to the decryptor for it.
        return lookupString3(stringIndexE, keyI ^ xorKeyK);
    }

    private PoolDataSourceConfig(PluginWrapper<?> plugin, ServerEntry entry, Consumer<HikariConfig> provider, SettingsMode mode) {
        super(DatabaseKinds.POOL_DATA_SOURCE, plugin, entry, provider, mode);
    }

    @Override
    protected void applyTimeoutProperty(Properties props, boolean startup) {
        // The base class fills the properties first, and then the entries named by slots 10 and 11
        // are removed. offsetAs = reverse(0x50000000) = 10, and maskAw rotates 0x0B000000 right by
        // 24 to 11. Removing an absent key from Properties does nothing.
        super.applyTimeoutProperty(props, startup);
        props.remove(lookupString4(offsetAs, keyAu));
        props.remove(lookupString5(maskAw, keyAx ^ keyBa));
    }

    public static PoolDataSourceConfig create(PluginWrapper<?> plugin, ServerEntry entry, Consumer<HikariConfig> provider) {
        // CUSTOM mode with the caller's provider, which may be null.
        return new PoolDataSourceConfig(plugin, entry, provider, SettingsMode.CUSTOM);
    }

    public static PoolDataSourceConfig create(PluginWrapper<?> plugin, ServerEntry entry) {
        // Delegates with a null provider but, unlike of, keeps CUSTOM mode.
        return create(plugin, entry, null);
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap method.
    private static String a(final int index, long desKeyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with 93 and the shared mask before use.
        long key = desKeyLong ^ 93L ^ 0xd12a612de845c03eL;
        // The cache is keyed by index only, so the first call for an index decides the decrypted
        // text, and later calls return it whatever key they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException with a helper-supplied message.
                throw new RuntimeException(StringDecoderC4.E("", (byte) 96, 69));
            }

            // The same big-endian byte extraction as in initEncryptedStrings, so equal longs give
            // equal DES keys.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and reads the bytes as UTF-8. The
            // declared checked crypto exceptions reach the lookup callers unchanged through
            // CallSiteLinkage.pass.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    protected void configurePool(HikariConfig config, ServerEntry entry) {
        // Slot 4 gives the data source class, since offsetW = 4. Slots 5 to 9 key the host, port,
        // database, user and password properties: offsetAb rotates 0x05000000 right by 24 to 5,
        // shiftAe rotates 24 right by 2 to 6, offsetAj = reverse(0xE0000000) = 7, maskAm & mask1 =
        // 8 & -1 = 8, and offsetAp = reverse(0x90000000) = 9.
        config.setDataSourceClassName(lookupString6(offsetW, keyY));
        config.addDataSourceProperty(lookupString7(offsetAb, keyAc), entry.getHost());
        // The port is converted with Integer.toString so that every property value passed here is
        // a String.
        config.addDataSourceProperty(lookupString8(shiftAe, keyAf ^ keyAi), Integer.toString(entry.getPort()));
        config.addDataSourceProperty(lookupString9(offsetAj, keyAl), entry.getDatabase());
        config.addDataSourceProperty(lookupString10(maskAm & mask1, keyAo), entry.getUser());
        config.addDataSourceProperty(lookupString11(offsetAp, keyAq ^ keyAr), entry.getPassword());
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, is thrown without a
     * throws clause. The return type lets callers write throw sneakyThrow(e) so that the compiler
     * sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable caughtThrowable) throws T {
        throw (T) caughtThrowable;
    }

    private static String lookupString0(int index, long key) {
        // On first use, cell 0 is linked by running the bootstrap with this class's lookup and the
        // (int, long) to String type. A LinkageError is stored instead, so every later call
        // rethrows it rather than retrying.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the String cast and the int and long argument types to match the
            // site type exactly, or it throws WrongMethodTypeException. Any throwable from the
            // target, including the crypto exceptions from a, is passed on as is.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that all eleven lookup methods share, so the
        // reflective lookup happens at most once per successful race.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PoolDataSourceConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to a LinkageError first, because a cell can only
                // store a LinkageError.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter and return types of createBootstrapCallSite.
        final Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType lookupType() {
        // Matches the parameters of a and is the type that CallSiteLinkage.site checks the linked
        // target against.
        final Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String lookupString1(int index, long key) {
        // Same steps as lookupString0, but on cell 2. Each lookupStringN uses cell N + 1, and
        // these numbers must stay distinct so that no two methods share a site.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString2(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString3(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString4(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString5(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString6(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString7(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString8(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString9(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString10(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String lookupString11(int index, long key) {
        // The last lookup uses cell 12, the highest of the 13 cells in CallSiteLinkage.cells.
        CallSiteLinkage link = CallSiteLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    // One lazily linked call site or handle per cell; a linkage failure is kept and rethrown on every use.
    private static final class CallSiteLinkage {

        /**
         * Cell 1 holds the bootstrap handle, and cells 0 and 2 to 12 hold the call sites of
         * lookupString0 to lookupString11.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(13);

        /**
         * The linked object, either a CallSite or a MethodHandle; it is only returned when error
         * is null.
         */
        final Object value;

        /**
         * A linkage failure that get rethrows on each use.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored entry wins. A thread that loses the
            // race discards its own entry and returns the winner, so all callers of a cell see one
            // site or one error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same cached error instance is rethrown on every call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the MethodType, in bootstrap order,
                // so arguments[2] is the requested type.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // The linked target must have exactly the requested type, or invokeExact at the
                // call site would fail later.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // invoke on identity(Class) converts the bootstrap result to the class in
                // arguments[2]. An incompatible result raises ClassCastException, which the catch
                // below wraps in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly. Otherwise the default is
            // IncompatibleClassChangeError, replaced by the matching error for an
            // IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) out = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) out = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) out = new NoSuchFieldError(error.getMessage());
            // The underlying cause is kept if present, or else the reflective exception itself, so
            // the stack trace still shows what failed.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Works the same way as sneakyThrow: it rethrows any throwable unchanged and never
            // returns, and the return type exists only so callers can write throw pass(error).
            throw (T) error;
        }
    }
}
