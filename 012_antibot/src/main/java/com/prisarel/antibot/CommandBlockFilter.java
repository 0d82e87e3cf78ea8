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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandBlockFilter implements PluginListenerModule {

    private static int keyBaseA = Integer.reverse(-973078528);
    private static long errorSaltC = Long.reverse(4035225266123964416L);
    private static long decryptionKey;
    private static int decryptedLength = 12 >>> 34 | 12 << -34;
    private static int encryptedLength = Integer.reverse(-1073741824);
    private static long maskB = Long.reverse(-7519643300469852992L);
    private static int context = 101376 >>> 234 | 101376 << -234;
    private static int seedAh = Integer.reverse(-201326592);
    private static int resultStartIndex = Long.bitCount(0L);
    private static int errorMaskB = Integer.reverse(-201326592);
    private static int emptyCommandResult = Long.bitCount(0L);
    private static long maskAl = Long.reverse(4035225266123964416L);
    private static long encryptedCount = Long.reverse(-7519643300469852992L);
    private static int maxStringLength = Integer.reverse(0);
    private static int flagE = Integer.reverse(1543503872);
    private static int errorCodeB = Integer.reverse(-201326592);
    private static long maskAb = Long.reverse(4035225266123964416L);
    private static int errorCodeA = Integer.reverse(-201326592);
    private static int seedAg = Integer.reverse(0);
    private static int decodedCacheSize = (12320768 >>> 114 | 12320768 << -114) & ~0;
    private static long codeV = Long.reverse(-7519643300469852992L);
    private static int codeX = Long.bitCount(0L);
    private static int tableD = Integer.reverse(0);
    private static int markerSeedA = 0 >>> 237 | 0 << ~237 + 1;
    private static String[] decryptedStrings;
    private static int indexO = Integer.reverse(Integer.MIN_VALUE);
    private static int colorCodeB = Integer.reverse(-973078528);
    private static int decryptedCount = Long.bitCount(10485760L);
    private static int cipherKeySeed = Integer.reverse(1543503872);
    private static String[] encryptedStrings;
    private static int flagMaskA = 25344 >>> 136 | 25344 << -136;
    private static int cancelPlayerCommands = Long.bitCount(0L);
    private static int errorMaskA = (-1140850688 >>> 154 | -1140850688 << -154) & ~0;
    private static int partIndex = Integer.reverse(0);

    static {
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initEncryptedStrings();
    }

    // Named "a" because the call site bootstrap looks this method up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long adjusted = key ^ 28L ^ 0x564e4e7f95b8a8f9L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor.decodeE("", (byte) 21, 69));
            }
            byte[] material = new byte[8];
            material[0] = (byte) ((long) adjusted >>> 56);
            for (int i = 1; i < 8; i++) {
                material[i] = (byte) ((long) (adjusted << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(material)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private final Set<String> blockedCommandNames;
    private final Set<String> slashCommandNames;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (this.isBlockedCommand(event.getMessage())) {
            event.setCancelled(cancelPlayerCommands != 0);
        }
    }

    private static void initEncryptedStrings() {
        decryptionKey = 228728871006709225L;
        long shuffled = decryptionKey ^ 0x564e4e7f95b8a8f9L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte) ((long) shuffled >>> 56);
            for (int i = 1; i < 8; i++) {
                keyMaterial[i] = (byte) ((long) (shuffled << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretFactory.generateSecret(new DESKeySpec(keyMaterial)), new IvParameterSpec(new byte[8]));
            int bucket = 1;
            for (int i = 0; i < bucket; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringTableA.decodeC("", (byte) 61, 67);
                        encryptedStrings[1] = StringTableA.decodeC("", (byte) 61, 67);
                        encryptedStrings[2] = StringTableB.decodeD("", (byte) 61, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringTableC.decodeC("", (byte) 61, 67);
                        encryptedStrings[1] = StringTableD.decodeE("", (byte) 61, 69);
                        encryptedStrings[2] = StringTableE.decodeD("", (byte) 61, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTableE.decodeB("", (byte) 61, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringTableD.decodeD("", (byte) 61, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandBlockFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TypeDescriptors.decodeF("", (byte) 126, 70), CommandBlockFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decodeF("", (byte) 126, 70) + kind + LinkageMessages.decodeF("", (byte) 126, 70) + type.toString(), e);
        }
    }

    @Override
    public void register2(Object holder) {
        PluginListenerModule.super.register2(holder);
        PluginHost pluginContext = (PluginHost) holder;
        if (CommandMatcher.matches(stringSite0(maxStringLength, codeV ^ errorSaltC), new String[codeX])) {
            pluginContext.registerListener(new ReadOnlySet(this.blockedCommandNames), new EventPriorityTable[resultStartIndex]);
        }
        if (CommandMatcher.matches(stringSite1(indexO, maskB ^ maskAb), new String[tableD])) {
            pluginContext.registerListener(new ReadOnlySetWrapper(this.blockedCommandNames), new EventPriorityTable[markerSeedA]);
        }
    }

    public CommandBlockFilter(PluginHost adapter) {
        String pluginId = adapter.getPluginId().toLowerCase(Locale.ENGLISH);
        String serverId = adapter.getConfigManager().getConfig().getServerId().toLowerCase(Locale.ENGLISH);
        String slotA = pluginId + (char) context;
        String slotB = pluginId + serverId + (char) colorCodeB;
        String slotC = pluginId + (char) cipherKeySeed + pluginId + (char) keyBaseA;
        String slotD = pluginId + (char) flagE + pluginId + serverId + (char) flagMaskA;
        this.blockedCommandNames = ImmutableSets.of(slotA, slotB, slotC, slotD);
        this.slashCommandNames = ImmutableSets.of((char) errorCodeA + slotA, (char) errorMaskA + slotB, (char) errorCodeB + slotC, (char) errorMaskB + slotD);
    }

    private boolean isBlockedCommand(String message) {
        if (!message.isEmpty()) {
            if (message.charAt(seedAg) != seedAh) {
                message = (char) decodedCacheSize + message;
            }

            String[] parts = message.split(stringSite2(decryptedCount, encryptedCount ^ maskAl));

            if (parts.length > 0) {
                String baseCommand = parts[partIndex].toLowerCase(Locale.ENGLISH);
                return this.slashCommandNames.contains(baseCommand);
            }
        }
        return emptyCommandResult != 0;
    }

    private static int cancelServerCommands = Integer.reverse(0);

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        if (event instanceof Cancellable) {
            if (this.isBlockedCommand(event.getCommand())) {
                event.setCancelled(cancelServerCommands != 0);
            }
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CommandBlockFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String stringSite0(int encoded, long key) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite1(int encoded, long key) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite2(int encoded, long key) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

}
