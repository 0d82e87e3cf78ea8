package com.prisarel.antibot;

import java.io.File;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ProxyDelegate implements KeyValueStore, PluginBridge<Object> {

    protected PluginBridge<?> delegate;

    @Override
    public BotCoreHandle resolve(boolean strict) {
        return delegate.resolve(strict);
    }

    public void noOp() {
    }

    public void noOpA10() {
    }

    public void noOpB7() {
    }

    public void noOpZ() {
    }

    @Override
    public AntiBotConstants getDelegateInfo() {
        return delegate.getDelegateInfo();
    }

    void setDelegate(PluginBridge<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public MessageCodec getConfig() {
        return delegate.getConfig();
    }

    @Override
    public AddressFilterRegistry getRegistry() {
        return delegate.getRegistry();
    }

    @Override
    public PlayerSession2 getManager() {
        return delegate.getManager();
    }

    @Override
    public Object getInner() {
        return delegate.getInner();
    }

    @Override
    public Object getValue(int index) {
        return delegate.getValue(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDelegateCast() {
        return (T) delegate;
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @Override
    public String getName()
    {
        return delegate.getName();
    }

    @Override
    public File getDataFile()
    {
        return delegate.getDataFile();
    }

    @Override
    public ProtectedRecord getHandler()
    {
        return delegate.getHandler();
    }

    @Override
    public void register(AbstractCommand<?> command, AbstractCommand<?>... abstractCommands)
    {
        delegate.register(command, abstractCommands);
    }

    @Override
    public void registerAll(CommandList abstractCommandList, CommandList... abstractCommandLists)
    {
        delegate.registerAll(abstractCommandList, abstractCommandLists);
    }

    @Override
    public boolean isEnabled()
    {
        return delegate.isEnabled();
    }

    @Override
    public String getLabel()
    {
        return delegate.getLabel();
    }

    public ResourceLocation[] getSlots() {
        return delegate.getManager().getHandles();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ProxyDelegate> T asSelf() {
        return (T) this;
    }

    @Override
    public String toString() {
        return delegate.getName() + separatorText(firstIndex, firstKey) + delegate.getLabel() + (delegate.getParent() == null ? emptyParentText(secondIndexBits & secondIndexMask, secondKey) : parentPrefixText(thirdIndexBits & thirdIndexMask, thirdKey) + delegate.getParent().getDisplayName() +
                parentSuffixText(fourthIndex, fourthKey ^ fourthKeyMask));
    }

    @Generated
    public ProxyDelegate() {
    }

    // ----- STRINGS DECRYPTOR -----
    // Encrypted strings are decrypted on first use and cached.

    private static long fourthKeyMask;
    private static String[] decryptedStrings;
    private static long fourthKey;
    private static long firstKey;
    private static long secondKey;
    private static long thirdKey;
    private static int secondIndexBits;
    private static String[] encryptedStrings;
    private static int secondIndexMask;
    private static int fourthIndex;
    private static int firstIndex = 0 >>> 28 | 0 << -28;
    private static int thirdIndexBits;
    private static long desKey;
    private static int decryptedCount;
    private static int encryptedCount;
    private static int thirdIndexMask;

    static {
        firstKey = Long.reverse(-6977392389592480513L);
        secondIndexBits = Integer.reverse(Integer.MIN_VALUE);
        secondIndexMask = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
        secondKey = Long.reverse(-6977392389592480513L);
        thirdIndexBits = Integer.reverse(1073741824);
        thirdIndexMask = Integer.reverse(-1);
        thirdKey = Long.reverse(-6977392389592480513L);
        fourthIndex = 96 >>> 229 | 96 << ~229 + 1;
        fourthKey = Long.reverse(-1933360806937524993L);
        fourthKeyMask = Long.reverse(8791026472627208192L);
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = (4194304 >>> 116 | 4194304 << -116) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Bootstrap method for the call sites that return decrypted strings.
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyDelegate.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.decode("\u0506\u0528\u052a\u050a\u052e\u054d\u0545\u055b\u0547\u0516\u0554\u054a\u0558\u0552\u051b\u0540\u0562\u0561\u0559\u055f\u0559\u052e",
                    (byte) 99, 67), ProxyDelegate.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.unmask("\u01a8\u01b5\u01b4\u0177\u01b7\u01b3\u01ae\u01b7\u01c2\u01b1\u017e\u01b1\u01bf\u01c6\u01bc\u01b6\u01c4\u01ca\u0186\u050b\u050b\u0511\u04f6\u0512\u0518\u051d\u0513\u04fb\u0528\u0514\u052c\u019e",
                    (byte) 99, 66) + name + SymbolDecoder.restore("\u0559", (byte) 99, 69)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given position on first use and caches it.
    private static String a(int position, long stringDecryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException  {
        stringDecryptKey ^= 0x5eL;
        stringDecryptKey ^= 0xFEF3A02C6F66CCC9L;
        if (decryptedStrings[position] == null) {
            Cipher des;
            SecretKeyFactory factory;
            try {
                des = Cipher.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (65 + 4), (byte) (7 + 76),
                        47, (byte) (3 + 64), (byte) (49 + 17), (byte) (53 + 14), (byte) (31 + 16), (byte) (36 + 44),
                        (byte) (45 + 30), (byte) (44 + 23), (byte) (66 + 17), (byte) (51 + 2), (byte) (25 + 55),
                        (byte) (60 + 37), (byte) (72 + 28), (byte) (5 + 95), (byte) (75 + 30), (byte) (100 + 10),
                        (byte) (23 + 80)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (63 + 20)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorDecoder.decode("\u049f\u04ac\u04ab\u046e\u04ae\u04aa\u04a5\u04ae\u04b9\u04a8\u0475\u04a8\u04b6\u04bd\u04b3\u04ad\u04bb\u04c1\u047d\u0802\u0802\u0808\u07ed\u0809\u080f\u0814\u080a\u07f2\u081f\u080b\u0823",
                        (byte) 45, 67));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (stringDecryptKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (stringDecryptKey << i * 8 >>> 56);
            }
            byte[] iv = new byte[8];
            des.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(iv));
            decryptedStrings[position] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[position])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[position];
    }

    private static void initEncryptedStrings() {
        try {
            desKey = -62544725042080601L;
            long keyInit = desKey;
            keyInit ^= 0xFEF3A02C6F66CCC9L;
            Cipher des = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (50 + 19),
                    (byte) (47 + 36), (byte) (31 + 16), (byte) (22 + 45), (byte) (32 + 34), (byte) (44 + 23),
                    (byte) (8 + 39), (byte) (7 + 73), 75, (byte) (37 + 30), (byte) (29 + 54), (byte) (51 + 2),
                    (byte) (16 + 64), (byte) (37 + 60), (byte) (23 + 77), (byte) (88 + 12), (byte) (84 + 21), 110,
                    (byte) (23 + 80)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), 69,
                    (byte) (20 + 63)}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyInit >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (keyInit << i * 8 >>> 56);
            }
            byte[] iv = new byte[8];
            des.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(iv));

            int chunk = 1;
            for (int counter = 0; counter < chunk; counter++) {
                switch (counter) {
                    case 0:
                        encryptedStrings[0] = KeyDecoder.reveal("\u0511\u0513\u0531\u0535\u052f\u04fc\u0503\u0524\u0548\u050a\u0502\u0510",
                                (byte) 12, 70);
                        encryptedStrings[1] = CharDecoder.unmask("\u00ff\u0107\u0106\u00dd\u00e5\u00e0\u00e6\u00d2\u00f6\u0115\u00d1\u00df",
                                (byte) 12, 66);
                        encryptedStrings[2] = GlyphDecoder.unshift("\u00e2\u0104\u00f3\u00e6\u010c\u00f5\u00e2\u010c\u0105\u00f7\u011b\u00ef\u011a\u010b\u00eb\u00ea\u0108\u00fc\u0100\u0115\u00ee\u0123\u00ea\u00eb",
                                (byte) 12, 65);
                        encryptedStrings[3] = ByteDecoder.reveal("\u053f\u04f4\u0501\u050e\u051f\u0531\u0534\u0522\u04fb\u0523\u0523\u0510",
                                (byte) 12, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ShiftDecoder.unscramble("\u040d\u0425\u040f\u0431\u040f\u041f\u0441\u042d\u0448\u0450\u0428\u0421",
                                (byte) 12, 68);
                        encryptedStrings[1] = ByteDecoder.restore("\u052a\u050b\u0530\u051a\u0513\u0531\u0521\u0516\u0539\u0508\u0506\u0510",
                                (byte) 12, 69);
                        encryptedStrings[2] = KeyDecoder.unmask("\u00e2\u0104\u00f3\u00e6\u010c\u00f5\u00e2\u010c\u0105\u00f7\u0119\u00d7\u0117\u0119\u00d6\u00f5\u00db\u0116\u00dd\u00f4\u00f9\u00ed\u00ea\u00eb",
                                (byte) 12, 66);
                        encryptedStrings[3] = KeyDecoder.decode("\u044b\u040c\u0433\u0429\u041e\u0457\u040f\u0424\u0443\u043a\u0452\u0421",
                                (byte) 12, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = MaskDecoder.reveal("\u0538\u051b\u0511\u0523\u053d\u04fc\u0512\u0518\u0514\u0528\u0502\u0510",
                                (byte) 12, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = PadDecoder.decode("\u0449\u0412\u042e\u042e\u042a\u042e\u0450\u045a\u0442\u0415\u041b\u0446\u045b\u0452\u044e\u045e\u041b\u0443\u042f\u0423\u0462\u0455\u042c\u042d",
                                (byte) 12, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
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
                        .findStatic(ProxyDelegate.class, "d", bootstrapType()), null);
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

    private static String emptyParentText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parentPrefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String parentSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
