package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AntibotEventHandler
implements CommandListener {
    private final AntiBotContext services;
    private final AntibotBukkit plugin;
    private static int chatCancelFlag;
    private static int commandCancelFlag;
    private static long joinErrorKeyMask;
    private static long joinErrorKey;
    private static long stringKeySeed;
    private static int decodedCount;
    private static int commandCheckFlag;
    private static String[] encodedStrings;
    private static long kickMessageKey;
    private static int kickMessageIndex;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static int reportArgCount;
    private static int chatCheckFlag;
    private static int joinErrorIndex = 0 >>> 229 | 0 << ~229 + 1;

    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent playerQuitEvent) {
        this.services.getProfile().quit(this.services.getPlayerFactory().wrap(playerQuitEvent.getPlayer()));
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 1L ^ 0x177CFDE8C7268D8L;
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(MethodDescriptorParser.decodeB("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04df\u04dd\u04eb\u04da\u04df\u04ea\u04ef\u04cd\u04c9\u04cf\u04e4\u04d4\u04e3\u04d6\u04e6", (byte)74, 66));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i2 = 1; i2 < 8; ++i2) {
                byArray[i2] = (byte)(l2 << i2 * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            AntibotEventHandler.decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(AntibotEventHandler.encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return AntibotEventHandler.decodedStrings[n];
    }

    @EventHandler(priority=EventPriority.LOW)
    public void onPlayerCommand(PlayerCommandPreprocessEvent playerCommandPreprocessEvent) {
        if (playerCommandPreprocessEvent.isCancelled()) {
            return;
        }
        PlatformPlayer platformPlayer = this.services.getPlayerFactory().wrap(playerCommandPreprocessEvent.getPlayer());
        CheckResult string = this.services.getProfile().check(platformPlayer, playerCommandPreprocessEvent.getMessage(), commandCheckFlag != 0);
        if (string != null) {
            playerCommandPreprocessEvent.setCancelled(commandCancelFlag != 0);
            String string2 = string.getText();
            if (string2 != null) {
                platformPlayer.log(string2);
            }
        }
    }

    @Generated
    public AntibotEventHandler(AntiBotContext antiBotContext, AntibotBukkit antibotBukkit) {
        this.services = antiBotContext;
        this.plugin = antibotBukkit;
    }

    // Bootstrap for the dynamic call sites; links them to the decrypt method above.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotEventHandler.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(KeyStrings.decodeE("\u04fc\u051e\u0520\u0500\u0524\u0543\u053b\u0551\u053d\u050c\u054a\u0540\u054e\u0548\u0511\u0536\u0558\u0557\u054f\u0555\u054f\u0524", (byte)24, 69), AntibotEventHandler.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(KeyStrings.decodeB("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u047b\u0479\u0487\u0476\u047b\u0486\u048b\u0469\u0465\u046b\u0480\u0470\u047f\u0472\u0482\u010b", (byte)24, 66) + string + ArrayStringHelper.decodeC("\u0437", (byte)24, 67) + methodType.toString(), exception);
        }
    }

    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent playerJoinEvent) {
        Player player = playerJoinEvent.getPlayer();
        try {
            this.services.getProfile().join(this.services.getPlayerFactory().wrap(player));
        }
        catch (Exception exception) {
            ErrorReporter.report(AntibotEventHandler.decryptJoinError(joinErrorIndex, joinErrorKey ^ joinErrorKeyMask), exception, new Object[reportArgCount]);
            player.kickPlayer(AntibotEventHandler.decryptKickMessage(kickMessageIndex, kickMessageKey));
        }
    }

    @EventHandler(priority=EventPriority.LOW)
    public void onAsyncChat(AsyncPlayerChatEvent asyncPlayerChatEvent) {
        if (asyncPlayerChatEvent.isCancelled()) {
            return;
        }
        PlatformPlayer platformPlayer = this.services.getPlayerFactory().wrap(asyncPlayerChatEvent.getPlayer());
        CheckResult string = this.services.getProfile().check(platformPlayer, asyncPlayerChatEvent.getMessage(), chatCheckFlag != 0);
        if (string != null) {
            asyncPlayerChatEvent.setCancelled(chatCancelFlag != 0);
            String string2 = string.getText();
            if (string2 != null) {
                platformPlayer.log(string2);
            }
        }
    }

    // Prepares the cipher and fills the table of encoded strings.
    private static void initStrings() {
        try {
            AntibotEventHandler.stringKeySeed = -4709658239613688039L;
            long l = AntibotEventHandler.stringKeySeed ^ 0x177CFDE8C7268D8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i3 = 1; i3 < 8; ++i3) {
                byArray[i3] = (byte)(l << i3 * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int i4 = 0; i4 < 1; ++i4) {
                switch (i4) {
                    case 0: {
                        AntibotEventHandler.encodedStrings[0] = StringDecoder14.decodeB("\u0164\u01ae\u016a\u01a2\u01a2\u0182\u019f\u01a9\u01a1\u019d\u0170\u0194\u0173\u0182\u0196\u0191\u016e\u0194\u018b\u01ab\u0192\u0198\u018a\u01b1\u017c\u01c4\u01bc\u0194\u0191\u01c3\u01b5\u01a9\u01c7\u019d\u01ae\u01ba\u01a3\u01cb\u01c4\u01a2\u01c6\u01c2\u018d\u0197\u01c1\u01c8\u01d7\u01cd\u01dd\u01c9\u01ad\u01db\u01e0\u01a1\u01c2\u019e\u01d3\u01e6\u01b8\u01b9\u01c4\u01b6\u01e1\u01e7\u01a8\u01c7\u01e5\u01a5\u01de\u01aa\u01a4\u01a9\u01ea\u01b2\u01b4\u01f2\u01eb\u01af\u01f0\u01ea\u01cd\u01d9\u01d0\u01c8\u01d4\u01d9\u01c6\u01c7", (byte)90, 66);
                        AntibotEventHandler.encodedStrings[1] = StringCipher.decodeB("\u0166\u019b\u019a\u019a\u018d\u016b\u01af\u01b4\u016d\u01a5\u01b2\u01b1\u0178\u0178\u01b3\u0188\u01b1\u0186\u0195\u01b3\u0177\u01ad\u01ab\u01ad\u0191\u0184\u01bc\u01bc\u01b4\u019c\u01b4\u019a\u01bf\u0188\u01aa\u01ae\u018a\u01ce\u019c\u01cf\u018f\u0192\u0192\u01cc\u01d9\u01b1\u01cf\u01d6\u0197\u01d1\u01ae\u01dd\u01d8\u01c0\u01de\u01ad\u01e5\u01a4\u01b0\u01c4\u01dc\u01e7\u01ca\u01cb\u01df\u01db\u01e2\u01cd\u01a6\u01ea\u01e2\u01dd\u01af\u01a7\u01e9\u01ee\u01f8\u01ce\u01cd\u01ea\u01e8\u01d6\u01cb\u01be\u01f8\u01d9\u01c6\u01c7", (byte)90, 66);
                        break;
                    }
                    case 1: {
                        AntibotEventHandler.encodedStrings[0] = ExceptionMessages.decodeF("\u0547\u0591\u054d\u0585\u0585\u0565\u0582\u058c\u0584\u0580\u0553\u0577\u0556\u0565\u0579\u0574\u0551\u0577\u056e\u058e\u0575\u057b\u056d\u0594\u055f\u05a7\u059f\u0577\u0574\u05a6\u0598\u058c\u05aa\u0580\u0591\u059d\u0586\u05ae\u05a7\u0585\u05a9\u05a5\u0570\u057a\u05a4\u05ab\u05ba\u05b0\u05c0\u05ac\u0590\u05be\u05c3\u0584\u05a5\u0581\u05b6\u05c9\u059b\u059c\u05a7\u0599\u05c4\u05ca\u058b\u05aa\u05c8\u0588\u05c1\u058d\u0587\u058c\u05cd\u0595\u0595\u05b8\u05d6\u0597\u05bb\u05d4\u0596\u05d3\u05b6\u05b5\u05d0\u05ac\u05a9\u05aa", (byte)90, 70);
                        AntibotEventHandler.encodedStrings[1] = StringDecoder19.decodeF("\u0549\u057e\u057d\u057d\u0570\u054e\u0592\u0597\u0550\u0588\u0595\u0594\u055b\u055b\u0596\u056b\u0594\u0569\u0578\u0596\u055a\u0590\u058e\u0590\u0574\u0567\u059f\u059f\u0597\u057f\u0597\u057d\u05a2\u056b\u058d\u0591\u056d\u05b1\u057f\u05b2\u0572\u0575\u0575\u05af\u05bc\u0594\u05b2\u05b9\u057a\u05b4\u0591\u05c0\u05bb\u05a3\u05c1\u0590\u05c8\u0587\u0593\u05a7\u05bf\u05ca\u05ad\u05ae\u05c2\u05be\u05c5\u05b0\u0589\u05cd\u05c5\u05c0\u0592\u058a\u05ce\u05cc\u05a9\u059a\u0597\u05c8\u05c9\u0592\u05ae\u05d1\u059d\u05d7\u05b5\u05bc\u05d8\u05e8\u059f\u05c0\u05eb\u05e5\u05dc\u05ad", (byte)90, 70);
                        break;
                    }
                    case 2: {
                        AntibotEventHandler.encodedStrings[0] = StringDecoder19.decodeD("\u0527\u053d\u053f\u0514\u0500\u0510\u0518\u051e\u050c\u0513\u0527\u04fe\u0520\u0517\u0522\u052a\u0528\u051d\u0537\u050b\u0502\u053f\u0516\u0517", (byte)90, 68);
                        break;
                    }
                    case 4: {
                        AntibotEventHandler.encodedStrings[0] = StringDecoder14.decodeD("\u0517\u050d\u051c\u051b\u051b\u04ff\u051d\u04fb\u0539\u050e\u050e\u050b", (byte)90, 68);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw AntibotEventHandler.rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptJoinError(int n, long l) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(AntibotEventHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", AntibotEventHandler.decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotEventHandler.class, "c", AntibotEventHandler.bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptKickMessage(int n, long l) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(AntibotEventHandler.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", AntibotEventHandler.decryptType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    static {
        joinErrorKey = Long.reverse(-7429344590463253123L);
        joinErrorKeyMask = Long.reverse(Long.MIN_VALUE);
        reportArgCount = Integer.reverse(0);
        kickMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        kickMessageKey = Long.reverse(1794027446391522685L);
        chatCheckFlag = Integer.reverse(0);
        chatCancelFlag = Integer.reverse(Integer.MIN_VALUE);
        commandCheckFlag = (256 >>> 168 | 256 << -168) & ~0;
        commandCancelFlag = (134217728 >>> 91 | 134217728 << -91) & ~0;
        decodedCount = Integer.reverse(1073741824);
        encodedCount = 1 >>> 127 | 1 << ~127 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        AntibotEventHandler.initStrings();
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object t = methodHandle.invokeWithArguments(objectArray);
                if (!(t instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)t).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return t;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
