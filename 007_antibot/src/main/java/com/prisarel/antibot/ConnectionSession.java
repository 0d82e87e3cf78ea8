package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class ConnectionSession {

    @Getter private final String name;
    @Getter private final String address;
    @Getter private final RingHistory ipTracker = new RingHistory();
    @Getter private final RingHistory nameTracker = new RingHistory();
    @Getter private final RecentJoinLog nameFilter = new RecentJoinLog();
    @Getter private final RecentJoinLog blacklistFilter = new RecentJoinLog();
    @Getter @Nullable private volatile Integer limit;
    @Getter private int passCount, hitCount;
    private final AntiBotPlayer owner;
    private ClientSession3 listener;
    public static final int maxPoolSize = 10;
    @Getter private boolean locked;
    private boolean flagged;
    @Getter private final AtomicLong acceptCount = new AtomicLong();
    @Getter private final AtomicLong rejectCount = new AtomicLong();
    private final long createdAt = System.nanoTime();

    private static int attachedErrorIndex = (0 >>> 245 | 0 << ~245 + 1) & ~0;
    private static long attachedErrorKey = Long.reverse(-7570140662624422054L);
    private static long attachedErrorKeyMask;
    private static int missingListenerIndex;
    private static long missingListenerKey;
    private static long missingListenerKeyMask;
    private static int lengthMessageIndex0;
    private static long lengthMessageKey0;
    private static long lengthMessageKeyMask0;
    private static int lengthMessageIndex1;
    private static long lengthMessageKey1;
    private static long lengthMessageKeyMask1;
    private static int lengthMessageIndex2;
    private static int lengthMessageIndexMask2;
    private static long lengthMessageKey2;
    private static int toStringIndex0;
    private static long toStringKey0;
    private static long toStringKeyMask0;
    private static int toStringIndex1;
    private static long toStringKey1;
    private static long toStringKeyMask1;
    private static int toStringIndex2;
    private static long toStringKey2;
    private static long toStringKeyMask2;
    private static int toStringIndex3;
    private static int toStringIndexMask3;
    private static long toStringKey3;
    private static int toStringIndex4;
    private static long toStringKey4;
    private static long toStringKeyMask4;
    private static int toStringIndex5;
    private static long toStringKey5;
    private static long toStringKeyMask5;
    private static int toStringIndex6;
    private static long toStringKey6;
    private static long toStringKeyMask6;
    private static int toStringIndex7;
    private static long toStringKey7;
    private static int toStringIndex8;
    private static int toStringIndexMask8;
    private static long toStringKey8;
    private static int toStringIndex9;
    private static int toStringIndexMask9;
    private static long toStringKey9;
    private static int toStringIndex10;
    private static long toStringKey10;
    private static long toStringKeyMask10;
    private static int decodedStringsSize;
    private static int encodedStringsSize;
    private static long stringKeySeed;

    private static String[] decodedStrings;

    private static String[] encodedStrings;

    static {
        attachedErrorKeyMask = Long.reverse(144115188075855872L);
        missingListenerIndex = Integer.reverse(Integer.MIN_VALUE);
        missingListenerKey = Long.reverse(-7570140662624422054L);
        missingListenerKeyMask = Long.reverse(144115188075855872L);
        lengthMessageIndex0 = Integer.reverse(1073741824);
        lengthMessageKey0 = Long.reverse(-7570140662624422054L);
        lengthMessageKeyMask0 = Long.reverse(144115188075855872L);
        lengthMessageIndex1 = Integer.reverse(-1073741824);
        lengthMessageKey1 = Long.reverse(-7570140662624422054L);
        lengthMessageKeyMask1 = Long.reverse(144115188075855872L);
        lengthMessageIndex2 = Integer.reverse(536870912);
        lengthMessageIndexMask2 = Integer.reverse(-1);
        lengthMessageKey2 = Long.reverse(-7714255850700277926L);
        toStringIndex0 = 5242880 >>> 180 | 5242880 << -180;
        toStringKey0 = Long.reverse(-7570140662624422054L);
        toStringKeyMask0 = Long.reverse(144115188075855872L);
        toStringIndex1 = Integer.reverse(1610612736);
        toStringKey1 = Long.reverse(-7570140662624422054L);
        toStringKeyMask1 = Long.reverse(144115188075855872L);
        toStringIndex2 = Integer.reverse(-536870912);
        toStringKey2 = Long.reverse(-7570140662624422054L);
        toStringKeyMask2 = Long.reverse(144115188075855872L);
        toStringIndex3 = Integer.reverse(268435456);
        toStringIndexMask3 = (-1 >>> 153 | -1 << -153) & ~0;
        toStringKey3 = Long.reverse(-7714255850700277926L);
        toStringIndex4 = Integer.reverse(-1879048192);
        toStringKey4 = Long.reverse(-7570140662624422054L);
        toStringKeyMask4 = Long.reverse(144115188075855872L);
        toStringIndex5 = Integer.reverse(1342177280);
        toStringKey5 = Long.reverse(-7570140662624422054L);
        toStringKeyMask5 = Long.reverse(144115188075855872L);
        toStringIndex6 = 1408 >>> 103 | 1408 << ~103 + 1;
        toStringKey6 = Long.reverse(-7570140662624422054L);
        toStringKeyMask6 = Long.reverse(144115188075855872L);
        toStringIndex7 = 196608 >>> 238 | 196608 << -238;
        toStringKey7 = Long.reverse(-7714255850700277926L);
        toStringIndex8 = Integer.reverse(-1342177280);
        toStringIndexMask8 = (-1 >>> 102 | -1 << ~102 + 1) & ~0;
        toStringKey8 = Long.reverse(-7714255850700277926L);
        toStringIndex9 = Integer.reverse(1879048192);
        toStringIndexMask9 = Integer.reverse(-1);
        toStringKey9 = Long.reverse(-7714255850700277926L);
        toStringIndex10 = Integer.reverse(-268435456);
        toStringKey10 = Long.reverse(-7570140662624422054L);
        toStringKeyMask10 = Long.reverse(144115188075855872L);
        decodedStringsSize = 262144 >>> 142 | 262144 << -142;
        encodedStringsSize = Integer.reverse(134217728);
        decodedStrings = new String[decodedStringsSize];
        encodedStrings = new String[encodedStringsSize];
        initStrings();
    }

    public ConnectionSession(AntiBotPlayer owner, String name, String address) {
        this.owner = owner;
        this.name = name;
        this.address = address;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void refreshLocked() {
        locked = true;
    }

    public void refreshFlagged() {
        flagged = true;
    }

    public synchronized void detach() {
        if (listener != null) {
            listener.removeSession(this);
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void recordEntry(String message, boolean entryType) {
        if (message.length() > 256) {
            throw new IllegalArgumentException(decodeSite0(lengthMessageIndex0, lengthMessageKey0 ^ lengthMessageKeyMask0) + name
                    + decodeSite1(lengthMessageIndex1, lengthMessageKey1 ^ lengthMessageKeyMask1) + message.length()
                    + decodeSite2(lengthMessageIndex2 & lengthMessageIndexMask2, lengthMessageKey2));
        }
        if (entryType) {
            ipTracker.push(message);
            if (nameFilter.record(message)) {
                ++passCount;
            }
        } else {
            nameTracker.push(message);
            if (blacklistFilter.record(message)) {
                ++hitCount;
            }
        }
    }

    public void report(String reason) {
        if (owner.isReportingEnabled()) {
            owner.report(reason);
        }
    }

    public synchronized void setListener(ClientSession3 listener) {
        if (this.listener != null) {
            throw new IllegalStateException(decodeSite3(attachedErrorIndex, attachedErrorKey ^ attachedErrorKeyMask));
        }
        this.listener = listener;
        listener.addSession(this);
    }

    public ClientSession3 getListener() {
        if (listener == null) {
            throw new IllegalStateException(decodeSite15(missingListenerIndex, missingListenerKey ^ missingListenerKeyMask));
        }
        return listener;
    }

    @Override
    public String toString() {
        return decodeSite4(toStringIndex0, toStringKey0 ^ toStringKeyMask0) + getName()
                + decodeSite5(toStringIndex1, toStringKey1 ^ toStringKeyMask1) + getAddress()
                + decodeSite6(toStringIndex2, toStringKey2 ^ toStringKeyMask2) + isLocked()
                + decodeSite7(toStringIndex3 & toStringIndexMask3, toStringKey3) + flagged
                + decodeSite8(toStringIndex4, toStringKey4 ^ toStringKeyMask4) + getLimit()
                + decodeSite9(toStringIndex5, toStringKey5 ^ toStringKeyMask5) + getPassCount()
                + decodeSite10(toStringIndex6, toStringKey6 ^ toStringKeyMask6) + getHitCount()
                + decodeSite11(toStringIndex7, toStringKey7) + getAcceptCount()
                + decodeSite12(toStringIndex8 & toStringIndexMask8, toStringKey8) + getRejectCount()
                + decodeSite13(toStringIndex9 & toStringIndexMask9, toStringKey9) + createdAt
                + decodeSite14(toStringIndex10, toStringKey10 ^ toStringKeyMask10);
    }

    // Fills the encoded string table that the lazy decoder reads from.
    private static void initStrings() {
        try {
            stringKeySeed = 6552703506991452009L;
            long key = stringKeySeed ^ 0xC3BAD6AA643D3910L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] pass = new byte[8];
            pass[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                pass[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(pass)), new IvParameterSpec(new byte[8]));

            int sectionCount = 1;
            for (int i = 0; i < sectionCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = LiteralStore.reveal("", (byte) 51, 69);
                        encodedStrings[1] = TextPool.decipher("", (byte) 51, 67);
                        encodedStrings[2] = StringVault.unseal("", (byte) 51, 68);
                        encodedStrings[3] = CipherTextTable.unmask("", (byte) 51, 65);
                        encodedStrings[4] = EncodedTextBank.restore("", (byte) 51, 70);
                        encodedStrings[5] = SecretStringStore.reveal("", (byte) 51, 69);
                        encodedStrings[6] = EncodedTextBank.unseal("", (byte) 51, 68);
                        encodedStrings[7] = PayloadStrings.restore("", (byte) 51, 70);
                        encodedStrings[8] = MaskedTextStore.unmask("", (byte) 51, 65);
                        encodedStrings[9] = ScrambledTextPool.unseal("", (byte) 51, 68);
                        encodedStrings[10] = HiddenTextTable.restore("", (byte) 51, 70);
                        encodedStrings[11] = ObscuredStrings.reveal("", (byte) 51, 69);
                        encodedStrings[12] = TextCipherSource.unmask("", (byte) 51, 65);
                        encodedStrings[13] = PayloadStrings.unmask("", (byte) 51, 65);
                        encodedStrings[14] = EncodedTextBank.unseal("", (byte) 51, 68);
                        encodedStrings[15] = PayloadStrings.unscramble("", (byte) 51, 66);
                        break;
                    case 1:
                        encodedStrings[0] = SealedStringBank.restore("", (byte) 51, 70);
                        encodedStrings[1] = SealedStringBank.unscramble("", (byte) 51, 66);
                        encodedStrings[2] = WrappedTextStore.unmask("", (byte) 51, 65);
                        encodedStrings[3] = CodedTextBank.unmask("", (byte) 51, 65);
                        encodedStrings[4] = TextPool.unscramble("", (byte) 51, 66);
                        encodedStrings[5] = HiddenTextTable.restore("", (byte) 51, 70);
                        encodedStrings[6] = VeiledStringPool.unseal("", (byte) 51, 68);
                        encodedStrings[7] = LockedTextTable.restore("", (byte) 51, 70);
                        encodedStrings[8] = CodedTextBank.unmask("", (byte) 51, 65);
                        encodedStrings[9] = SealedStringBank.reveal("", (byte) 51, 69);
                        encodedStrings[10] = SecretStringStore.decipher("", (byte) 51, 67);
                        encodedStrings[11] = GuardedStrings.reveal("", (byte) 51, 69);
                        encodedStrings[12] = LiteralStore.unmask("", (byte) 51, 65);
                        encodedStrings[13] = VeiledStringPool.unseal("", (byte) 51, 68);
                        encodedStrings[14] = GuardedStrings.reveal("", (byte) 51, 69);
                        encodedStrings[15] = ShroudedTextStore.unmask("", (byte) 51, 65);
                        break;
                    case 2:
                        encodedStrings[0] = CloakedStringBank.unscramble("", (byte) 51, 66);
                        break;
                    case 4:
                        encodedStrings[0] = BlindTextPool.unscramble("", (byte) 51, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Resolved by name through the call-site bootstrap; decodes and caches one table entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        key ^= 0x40L;

        key ^= 0xC3BAD6AA643D3910L;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CloakedStringBank.unmask("", (byte) 96, 65));
            }
            byte[] pass = new byte[8];
            pass[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                pass[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(pass));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(caller.findStatic(ConnectionSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(CloakedStringBank.unmask("", (byte) 56, 65), ConnectionSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(GuardedStrings.reveal("", (byte) 56, 69) + name + MutedStringTable.unscramble("", (byte) 56, 66) + type.toString(), e);
        }
    }

    private static String decodeSite0(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(0, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite1(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(2, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite2(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(3, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite3(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(4, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite4(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(5, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite5(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(6, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite6(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(7, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite7(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(8, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite8(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(9, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite9(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(10, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite10(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(11, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite11(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(12, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite12(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(13, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite13(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(14, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite14(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(15, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static String decodeSite15(int index, long key) {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(16, ConnectionSession.CallLinkage.site(decodeHandle0(), java.lang.invoke.MethodHandles.lookup(), "", decodeType0()), null);
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw ConnectionSession.CallLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle decodeHandle0() {
        ConnectionSession.CallLinkage linked = ConnectionSession.CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConnectionSession.CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ConnectionSession.class, "", decodeType1()), null);
            } catch (ReflectiveOperationException e) {
                linked = ConnectionSession.CallLinkage.keep(1, null, ConnectionSession.CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = ConnectionSession.CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType decodeType0() {
        return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static java.lang.invoke.MethodType decodeType1() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    private static final class CallLinkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<ConnectionSession.CallLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(17);
        private final Object value;
        private final LinkageError error;

        private CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConnectionSession.CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConnectionSession.CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle f, Object... arguments) {
            try {
                Object result = f.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle f, Object... arguments) {
            try {
                if (f.type().parameterCount() < 2 || f.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(f.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
