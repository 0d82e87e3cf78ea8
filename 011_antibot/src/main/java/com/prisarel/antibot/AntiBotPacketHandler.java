/*
 * Serves one listener state: it answers incoming packets by type, sending a fresh padding packet
 * back, recording hashed entries into the session cache, answering name or address lookups, or
 * editing the address check list. Log and error text is not stored as literals; each fragment
 * comes from a stringSiteN method, which links a MutableCallSite once through the bootstrap c and
 * then calls its target, the decrypting method a. That method Base64-decodes one slot of
 * encodedStrings, decrypts it with a key derived from the caller's long argument, and keeps the
 * plaintext in decodedCache. The static initializer must size both arrays before
 * initEncodedStrings fills the encoded slots, and CallSiteLinker.cells holds the linked sites for
 * every instance.
 */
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only the context is per instance; all string state and linked call sites are static and shared
 * by every handler.
 */
public class AntiBotPacketHandler implements MessageListener {

  private final HandlerContext context;

  /**
   * Each fragment pairs an index into encodedStrings and decodedCache with a long key; where a
   * matching mask field exists, the caller XORs key and mask before passing the result to a
   * stringSite method.
   */
  private static long hashErrorSuffixKey;
  private static int nameOpenIndexMask;
  private static long modeLabelKey;
  private static int stateLabelIndex;
  private static int noNameIndex;
  private static long hashErrorKey;
  private static int nameCloseIndex;
  /**
   * Passed as the second argument of getSessionsByAddress when a lookup falls back to the client
   * address.
   */
  private static int addressLookupLimit;
  private static int encodedCount;
  private static long defaultUrlMask;
  private static long nameCloseKey;
  private static long lookupLogMask;
  private static int defaultUrlIndex;
  private static long messageEndMask;
  private static int messageEndIndex;
  private static long messageEndKey;
  private static int nameOpenIndex;
  /**
   * Base64 text of the encrypted fragments, written by initEncodedStrings and read only by a.
   */
  private static String[] encodedStrings;
  private static int hashErrorSuffixIndex;
  /**
   * Shifting zero in either direction gives zero, so the hash loop starts at the first entry.
   */
  private static int firstIndex = 0 >>> 204 | 0 << -204;
  private static int modeLabelIndex;
  private static long defaultUrlKey;
  private static int lookupLogIndex;
  private static long stringKeySeed;
  private static long stateLabelKey;
  private static int unexpectedPacketIndex;
  private static long stateLabelMask;
  private static int decodedCacheSize;
  private static long unexpectedPacketMask;
  private static long lookupLogKey;
  /**
   * Plain text per slot, null until a first decodes that slot; later calls return the stored
   * string without decrypting again.
   */
  private static String[] decodedCache;
  private static long noNameMask;
  private static long hashErrorMask;
  /**
   * Reversing the bits of zero gives zero.
   */
  private static int hashErrorIndex = Integer.reverse(0);
  /**
   * Reversing all one bits gives all one bits, so ANDing an index with this mask leaves the index
   * unchanged.
   */
  private static int modeLabelIndexMask;
  private static long noNameKey;
  private static long nameOpenKey;
  private static long unexpectedPacketKey;

  static {
    // Keys, masks and indexes are set before the arrays, and the arrays before initEncodedStrings,
    // because that method writes straight into encodedStrings.
    hashErrorKey = Long.reverse(1706951371566854830L);
    hashErrorMask = Long.reverse(8935141660703064064L);
    hashErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
    hashErrorSuffixKey = Long.reverse(7759789270752801454L);
    defaultUrlIndex = (128 >>> 6 | 128 << -6) & ~0;
    defaultUrlKey = Long.reverse(1706951371566854830L);
    defaultUrlMask = Long.reverse(8935141660703064064L);
    addressLookupLimit = Integer.reverse(-1073741824);
    unexpectedPacketIndex = 6 >>> 33 | 6 << ~33 + 1;
    unexpectedPacketKey = Long.reverse(1706951371566854830L);
    unexpectedPacketMask = Long.reverse(8935141660703064064L);
    stateLabelIndex = (256 >>> 198 | 256 << ~198 + 1) & ~0;
    stateLabelKey = Long.reverse(1706951371566854830L);
    stateLabelMask = Long.reverse(8935141660703064064L);
    messageEndIndex = Integer.reverse(-1610612736);
    messageEndKey = Long.reverse(1706951371566854830L);
    messageEndMask = Long.reverse(8935141660703064064L);
    lookupLogIndex = Integer.reverse(1610612736);
    lookupLogKey = Long.reverse(1706951371566854830L);
    lookupLogMask = Long.reverse(8935141660703064064L);
    nameOpenIndex = (56 >>> 99 | 56 << -99) & ~0;
    nameOpenIndexMask = Integer.reverse(-1);
    nameOpenKey = Long.reverse(7759789270752801454L);
    nameCloseIndex = Integer.reverse(268435456);
    nameCloseKey = Long.reverse(7759789270752801454L);
    noNameIndex = 536870913 >>> 189 | 536870913 << -189;
    noNameKey = Long.reverse(1706951371566854830L);
    noNameMask = Long.reverse(8935141660703064064L);
    modeLabelIndex = Integer.reverse(1342177280);
    modeLabelIndexMask = Integer.reverse(-1);
    modeLabelKey = Long.reverse(7759789270752801454L);
    decodedCacheSize = Integer.reverse(-805306368);
    encodedCount = 46137344 >>> 54 | 46137344 << ~54 + 1;
    // The decode cache and the encoded table are indexed by the same slot number in a, so any
    // index used by a call site must lie within both sizes.
    decodedCache = new String[decodedCacheSize];
    encodedStrings = new String[encodedCount];
    initEncodedStrings();
  }

  @Override
  public BotState getState() {
    return BotState.QUERY;
  }

  @Override
  public void register() {
    // Registers this instance with the manager so incoming packets are routed to handlePacket.
    context.getManager().registerListener(this);
  }

  public ChannelSender getSession() {
    return context.getSender();
  }

  public AntiBotPacketHandler(HandlerContext context) {
    this.context = context;
  }

  @Override
  public void handlePacket(Packet2 packet) {
    // A padding packet is answered with a new padding packet and nothing else is touched.
    if (packet instanceof ByteBufPadder) {
      context.getSender().send(new ByteBufPadder());
    } else if (packet instanceof PacketReader2) {
      SessionCache sessionCache = context.getManager().getCore().getSessionCache();
      // Each entry carries a hash, an optional URL and a direction; entries are processed in array
      // order.
      EncryptedText2[] encryptedTexts = ((PacketReader2) packet).getEntries();
      int length = encryptedTexts.length;
      for (int i = firstIndex; i < length; i++) {
        EncryptedText2 encryptedText = encryptedTexts[i];
        final byte[] rawHash;
        try {
          // If the hash cannot be turned into bytes, a warning naming the hash is logged and only
          // that entry is skipped; the rest of the batch is still recorded.
          rawHash = encryptedText.getHash().toBytes();
        } catch (Exception e) {
          ConsoleLogger.warn(stringSite5(hashErrorIndex, hashErrorKey ^ hashErrorMask) + encryptedText.getHash() + stringSite6(hashErrorSuffixIndex, hashErrorSuffixKey));
          continue;
        }
        // The hex form of the raw bytes is the key used to find the cache entry.
        final String hash = EncryptedStrings2.toHex(rawHash);
        String url = encryptedText.getUrl();
        // A null URL is replaced by a decoded default so record never receives null.
        if (url == null) {
          url = stringSite7(defaultUrlIndex, defaultUrlKey ^ defaultUrlMask);
        }
        final PacketDirection direction = encryptedText.getDirection();
        // The direction is stored as its enum ordinal narrowed to a byte.
        sessionCache.getEntry(hash).record(url, (byte) direction.ordinal());
      }
      // Flushed once per packet, after every entry is recorded, including when the entry array is
      // empty.
      sessionCache.flush();
    } else if (packet instanceof TextDataPacket) {
      final TextDataPacket textPacket = (TextDataPacket) packet;
      final int queryId = textPacket.getQueryId();
      final String playerName = textPacket.getPlayerName();
      final String ip = textPacket.getAddress();
      final SessionCache sessionCache = context.getManager().getCore().getSessionCache();
      // A session found by player name wins; the address is only consulted when no session matches
      // the name.
      AntiBotSession targetSession = sessionCache.getSession(playerName);
      if (targetSession != null) {
        sendReply(queryId, playerName, targetSession);
      } else {
        if (ip != null) {
          // The result distinguishes three cases: null gives a NO_RESULT reply, an empty list
          // gives NO_SESSIONS, and otherwise one reply is sent per session found.
          List<AntiBotSession> cacheSessions = sessionCache.getSessionsByAddress(ip, addressLookupLimit);
          if (cacheSessions != null) {
            if (!cacheSessions.isEmpty()) {
              cacheSessions.forEach(s -> sendReply(queryId, playerName, s));
            } else {
              context.getSender().send(new VerificationPacket2(queryId, ProtocolContext.NO_SESSIONS, playerName));
            }
          } else {
            context.getSender().send(new VerificationPacket2(queryId, ProtocolContext.NO_RESULT, playerName));
          }
        } else {
          // Without an address no lookup is possible, so the client gets a NO_ADDRESS reply
          // carrying the same query id and name.
          context.getSender().send(new VerificationPacket2(queryId, ProtocolContext.NO_ADDRESS, playerName));
        }
      }
    } else if (packet instanceof ListPacket) {
      final ListPacket listPacket = (ListPacket) packet;
      // The list action selects a change to AddressChecks; ADD and REMOVE use the packet's
      // address, CLEAR ignores it.
      switch (listPacket.getAction()) {
        case ADD: {
          AddressChecks.add(listPacket.getAddress());
          break;
        }
        case REMOVE: {
          AddressChecks.remove(listPacket.getAddress());
          break;
        }
        case CLEAR: {
          AddressChecks.clear();
          break;
        }
      }
    } else {
      // Any other packet type fails fast with a message built from the packet's canonical class
      // name and the state returned by getState.
      throw new IllegalArgumentException(stringSite8(unexpectedPacketIndex, unexpectedPacketKey ^ unexpectedPacketMask) + packet.getClass().getCanonicalName() + stringSite9(stateLabelIndex, stateLabelKey ^ stateLabelMask) + getState() + stringSite10(messageEndIndex, messageEndKey ^ messageEndMask));
    }
  }

  private void sendReply(int queryId, String playerName, AntiBotSession session) {
    // The mode is read before the log line so the log shows the state as it was when the query
    // arrived.
    final ChannelState channelState = session.getMode();
    final String sessionName = session.getName();
    // The log names the player and either the session name between two decoded fragments or a
    // separate decoded fragment when the name is null.
    ConsoleLogger.info(
      stringSite0(lookupLogIndex, lookupLogKey ^ lookupLogMask)
        + playerName + (sessionName != null ? stringSite1(nameOpenIndex & nameOpenIndexMask, nameOpenKey) + sessionName + stringSite2(nameCloseIndex, nameCloseKey) : stringSite3(noNameIndex, noNameKey ^ noNameMask)) + stringSite4(modeLabelIndex & modeLabelIndexMask, modeLabelKey) + channelState);
    // Only a WAITING session moves to QUERIED; sessions in any other mode keep their mode but
    // still get a reply.
    if (channelState == ChannelState.WAITING) {
      session.setMode(ChannelState.QUERIED);
    }
    // The reply echoes the query id and player name and carries the session name, which may be
    // null.
    context.getSender().send(new NullableTextPacket(queryId, playerName, session.getName()));
  }

  // Call-site bootstrap, looked up reflectively by name.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    // Finds a static method of this class by a name built from bytes, with a type parsed from a
    // decoded descriptor, and adapts it with asType to the type the call site asks for, so the
    // CallSite check in site passes.
    try {
      return new MutableCallSite(lookup.findStatic(AntiBotPacketHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoderTwo.decrypt("", (byte) 114, 67), AntiBotPacketHandler.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure is wrapped with the requested name and type in the
      // message.
      throw new RuntimeException(StringDecoder13.decrypt("", (byte) 114, 67) + name + CipherStringDecoder.decrypt("", (byte) 114, 67) + type.toString(), e);
    }
  }

  private static String stringSite0(int p1, long p2) {
    // Cell 0 belongs to this site alone; each stringSite method uses its own cell, and cell 1
    // holds the bootstrap handle.
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(0);
    if (linkedSite == null) {
      try {
        // Links the site on first use by calling the bootstrap with a lookup, an empty name and
        // the (int, long) to String type.
        linkedSite = CallSiteLinker.keep(0, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        // A linkage failure is stored in the cell, so every later call rethrows that same error
        // instead of trying to link again.
        linkedSite = CallSiteLinker.keep(0, null, error);
      }
    }

    try {
      // The target takes exactly an int slot and a long key and returns String; invokeExact needs
      // the cast and argument types to match that type exactly.
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodHandle siteBootstrapHandle() {
    // The bootstrap handle is resolved once and kept in cell 1 for all string sites.
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(1);
    if (linkedSite == null) {
      try {
        // Looks up a static method of this class whose type is (Lookup, String, MethodType)
        // returning Object.
        linkedSite = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotPacketHandler.class, "", siteBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into a matching LinkageError before being stored, because
        // the cell holds only LinkageError.
        linkedSite = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(1, null, error);
      }
    }

    // Throws the stored error if resolution failed; otherwise returns the handle.
    return (MethodHandle) linkedSite.get();
  }

  private static MethodType siteBootstrapType() {
    // Matches the parameter list of a standard bootstrap method: lookup, name and requested type.
    Class<?>[] siteTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, siteTypes);
  }

  private static MethodType siteStringType() {
    // Every string site uses this same signature, an int slot and a long key returning String.
    Class<?>[] siteTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, siteTypes);
  }

  /**
   * Same pattern as stringSite0; only the cell number, here 2, differs.
   */
  private static String stringSite1(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(2);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(2, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(2, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite2(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(3);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(3, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(3, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite3(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(4);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(4, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(4, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite4(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(5);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(5, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(5, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite5(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(6);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(6, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(6, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite6(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(7);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(7, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(7, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite7(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(8);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(8, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(8, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite8(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(9);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(9, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(9, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite9(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(10);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(10, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(10, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String stringSite10(int p1, long p2) {
    CallSiteLinker linkedSite = CallSiteLinker.cells.get(11);
    if (linkedSite == null) {
      try {
        linkedSite = CallSiteLinker.keep(11, CallSiteLinker.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
      } catch (LinkageError error) {
        linkedSite = CallSiteLinker.keep(11, null, error);
      }
    }

    try {
      return (String) ((CallSite) linkedSite.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * One cell value: either a linked object or the LinkageError that stopped linking, never used
   * for both at once by the code here.
   */
  private static final class CallSiteLinker {

    /**
     * Twelve cells: cell 1 for the bootstrap handle and cells 0 and 2 to 11 for the eleven string
     * sites.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // Only the first stored value wins; if two threads link at once, both continue with whatever
      // is in the cell after the compare-and-set, so all callers share one result.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    /**
     * Failure is sticky: a cell made with an error throws that error on every get.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are passed in order, so arguments[2] is the requested MethodType.
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap must return a CallSite whose target type equals the requested type,
        // otherwise linking fails with a class cast or wrong type error.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged; otherwise the exception type picks the error,
      // for example a NoSuchMethodException becomes NoSuchMethodError and anything unlisted
      // becomes IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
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

        // The cause is the original cause when present, else the exception itself, so the stack of
        // the failing lookup is kept.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static void initEncodedStrings() {
    try {
      stringKeySeed = 8452650538082897384L;
      // The seed XOR a fixed constant gives the key that the eight key bytes are cut from.
      final long finalHashedKey = stringKeySeed ^ 0x95026c1ee1724930L;
      final Cipher decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      final SecretKeyFactory initKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] init_key_bytes = new byte[8];
      init_key_bytes[0] = (byte) (finalHashedKey >>> 56);
      // Byte o is the o-th byte from the top: shifting left by o times eight then right by 56
      // keeps one byte, so for 0x0102030405060708 byte 3 is 0x04.
      for (int o = 1; o < 8; o++) {
        init_key_bytes[o] = (byte) (finalHashedKey << (o * 8) >>> 56);
      }
      decryptor.init(Cipher.DECRYPT_MODE, initKeyFactory.generateSecret(new DESKeySpec(init_key_bytes)), new IvParameterSpec(new byte[8]));
      int max = 1;
      for (int i = 0; i < max; i++) {
        switch (i) {
          case 0: {
            // Fills encoded slots 0 to 10 in one pass; every slot a reads must be filled here or
            // Base64 decoding would get null.
            encodedStrings[0] = StringCipherD.unscramble("", (byte) 7, 68);
            encodedStrings[1] = StringDecoderH.reveal("", (byte) 7, 70);
            encodedStrings[2] = StringDecoderB4.unmask("", (byte) 7, 69);
            encodedStrings[3] = ConfigStringDecoder.reveal("", (byte) 7, 70);
            encodedStrings[4] = StringDecoder13.decipher("", (byte) 7, 66);
            encodedStrings[5] = StringDecoderB4.unscramble("", (byte) 7, 68);
            encodedStrings[6] = CipherStringDecoder.decode("", (byte) 7, 65);
            encodedStrings[7] = StringDecoderJ.decrypt("", (byte) 7, 67);
            encodedStrings[8] = DescriptorDecoder.decrypt("", (byte) 7, 67);
            encodedStrings[9] = StringDecoderG.unmask("", (byte) 7, 69);
            encodedStrings[10] = ConfigStringDecoder.unscramble("", (byte) 7, 68);
            break;
          }
          case 1: {
            encodedStrings[0] = CipherDecoder.decode("", (byte) 7, 65);
            encodedStrings[1] = StringDecoderA.reveal("", (byte) 7, 70);
            encodedStrings[2] = StringDecoderD.decrypt("", (byte) 7, 67);
            encodedStrings[3] = ErrorDecoder.reveal("", (byte) 7, 70);
            encodedStrings[4] = LiteralDecoderTwo.decode("", (byte) 7, 65);
            encodedStrings[5] = StringDecoderG.unscramble("", (byte) 7, 68);
            encodedStrings[6] = LiteralDecoderTwo.unscramble("", (byte) 7, 68);
            encodedStrings[7] = StringDecoderH.unmask("", (byte) 7, 69);
            encodedStrings[8] = StringDecoderB3.decrypt("", (byte) 7, 67);
            encodedStrings[9] = LiteralDecoderTwo.reveal("", (byte) 7, 70);
            encodedStrings[10] = StringDecoderJ.unscramble("", (byte) 7, 68);
            break;
          }
          case 2: {
            encodedStrings[0] = StringDecoderD2.unscramble("", (byte) 7, 68);
            break;
          }
          case 4: {
            encodedStrings[0] = StringDecoderB4.decode("", (byte) 7, 65);
            break;
          }
          default:
            break;
        }
      }
    } catch (Throwable t) {
      // Any failure, checked or not, is rethrown unchanged, which makes class initialization fail.
      throw rethrow(t);
    }
  }

  // Decrypts and caches an encoded string; looked up by name from the call-site bootstrap.
  private static String a(int startQuantity, long nextHashedValue)
    throws InvalidAlgorithmParameterException, InvalidKeyException,
    InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller already XORed its key with its mask; two more fixed XORs here give the long whose
    // bytes form the decryption key.
    final long finalHashedKey = nextHashedValue ^ 0x3EL ^ 0x95026c1ee1724930L;
    // Decryption runs only on the first request for a slot; the result is reused afterwards.
    if (decodedCache[startQuantity] == null) {
      Cipher decryptor;
      SecretKeyFactory initKeyFactory;
      try {
        decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        initKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or key factory becomes an unchecked exception with a
        // decoded message.
        throw new RuntimeException(ErrorMessages.decipher("", (byte) 98, 66));
      }
      byte[] init_key_bytes = new byte[8];
      // Same byte split as in initEncodedStrings: byte 0 is the top byte of the key, byte 7 the
      // lowest.
      init_key_bytes[0] = (byte) (finalHashedKey >>> 56);
      for (int o = 1; o < 8; o++) {
        init_key_bytes[o] = (byte) (finalHashedKey << (o * 8) >>> 56);
      }
      // The IV is eight zero bytes, so for a given slot the same key always yields the same
      // plaintext.
      decryptor.init(Cipher.DECRYPT_MODE, initKeyFactory.generateSecret(new DESKeySpec(init_key_bytes)), new IvParameterSpec(new byte[8]));
      // Decodes the Base64 slot, decrypts it, reads the bytes as UTF-8 and stores the string
      // before returning it.
      decodedCache[startQuantity] = new String(decryptor.doFinal(Base64.getDecoder().decode(encodedStrings[startQuantity])), StandardCharsets.UTF_8);
    }
    return decodedCache[startQuantity];
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
