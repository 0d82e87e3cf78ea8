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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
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
import lombok.Setter;

public class ConnectionTracker {

    @Getter
    private String label;
    @Getter
    private byte tag;
    @Getter
    @Setter
    private byte mode = (byte) -1;
    @Getter
    @Setter
    private ConnectionState state = ConnectionState.INITIAL;
    @Getter
    @Setter
    private long stamp;
    private long lastEventTime;
    private int moveCount;
    private final AtomicBoolean flag = new AtomicBoolean();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile long lastCount;
    @Getter
    @Setter
    private boolean active;
    @Getter
    private volatile long lastSeen;
    //indique le pseudo associé à la connexion pour détecter les variations de pseudos
    @Getter
    private String playerName;
    private long nameTime;
    @Getter
    private int streak;
    private long deadline;
    @Getter
    private Snapshot lastSnapshot;
    @Nullable
    private Set<BotCheckSession> listeners;
    public static final int limit = 152;
    @Nullable
    private BoundedStringSet holder;

    public boolean consumeFlag() {
        return !flag.getAndSet(true);
    }

    public synchronized BoundedStringSet getHolder() {
        if (holder == null) {
            holder = new BoundedStringSet();
        }
        return holder;
    }

    public void setLabel(final String label, final byte tag) {
        this.label = label;
        this.tag = tag;
        this.state = ConnectionState.LABELED;
    }

    public int registerEvent(final long now) {
        if (now - this.lastEventTime >= GuardSettings.MOVE_INTERVAL.getValue()) {
            moveCount = 1;
        } else {
            moveCount += 1;
        }
        this.lastEventTime = now;
        return moveCount;
    }

    public void reset() {
        this.deadline = 0;
        this.lastSnapshot = null;
    }

    public void resetFlag() {
        flag.set(false);
    }

    public void touch() {
        this.lastSeen = System.currentTimeMillis();
    }

    public void dispatch(final Snapshot snapshot, final long now) {
        if (this.deadline == 0 && this.listeners != null) {
            this.listeners.forEach(listener -> listener.report(MessageTemplates.SNAPSHOT_PENDING.format(
                new Object[] {snapshot.describe()})));
        }
        this.deadline = now + GuardSettings.PENDING_TIMEOUT.getValue();
        this.lastSnapshot = snapshot;
    }

    public void resetTime() {
        this.lastSeen = -1L;
    }

    private static final long streakWindow = 60000L;
    private static final int streakReset = 1;
    private static final int streakStep = 1;

    public boolean updateName(final String name, final long now) {
        if (!name.equals(this.playerName)) {
            if (now - this.nameTime > streakWindow) {
                this.streak = streakReset;
            } else {
                this.streak += streakStep;
            }
            this.playerName = name;
            this.nameTime = now;
            this.mode = (byte) -1;
        } else {
            return Integer.bitCount(38) < 0;
        }
        return Integer.bitCount(4) > 0;
    }

    public boolean isPending(final long now) {
        return this.deadline != 0
            && this.deadline - now >= 0
            && this.lastSnapshot != null;
    }

    public int nextCount(final long now) {
        if (now - this.lastCount >= GuardSettings.COUNT_INTERVAL.getValue()) {
            this.lastCount = now;
            this.counter.set(1);
            return 1;
        }
        this.lastCount = now;
        return this.counter.incrementAndGet();
    }

    public int getListenerCount() {
        return this.listeners != null ? this.listeners.size() : 0;
    }

    synchronized void addListener(final BotCheckSession listener) {
        if (this.listeners == null) {
            this.listeners = new HashSet<>();
        }
        this.listeners.add(listener);
    }

    synchronized void removeListener(final BotCheckSession listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    @Override
    @Generated
    public String toString() {
        return lastSeenText(0, xoredTextSeed) + getLastSeen() + flagText(1, xoredTextSeed) + flag
            + playerNameText(2, xoredTextSeed) + getPlayerName() + nameTimeText(3, plainTextSeed) + nameTime
            + modeText(4, plainTextSeed) + getMode() + streakText(5, xoredTextSeed) + getStreak()
            + tagText(6, plainTextSeed) + getTag() + labelText(7, plainTextSeed) + getLabel()
            + lastSnapshotText(8, plainTextSeed) + getLastSnapshot() + deadlineText(9, xoredTextSeed) + deadline
            + activeText(10, plainTextSeed) + isActive() + stateText(11, xoredTextSeed) + getState()
            + listenersText(12, xoredTextSeed) + listeners + holderText(13, xoredTextSeed) + holder
            + stampText(14, xoredTextSeed) + getStamp() + lastEventTimeText(15, plainTextSeed) + lastEventTime
            + moveCountText(16, plainTextSeed) + moveCount + lastCountText(17, plainTextSeed) + lastCount
            + counterText(18, plainTextSeed) + counter + closingText(19, xoredTextSeed);
    }

    private static long initSeed;

    private static final long xoredTextSeed = Long.reverse(-6217570631462602320L)
        ^ Long.reverse(3458764513820540928L);
    private static final long plainTextSeed = Long.reverse(-7370492136069449296L);

    private static final String[] decryptedTexts = new String[20];
    private static final String[] cipherTexts = new String[20];

    // Decrypts the text table entry at the given index once and caches it.
    private static String a(final int index, final long seed)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
        InvalidKeySpecException,
        BadPaddingException, IllegalBlockSizeException {
        final long key = seed ^ 0xcL ^ 0x5025ea05d2df7fb7L;
        if (decryptedTexts[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (final Exception e) {
                throw new RuntimeException(MethodNameStrings.unscramble("", (byte) 120, 67));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedTexts[index] = new String(
                cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])),
                java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedTexts[index];
    }

    private static void initTexts() {
        try {
            initSeed = 980838691251645845L;
            final long initKey = initSeed ^ 0x5025ea05d2df7fb7L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {},
                    java.nio.charset.StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(
                new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (initKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (initKey << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        cipherTexts[0] = DescriptorDecoder2.decode("", (byte) 58, 65);
                        cipherTexts[1] = DetailMessageDecoder.unscramble("", (byte) 58, 67);
                        cipherTexts[2] = LookupMessages.unpack("", (byte) 58, 70);
                        cipherTexts[3] = ErrorFactory.reveal("", (byte) 58, 69);
                        cipherTexts[4] = ErrorStringDecoder.decode("", (byte) 58, 65);
                        cipherTexts[5] = ErrorMessageDecoder.decode("", (byte) 58, 65);
                        cipherTexts[6] = DebugTextDecoder.unmask("", (byte) 58, 66);
                        cipherTexts[7] = StringDecoder14.reveal("", (byte) 58, 69);
                        cipherTexts[8] = ConfigTextDecoder.restore("", (byte) 58, 68);
                        cipherTexts[9] = ActionStrings.decode("", (byte) 58, 65);
                        cipherTexts[10] = DetailMessageDecoder.unscramble("", (byte) 58, 67);
                        cipherTexts[11] = StringDecoderE.unscramble("", (byte) 58, 67);
                        cipherTexts[12] = ByteStringDecoder.unpack("", (byte) 58, 70);
                        cipherTexts[13] = StringDecoder06.reveal("", (byte) 58, 69);
                        cipherTexts[14] = DescriptorDecoder.unpack("", (byte) 58, 70);
                        cipherTexts[15] = BootstrapErrorPrefix.restore("", (byte) 58, 68);
                        cipherTexts[16] = StringDecoderQ.unscramble("", (byte) 58, 67);
                        cipherTexts[17] = StringDecoder10.reveal("", (byte) 58, 69);
                        cipherTexts[18] = MethodNameStrings.restore("", (byte) 58, 68);
                        cipherTexts[19] = CaptchaLogStringDecoder.unscramble("", (byte) 58, 67);
                        break;
                    case 1:
                        cipherTexts[0] = DescriptorDecoder.unmask("", (byte) 58, 66);
                        cipherTexts[1] = ErrorMessageDecoder.unpack("", (byte) 58, 70);
                        cipherTexts[2] = ConfigStringDecoder.restore("", (byte) 58, 68);
                        cipherTexts[3] = ErrorMessages.reveal("", (byte) 58, 69);
                        cipherTexts[4] = ConfigTextDecoder.unpack("", (byte) 58, 70);
                        cipherTexts[5] = ConfigStringDecoder.decode("", (byte) 58, 65);
                        cipherTexts[6] = CipherErrorMessages.restore("", (byte) 58, 68);
                        cipherTexts[7] = ReflectionNames.reveal("", (byte) 58, 69);
                        cipherTexts[8] = LookupMessages.unmask("", (byte) 58, 66);
                        cipherTexts[9] = BootstrapErrorSuffix.unmask("", (byte) 58, 66);
                        cipherTexts[10] = CipherErrorMessages.decode("", (byte) 58, 65);
                        cipherTexts[11] = HintStringDecoder.unmask("", (byte) 58, 66);
                        cipherTexts[12] = StringDecoderK.reveal("", (byte) 58, 69);
                        cipherTexts[13] = MessageDecoder.decode("", (byte) 58, 65);
                        cipherTexts[14] = FieldNameCipher.decode("", (byte) 58, 65);
                        cipherTexts[15] = MethodNameStrings.unpack("", (byte) 58, 70);
                        cipherTexts[16] = ActionStrings.restore("", (byte) 58, 68);
                        cipherTexts[17] = FailureTextDecoder.unpack("", (byte) 58, 70);
                        cipherTexts[18] = BootstrapErrorSuffix.unpack("", (byte) 58, 70);
                        cipherTexts[19] = CipherErrorMessages.restore("", (byte) 58, 68);
                        break;
                    case 2:
                        cipherTexts[0] = StringDecoderK.decode("", (byte) 58, 65);
                        break;
                    case 4:
                        cipherTexts[0] = StringDecoderE.unscramble("", (byte) 58, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Bootstrap method linking the text call sites to the static method named a.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionTracker.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("", (byte) 106, 69),
                            ConnectionTracker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.reveal("", (byte) 106, 69) + name
                    + MethodNameStrings.unmask("", (byte) 106, 66) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lastSeenText(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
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
                        .findStatic(ConnectionTracker.class, "", bootstrapType()),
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

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String flagText(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String playerNameText(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nameTimeText(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String modeText(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String streakText(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String tagText(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String labelText(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lastSnapshotText(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String deadlineText(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String activeText(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stateText(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String listenersText(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String holderText(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stampText(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lastEventTimeText(int index, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String moveCountText(int index, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lastCountText(int index, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String counterText(int index, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String closingText(int index, long seed) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Resolves and caches the dynamically linked call sites used by toString.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        kindAValue = 1;
        kindBValue = 2;
        kindDValue = 0;
        fixedIntValue = 151;
        kindCValue = 0;
        initTexts();
        kindA = (byte) ConnectionTracker.kindAValue;
        kindB = (byte) ConnectionTracker.kindBValue;
        kindD = (byte) ConnectionTracker.kindDValue;
        fixedInt = ConnectionTracker.fixedIntValue;
        kindC = (byte) ConnectionTracker.kindCValue;
        normalPriorityOrdinal = (byte) Priority.NORMAL.ordinal();
        highPriorityOrdinal = (byte) Priority.HIGH.ordinal();
    }

    private static final int kindAValue;
    public static final byte kindA;
    private static final int kindBValue;
    public static final byte kindB;
    private static final int kindDValue;
    public static final byte kindD;
    private static final int fixedIntValue;
    private static final int fixedInt;
    private static final int kindCValue;
    public static final byte kindC;
    public static final byte normalPriorityOrdinal;
    public static final byte highPriorityOrdinal;
}
