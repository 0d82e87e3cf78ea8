package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.PlayerAvailableCommandsEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;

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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CommandFilter implements VelocityLoaderRegistrar {

    private static int commandCharIndex;
    private static int commandPrefixChar;
    private static int trailingChar;
    private static int removeSuggestionFlag;
    private static int suffixChar = (6488064 >>> 16 | 6488064 << -16) & ~0;
    private static int moduleSuffixChar;
    private static int decodedCount;
    private static String[] decodedStrings;
    private static int aliasSuffixChar;
    private static int encodedCount;
    private static int unprefixedResult;
    private static int noMatchFlag;
    private final Set<String> exactCommands;
    private static int firstCharIndex;
    private static int namespaceChar = (7424 >>> 135 | 7424 << -135) & ~0;
    private static int separatorMask;
    private static long separatorKey;
    private static long stringSeed;
    private final String prefix;
    private static int prefixChar;
    private static int removeFlag;
    private static int moduleNamespaceChar;
    private static int firstModuleIndex;
    private static String[] encodedStrings;
    private static int leadingChar;
    private final Set<String> prefixedCommands;
    private static int matchFlag;
    private static int keepFlag;
    private static int slashChar;
    private static int moduleAliasSuffixChar;
    private static int subPrefixChar;
    private static int emptyResult;
    private static int separatorIndex;
    private static int labelIndex;
    private static int keepSuggestionFlag;

    // Obfuscated character codes, indices and flags used by the filters
    static {
        aliasSuffixChar = Integer.reverse(-973078528);
        firstModuleIndex = Integer.reverse(0);
        moduleSuffixChar = (25952256 >>> 50 | 25952256 << ~50 + 1) & ~0;
        moduleNamespaceChar = -1610612733 >>> 60 | -1610612733 << ~60 + 1;
        moduleAliasSuffixChar = Integer.reverse(-973078528);
        firstCharIndex = (0 >>> 57 | 0 << -57) & ~0;
        slashChar = (98566144 >>> 85 | 98566144 << -85) & ~0;
        emptyResult = Integer.reverse(0);
        commandCharIndex = Integer.reverse(0);
        commandPrefixChar = (12320768 >>> 114 | 12320768 << ~114 + 1) & ~0;
        unprefixedResult = Integer.reverse(0);
        separatorIndex = (0 >>> 196 | 0 << -196) & ~0;
        separatorMask = -1 >>> 66 | -1 << -66;
        separatorKey = Long.reverse(305227932702114603L);
        labelIndex = (0 >>> 45 | 0 << ~45 + 1) & ~0;
        matchFlag = (16384 >>> 78 | 16384 << -78) & ~0;
        noMatchFlag = (0 >>> 228 | 0 << -228) & ~0;
        subPrefixChar = 29 >>> 191 | 29 << ~191 + 1;
        removeFlag = Integer.reverse(Integer.MIN_VALUE);
        keepFlag = Integer.reverse(0);
        leadingChar = (-1140850688 >>> 154 | -1140850688 << -154) & ~0;
        trailingChar = (30408704 >>> 147 | 30408704 << ~147 + 1) & ~0;
        removeSuggestionFlag = Integer.reverse(Integer.MIN_VALUE);
        keepSuggestionFlag = (0 >>> 213 | 0 << ~213 + 1) & ~0;
        prefixChar = Integer.reverse(-201326592);
        decodedCount = 536870912 >>> 61 | 536870912 << -61;
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Subscribe(order=PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent tabCompleteEvent) {
        List<String> list = tabCompleteEvent.getSuggestions();
        if (list.isEmpty()) return;
        String string = tabCompleteEvent.getPartialMessage().trim();
        if (!string.isEmpty()) {
            if (string.charAt(firstCharIndex) != slashChar) return;
        }
        list.removeIf(suggestion -> !suggestion.startsWith((char) leadingChar + prefix + (char) trailingChar)
                && !isAllowed(suggestion) ? (keepSuggestionFlag & 1) != 0 : (removeSuggestionFlag & 1) != 0);
    }

    // Loads the encrypted string table
    private static void initStrings() {
        try {
            stringSeed = -3116143427532211163L;
            long seed = stringSeed ^ 0x65f7a8a39fe32329L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (seed << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoder.decode("", (byte) 81, 70);
                        break;
                    case 1:
                        encodedStrings[0] = TextDecoder.decode("", (byte) 81, 66);
                        break;
                    case 2:
                        encodedStrings[0] = LabelDecoder.decode("", (byte) 81, 69);
                        break;
                    case 4:
                        encodedStrings[0] = NameDecoder.decode("", (byte) 81, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 5L ^ 0x65f7a8a39fe32329L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 107, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (seed << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private boolean isAllowed(String string) {
        if (string.isEmpty()) return emptyResult != 0;
        if (string.charAt(commandCharIndex) != commandPrefixChar) return unprefixedResult != 0;
        String[] stringArray = string.split(CommandFilter.decryptSite(separatorIndex & separatorMask, separatorKey));
        if (stringArray.length <= 0) return (noMatchFlag & 1) != 0;
        if (this.prefixedCommands.contains(stringArray[labelIndex].toLowerCase(Locale.ENGLISH))) return (matchFlag & 1) != 0;
        return (noMatchFlag & 1) != 0;
    }

    // Bootstrap method that links the string lookup call site
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CommandFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 18, 70), CommandFilter.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(TextDecoder.decodeMessage("", (byte) 18, 69) + string + FormatDecoder.decode("", (byte) 18, 65) + methodType.toString(), exception);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decryptSite(int index, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(CommandFilter.decryptHandle(), MethodHandles.lookup(), "", CommandFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    @Subscribe(order=PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent commandExecuteEvent) {
        if (!this.isAllowed(commandExecuteEvent.getCommand())) return;
        commandExecuteEvent.setResult(CommandExecuteEvent.CommandResult.allowed());
    }

    public CommandFilter(AbstractVelocityBootstrap abstractVelocityBootstrap) {
        this.prefix = abstractVelocityBootstrap.getVersion().toLowerCase(Locale.ENGLISH);
        HashSet<String> hashSet = new HashSet<String>();
        hashSet.add(this.prefix + (char) suffixChar);
        hashSet.add(this.prefix + (char) namespaceChar + this.prefix + (char) aliasSuffixChar);
        CipherSettings[] cipherSettingsArray = CipherSettings.values();
        int count = cipherSettingsArray.length;
        int index = firstModuleIndex;
        while (index < count) {
            CipherSettings cipherSettings = cipherSettingsArray[index];
            String string = cipherSettings.getLabel();
            String string2 = string.toLowerCase(Locale.ENGLISH);
            hashSet.add(this.prefix + string2 + (char) moduleSuffixChar);
            hashSet.add(this.prefix + (char) moduleNamespaceChar + this.prefix + string2 + (char) moduleAliasSuffixChar);
            index++;
        }
        this.exactCommands = WrappedSet.wrap(hashSet);
        this.prefixedCommands = WrappedSet.wrap((Set)hashSet.stream().map(command -> (char) prefixChar + command).collect(Collectors.toSet()));
    }

    private static MethodHandle decryptHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CommandFilter.class, "", CommandFilter.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    @Subscribe(order=PostOrder.EARLY)
    public void onCommandsAvailable(PlayerAvailableCommandsEvent playerAvailableCommandsEvent) {
        playerAvailableCommandsEvent.getRootNode().getChildren().removeIf(node -> {
            String string = node.getName().toLowerCase(Locale.ENGLISH);
            return !string.startsWith(prefix + (char) subPrefixChar) && !exactCommands.contains(string)
                    ? (keepFlag & 1) != 0 : (removeFlag & 1) != 0;
        });
    }

    // Lazily linked call site and method handle cells
    private static final class Linkage {
        final Object value;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final LinkageError error;

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object made = methodHandle.invokeWithArguments(objectArray);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(objectArray[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }
}
