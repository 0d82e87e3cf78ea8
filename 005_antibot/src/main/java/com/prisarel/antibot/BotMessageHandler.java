/*
 * Handles packets on the session channel for one guarded connection. It echoes padding packets and
 * loads batches of address entries into the shared fingerprint tracker. It answers authentication
 * lookups with per-session data or a status code, and applies add, remove and clear changes to the
 * bot configuration. Log and error texts live as Base64 ciphertext in a static table and are
 * decrypted on first use with DES keys built from 64-bit values, each text reached through its own
 * lazily linked call site. The static initializer must fill the index fields, key fields and
 * ciphertext table before any handler method runs.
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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the connection holder, because that is the sole final
 * instance field; all other state is static and shared by every handler instance.
 */
@RequiredArgsConstructor
public class BotMessageHandler implements PacketListener {

  /**
   * These static fields are computed once in the static initializer and only read afterwards: the
   * int fields pick cache slots and the long fields feed the per-text decryption key.
   */
  private static int oShift;
  private static long pMask;
  private static long qMask;
  private static long wMask;
  private static long jMask;
  private static int iMask;
  private static long agMask;
  private static long tMask;
  private static int acMask;
  private static int eMask;
  private static int fMask;
  private static int aiShift;
  private static long dMask;
  private static long abMask;
  private static int afMask;
  private static int cMask;
  private static int aaMask;
  private static long vMask;
  private static long zMask;
  private static long adMask;
  private static int xMask;
  private static long ahMask;
  private static int rShift;
  private static int bMask;
  /**
   * Sizes the decrypted-text cache; it must match the ciphertext table so that every index passed
   * to the decrypt method is in range for both arrays.
   */
  private static int stringCacheSize;
  private static long yMask;
  private static long aeMask;
  private static long gMask;
  private static long mMask;
  /**
   * Decrypted texts by index; a null slot means the text has not been decrypted yet.
   */
  private static String[] strings;
  private static int sShift;
  private static int lMask;
  private static int uMask;
  private static int kFlag;
  /**
   * Set while the table is filled and XORed with a fixed constant to build the DES key used there.
   */
  private static long keySeed;
  /**
   * Base64 ciphertexts indexed in step with the decrypted cache; the decrypt method reads a slot
   * only when the matching cache slot is still null.
   */
  private static String[] encryptedStrings;
  private static int hCount;
  private static long nMask;
  private static int encryptedCacheSize;

  /**
   * Links a call site by finding a static method of this class and adapting its handle with asType
   * to the type the caller asks for. Any lookup or adaptation failure becomes a RuntimeException
   * naming the requested site and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(BotMessageHandler.class,
          new String(new byte[]{
              0x61
          }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringCipherGamma.decrypt(
              "",
              (byte) 0x7D, 0x42
          ), BotMessageHandler.class.getClassLoader()))
          .asType(type));
    } catch (Exception exception) {
      throw new RuntimeException(DecoderTwelve.unmask("", (byte) 0x7D, 0x45) +
          name +
          DecoderFive.unscramble("", (byte) 0x7D, 0x44) +
          type.toString(), exception);
    }
  }

  static {
    // Integer.reverse mirrors the bit order, so zero stays 0 here and all ones stays -1 for cMask;
    // bMask & cMask is therefore 0.
    bMask = Integer.reverse(0x0);
    cMask = Integer.reverse(0xFFFFFFFF);
    dMask = Long.reverse(-3674310318698866422L);
    // A single high bit becomes a small value once reversed: 0x80000000 gives 1, and 1 & -1 is
    // still 1 for the second error text.
    eMask = Integer.reverse(0x80000000);
    fMask = Integer.reverse(0xFFFFFFFF);
    gMask = Long.reverse(-3674310318698866422L);
    // Every shift of zero yields zero, so hCount is 0 and the error log passes an empty argument
    // array.
    hCount = (0x0 >>> 234 | 0x0 << -234) & ~0x0;
    // Reversing 0x40000000 gives 2 and reversing 0xC0000000 gives 3, the values used for the
    // fallback label slot and the token lookup flag.
    iMask = Integer.reverse(0x40000000);
    jMask = Long.reverse(-3674310318698866422L);
    kFlag = Integer.reverse(0xC0000000);
    // Java uses only the low five bits of an int shift count, so 59 acts as 27 and -59 as 5.
    // 0x18000000 >>> 27 is 3, and the left shift pushes both set bits out of the int, leaving 3.
    lMask = 0x18000000 >>> 59 | 0x18000000 << ~59 + 1;
    mMask = Long.reverse(7854904727369603338L);
    nMask = Long.reverse(-6917529027641081856L);
    // The counts reduce to 25 and 7, so 0x08000000 >>> 25 is 4 and the left part drops out, giving
    // 4.
    oShift = 0x08000000 >>> 57 | 0x08000000 << -57;
    pMask = Long.reverse(7854904727369603338L);
    qMask = Long.reverse(-6917529027641081856L);
    // 188 reduces to 28 and -188 to 4, so 0x50000000 >>> 28 gives 5 and the left part is lost;
    // rotating all ones keeps -1 on the next line, so rShift & sShift is 5.
    rShift = 0x50000000 >>> 188 | 0x50000000 << -188;
    sShift = 0xFFFFFFFF >>> 39 | 0xFFFFFFFF << ~39 + 1;
    tMask = Long.reverse(-3674310318698866422L);
    // 45 reduces to 13, and 0xC000 >>> 13 is 6; the left shift by 19 clears the int, and & ~0
    // keeps every bit, so uMask is 6.
    uMask = (0xC000 >>> 45 | 0xC000 << ~45 + 1) & ~0x0;
    vMask = Long.reverse(7854904727369603338L);
    wMask = Long.reverse(-6917529027641081856L);
    // Reversing 0xE0000000 sets bits 0 to 2, giving 7; reversing 0x10000000 below gives 8.
    xMask = Integer.reverse(0xE0000000);
    yMask = Long.reverse(7854904727369603338L);
    zMask = Long.reverse(-6917529027641081856L);
    aaMask = Integer.reverse(0x10000000);
    abMask = Long.reverse(-3674310318698866422L);
    // 0x24000 has bits 14 and 17 set; shifting right by 174 & 31 = 14 leaves 9, and the left shift
    // clears the int.
    acMask = (0x24000 >>> 174 | 0x24000 << ~174 + 1) & ~0x0;
    adMask = Long.reverse(7854904727369603338L);
    aeMask = Long.reverse(-6917529027641081856L);
    // 0xA000 shifted right by 172 & 31 = 12 leaves 10, the last cache slot.
    afMask = (0xA000 >>> 172 | 0xA000 << ~172 + 1) & ~0x0;
    agMask = Long.reverse(7854904727369603338L);
    ahMask = Long.reverse(-6917529027641081856L);
    aiShift = 0x0 >>> 103 | 0x0 << ~103 + 1;
    // Reversing 0xD0000000 moves bits 31, 30 and 28 to bits 0, 1 and 3, giving 11; both tables get
    // 11 slots, indexes 0 to 10.
    stringCacheSize = Integer.reverse(0xD0000000);
    encryptedCacheSize = Integer.reverse(0xD0000000);
    strings = new String[stringCacheSize];
    encryptedStrings = new String[encryptedCacheSize];
    // Runs last because it writes into the arrays allocated just above.
    initStrings();
  }

  private final ConnectionGuardHandler holder;

  /**
   * Logs the session, moves it from PENDING to NOTIFIED and sends its data to the peer. Sessions
   * in any other state keep their state, so a repeated request only resends data.
   */
  private void sendPlayerMessage(int version, String password, ProxySession entry) {
    CheckType state = entry.getState();
    String address = entry.getAddress();
    // The indexes here are 6 to 10 and those in onPacket are 0 to 5, so each slot of the 11-entry
    // cache is read by exactly one call. A null address selects a different middle text.
    ConsoleLogger.log(decryptString0(uMask,
            vMask ^ wMask) + password + (address != null ?
            decryptString1(xMask,
                yMask ^ zMask) + address + decryptString2(aaMask,
                abMask)
            : decryptString3(acMask,
            adMask ^ aeMask)) + decryptString4(afMask,
            agMask ^ ahMask) +
        state,
        new Object[aiShift]);
    if (state == CheckType.PENDING) {
      entry.setState(CheckType.NOTIFIED);
    }
    // The address is read again from the session when the packet is built, after any state change
    // above.
    holder.getConnection()
        .sendPacket(new SessionDataPacket(version, password, entry
            .getAddress()));
  }

  /**
   * Dispatches on the concrete packet type in a fixed order; each handled type returns or breaks,
   * and any type not matched by the earlier checks or StringListPacket ends in an exception.
   */
  @Override
  public void onPacket(PacketCodec2 packet) {
    if (packet instanceof BufferPadder) {
      holder.getConnection().sendPacket(new BufferPadder());
      return;
    }
    // Adds every convertible entry of a batch to the tracker, then resets the tracker once after
    // the whole batch.
    if (packet instanceof EncryptedEntryBatch) {
      CachedFingerprintStore tracker = holder.getOwner().getRegistry().getTracker();
      EncryptedEntry[] batch = ((EncryptedEntryBatch) packet).getEntries();

      for (EncryptedEntry entry : batch) {
        byte[] ip;
        try {
          // An entry whose context cannot be turned into address bytes is logged and skipped, so
          // one bad entry does not stop the rest of the batch.
          ip = entry.getContext().toBytes();
        } catch (Exception e) {
          ConsoleLogger.logError(
              decryptString5(bMask & cMask,
                  dMask) +
                  entry.getContext() +
                  decryptString6(eMask & fMask,
                      gMask),
              new Object[hCount]);
          continue;
        }
        String formatBytes = IpUtils.formatBytes(ip);
        String label = entry.getLabel();
        // Entries without a label get a fixed fallback text, so register never receives a null
        // label.
        if (label == null) {
          label = decryptString7(iMask,
              jMask);
        }
        EntryCategory conn = entry.getOptions();
        ProxySession obj = tracker.getOrCreateEntry(formatBytes);
        // The category is stored as its enum ordinal in one byte, so reordering the enum constants
        // changes the stored value, and ordinals above 127 wrap to negative bytes.
        byte ctx = (byte) conn.ordinal();
        obj.register(label, ctx);
      }
      tracker.reset();
      return;
    }
    // Resolves an authentication request: an exact session match on the password is answered
    // directly. Otherwise the token drives a search whose outcome picks one reply: null gives
    // LOOKUP_FAILED, an empty list gives NOT_FOUND, and a non-empty list sends one data packet per
    // match.
    if (packet instanceof AuthPacket2) {
      AuthPacket2 auth = (AuthPacket2) packet;
      int version = auth.getVersion();
      String password = auth.getPassword();
      String request = auth.getToken();
      CachedFingerprintStore tracker = holder.getOwner().getRegistry().getTracker();
      ProxySession entry = tracker.getEntry(password);
      if (entry != null) {
        sendPlayerMessage(version, password, entry);
        return;
      }
      if (request != null) {
        // kFlag is 3, set in the static initializer; it is passed through to the tracker search
        // unchanged.
        List payloads = tracker.findEntries(request, kFlag);
        if (payloads != null) {
          if (!payloads.isEmpty()) {
            // The list is raw, so the cast tells the compiler each element is a ProxySession; an
            // element of another type would fail with ClassCastException inside the lambda.
            payloads.forEach((Consumer<ProxySession>) payload -> sendPlayerMessage(
                version, password, payload));
          } else {
            holder.getConnection().sendPacket(new PacketPayload(version,
                PacketState.NOT_FOUND,
                password));
          }
        } else {
          holder.getConnection().sendPacket(new PacketPayload(version,
              PacketState.LOOKUP_FAILED,
              password));
        }
      } else {
        holder.getConnection().sendPacket(new PacketPayload(version,
            PacketState.NO_TOKEN,
            password));
      }
      return;
    }
    if (!(packet instanceof StringListPacket)) {
      // The message includes the packet's class name and this handler's channel to show which
      // unexpected type arrived.
      throw new IllegalArgumentException(decryptString8(lMask,
          mMask ^ nMask)
          + packet.getClass()
          .getCanonicalName() + decryptString9(oShift,
          pMask ^ qMask)
          + getChannel() + decryptString10(rShift & sShift,
          tMask));
    }
    var strings = (StringListPacket) packet;
    // Unknown list operations fall to the default branch and are ignored, so the packet is still
    // consumed without error.
    switch (strings.getType()) {
      case ADD:
        BotConfig.addStrings(strings.getStrings());
        break;
      case REMOVE:
        BotConfig.removeStrings(strings.getStrings());
        break;
      case CLEAR:
        BotConfig.clear();
        break;
      default:
        break;
    }
  }

  @Override
  public Protocol getChannel() {
    return Protocol.SESSION;
  }

  @Override
  public void onClose() {
    // Detaches this handler from its owner when the connection closes, so later dispatches no
    // longer reach it.
    holder.getOwner().unregister(this);
  }

  public ConnectionWrapper getDataStore() {
    return holder.getConnection();
  }

  /**
   * Fills the ciphertext table and prepares a DES decryptor from keySeed; any failure, checked or
   * not, is rethrown unchanged through rethrow so that class initialization fails.
   */
  private static void initStrings() {
    try {
      keySeed = 5808349127236141238L;
      long seed = keySeed ^ 0xB904D51B5E8CB470L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      // Packs the 64-bit value big-endian: byte i is (seed << 8*i) >>> 56, so for i = 1 the
      // second-highest byte lands in the low eight bits before the cast.
      key[0] = (byte) (int) (seed >>> 56);
      for (int index = 1; index < 8; index++) {
        key[index] = (byte) (int) (seed << index * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      // With a bound of 1 only case 0 runs, which fills slots 0 to 10 of the table.
      int loopBound = 1;
      for (int loopIndex = 0; loopIndex < loopBound; loopIndex++) {
        switch (loopIndex) {
          case 0:
            encryptedStrings[0] = DecoderEight.decode("", (byte) 0x48, 0x41);
            encryptedStrings[1] = StringDecryptor3.decrypt("", (byte) 0x48, 0x42);
            encryptedStrings[2] = MessageDecoder6.reveal("", (byte) 0x48, 0x46);
            encryptedStrings[3] = StringCipherGamma.unmask("", (byte) 0x48, 0x45);
            encryptedStrings[4] = DecoderOne.decrypt("", (byte) 0x48, 0x42);
            encryptedStrings[5] = StringCipherZeta.decrypt("", (byte) 0x48, 0x42);
            encryptedStrings[6] = StringDecoderSix.decrypt("", (byte) 0x48, 0x42);
            encryptedStrings[7] = MessageDecoder1.reveal("", (byte) 0x48, 0x46);
            encryptedStrings[8] = DecoderTwelve.decipher("", (byte) 0x48, 0x43);
            encryptedStrings[9] = DecoderEight.decipher("", (byte) 0x48, 0x43);
            encryptedStrings[10] = MessageDecoder7.decrypt("", (byte) 0x48, 0x42);
            break;
          case 1:
            encryptedStrings[0] = StringDecryptor3.decode("", (byte) 0x48, 0x41);
            encryptedStrings[1] = ErrorMessageDecoder.unmask("", (byte) 0x48, 0x45);
            encryptedStrings[2] = StringDecryptor3.decrypt("", (byte) 0x48, 0x42);
            encryptedStrings[3] = StringDecoderTwo.decode("", (byte) 0x48, 0x41);
            encryptedStrings[4] = StringDecryptor2.decipher("", (byte) 0x48, 0x43);
            encryptedStrings[5] = DecoderNine.unmask("", (byte) 0x48, 0x45);
            encryptedStrings[6] = StringDecryptor3.unscramble("", (byte) 0x48, 0x44);
            encryptedStrings[7] = ErrorMessageDecoder.reveal("", (byte) 0x48, 0x46);
            encryptedStrings[8] = StringDecryptor13.reveal("", (byte) 0x48, 0x46);
            encryptedStrings[9] = MessageDecoder8.unmask("", (byte) 0x48, 0x45);
            encryptedStrings[10] = Base64Decoder.unscramble("", (byte) 0x48, 0x44);
            break;
          case 2:
            encryptedStrings[0] = DecoderFive.reveal("", (byte) 0x48, 0x46);
            break;
          case 4:
            encryptedStrings[0] = MessageDecoder6.decode("", (byte) 0x48, 0x41);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
  private static String a(int id, long entropy) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The key is entropy XOR 5 XOR a fixed constant, so each call site's long argument selects its
    // own DES key for its slot.
    long effective = entropy ^ 5L ^ 0xB904D51B5E8CB470L;
    // Decryption happens once per index; later calls return the cached text while the slot stays
    // non-null.
    if (strings[id] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(StringCipherZeta.unscramble("",
            (byte) 0x48, 0x44));
      }

      byte[] key = new byte[8];
      key[0] = (byte) (int) (effective >>> 56);
      for (int index = 1; index < 8; index++) {
        key[index] = (byte) (int) (effective << index * 8 >>> 56);
      }

      // A wrong key or damaged ciphertext surfaces as BadPaddingException or
      // IllegalBlockSizeException, which the declared throws clause passes to the caller.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)),
          new IvParameterSpec(new byte[8]));
      strings[id] =
          new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])),
              StandardCharsets.UTF_8);
    }

    return strings[id];
  }

  /**
   * The unchecked cast to T lets any Throwable, checked or not, leave without being declared or
   * wrapped; the RuntimeException return type only lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable problem) throws T {
    throw (T) problem;
  }

  /**
   * Stores the outcome of linking one call site, either a value or a LinkageError, in one of 12
   * shared slots. Cell 1 holds the bootstrap handle and cells 0 and 2 to 11 hold the call sites
   * for the eleven text methods.
   */
  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first stored outcome; a thread that loses the race discards its
     * own result and returns the winner, so every caller of a slot sees the same site.
     */
    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    /**
     * A stored failure is thrown again on every use, so a site that failed to link never retries.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with lookup, name and type, then insists on a CallSite whose target type
     * equals the requested type in args[2]. Errors pass through unchanged and anything else is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object subject = bootstrap.invokeWithArguments(args);
        if (!(subject instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) subject).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return subject;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters. Its result is converted to the class in args[2] through an identity handle
     * invoked with invoke, which applies asType conversions.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause is
     * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
     * NoSuchFieldException get their Error counterparts, any other type gets
     * IncompatibleClassChangeError, and the cause is the underlying cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        result = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(failure.getMessage());
      }

      result.initCause(
          failure.getCause() == null ? failure : failure.getCause());
      return result;
    }

    /**
     * Same unchecked rethrow as the outer class's, used because invokeExact is declared to throw
     * Throwable.
     */
    static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
      throw (T) problem;
    }
  }

  private static String decryptString0(int index,
      long key) {
    // Links on first use and caches the site in cell 0; invokeExact requires the arguments to be
    // exactly int and long and the result cast to String, matching siteType.
    CallSiteLinkage site = CallSiteLinkage.cells.get(0);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Finds the bootstrap method once and caches its handle, or its failure, in cell 1, shared by
   * all eleven text methods.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage site = CallSiteLinkage.cells.get(1);
    if (site == null) {
      try {
        site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
            BotMessageHandler.class,
            "",
            bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are first converted into a LinkageError so the stored failure
        // has the same form as a direct LinkageError.
        site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle) site.get();
  }

  /**
   * The standard bootstrap shape: Lookup, name and MethodType in, Object out.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The type every text call site must expose, int and long to String; CallSiteLinkage.site
   * rejects a site whose target type differs.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = new Class<?>[]{
        int.class, long.class
    };
    return MethodType.methodType(String.class, parameters);
  }

  private static String decryptString1(int index,
      long key) {
    // Same linking pattern as decryptString0, using cell 2.
    CallSiteLinkage site = CallSiteLinkage.cells.get(2);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(2, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString2(int index,
      long key) {
    // Same pattern, using cell 3.
    CallSiteLinkage site = CallSiteLinkage.cells.get(3);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(3, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString3(int index,
      long key) {
    // Same pattern, using cell 4.
    CallSiteLinkage site = CallSiteLinkage.cells.get(4);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(4, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString4(int index,
      long key) {
    // Same pattern, using cell 5.
    CallSiteLinkage site = CallSiteLinkage.cells.get(5);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(5, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString5(int index,
      long key) {
    // Same pattern, using cell 6.
    CallSiteLinkage site = CallSiteLinkage.cells.get(6);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(6, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString6(int index,
      long key) {
    // Same pattern, using cell 7.
    CallSiteLinkage site = CallSiteLinkage.cells.get(7);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(7, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString7(int index,
      long key) {
    // Same pattern, using cell 8.
    CallSiteLinkage site = CallSiteLinkage.cells.get(8);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(8, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString8(int index,
      long key) {
    // Same pattern, using cell 9.
    CallSiteLinkage site = CallSiteLinkage.cells.get(9);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(9, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString9(int index,
      long key) {
    // Same pattern, using cell 10.
    CallSiteLinkage site = CallSiteLinkage.cells.get(10);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(10, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  private static String decryptString10(int index,
      long key) {
    // Same pattern, using cell 11, the last slot of the 12-cell array.
    CallSiteLinkage site = CallSiteLinkage.cells.get(11);
    if (site == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        site = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrap,
            MethodHandles.lookup(),
            "",
            siteType()),
            null);
      } catch (LinkageError error) {
        site = CallSiteLinkage.keep(11, null, error);
      }
    }

    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }
}
