/*
 * Encodes a join-style game packet whose layout depends on the protocol version in PacketContext.
 * write emits the fields in a fixed order and, for each one, checks the version to decide whether
 * it is written, how wide it is and which CaptchaRenderer serialises the dimension data. The
 * convenience constructor takes most values from the static int and long fields below and takes
 * the world name, dimension id and per-version renderers from a CaptchaOptionsHelper. Some strings
 * are produced at run time: siteDecrypt, siteAlt and siteError link a MutableCallSite through
 * bootstrap to method a, which decrypts entries of encodedStrings and caches them in
 * decodedStrings. The static initialiser must fill encodedStrings before those calls, and
 * CallSiteCache keeps each linked site or its linkage failure for reuse.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.bootstrap.CaptchaRenderer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaPacket implements PacketEncoder {

    /**
     * Written first, as a four-byte int, for every version.
     */
    final int packetId;
    /**
     * Written only for V1_16_2 and later.
     */
    final boolean flagL;
    final short byteB;
    final short typeCode;
    /**
     * Written from V1_16 on as a VarInt count followed by each string, so the set's iteration
     * order fixes the order on the wire.
     */
    final Set<String> textSet;
    final String textM;
    /**
     * Written as an int after V1_9 and as one byte up to V1_9; it is not written from V1_16 on.
     */
    final int valueH;
    final long timeStamp;
    /**
     * Written as one byte only before V1_14.
     */
    final short shortD;
    /**
     * Written as a VarInt from V1_16_2 on and as one byte before that.
     */
    final short shortE;
    /**
     * Written only before V1_16.
     */
    final String textN;
    /**
     * Written as a VarInt from V1_14 on, and a second time from V1_18 on.
     */
    final int valueR;
    final boolean flagM;
    final boolean flagN;
    final boolean flagO;
    final boolean flagP;
    /**
     * From V1_16_2 up to before V1_19, one of these two takes the place of the first textM:
     * payloadB at exactly V1_18_2, payloadAlt otherwise.
     */
    final CaptchaRenderer payloadAlt;
    final CaptchaRenderer payloadB;
    /**
     * Exactly one of payloadC, D, A, F and G is written after textSet, chosen by version in write.
     */
    final CaptchaRenderer payloadC;
    final CaptchaRenderer payloadD;
    final CaptchaRenderer payloadA;
    final CaptchaRenderer payloadF;
    final CaptchaRenderer payloadG;

    /**
     * Stores each argument as given, so the set and the renderers stay shared with the caller.
     */
    public CaptchaPacket(int packetId, boolean flagL, short byteB, short typeCode, Set<String> textSet,
                         String textM, int valueH, long timeStamp, short shortD, short shortE, String textN,
                         int valueR, boolean flagM, boolean flagN, boolean flagO, boolean flagP,
                         CaptchaRenderer payloadAlt, CaptchaRenderer payloadB, CaptchaRenderer payloadC,
                         CaptchaRenderer payloadD, CaptchaRenderer payloadA, CaptchaRenderer payloadF,
                         CaptchaRenderer payloadG) {
        this.packetId = packetId;
        this.flagL = flagL;
        this.byteB = byteB;
        this.typeCode = typeCode;
        this.textSet = textSet;
        this.textM = textM;
        this.valueH = valueH;
        this.timeStamp = timeStamp;
        this.shortD = shortD;
        this.shortE = shortE;
        this.textN = textN;
        this.valueR = valueR;
        this.flagM = flagM;
        this.flagN = flagN;
        this.flagO = flagO;
        this.flagP = flagP;
        this.payloadAlt = payloadAlt;
        this.payloadB = payloadB;
        this.payloadC = payloadC;
        this.payloadD = payloadD;
        this.payloadA = payloadA;
        this.payloadF = payloadF;
        this.payloadG = payloadG;
    }

    /**
     * The fixed values come from the static fields, which class initialisation has already set,
     * and timeStamp is always 1L. textSet holds the strings from textNames, and textN is decrypted
     * through siteAlt. options supplies the V1_16_2 and V1_18_2 dimensions as payloadAlt and
     * payloadB, and the five codecs as payloadC through payloadG.
     */
    public CaptchaPacket(int packetId, CaptchaOptionsHelper options) {
        this(
                packetId,
                initA != 0,
                (short) stepB,
                (short) indexC,
                WrappedSet.of(textNames()),
                options.getWorldName(),
                options.getDimensionId(),
                1L,
                (short) indexI,
                (short) limitB,
                siteAlt(bitMask & maskL, seedM),
                countE,
                offsetC != 0,
                shiftD != 0,
                countQ != 0,
                bitFlagA != 0,
                options.getDimension(PacketContext.V1_16_2),
                options.getDimension(PacketContext.V1_18_2),
                options.getDimensionCodec(PacketContext.V1_16_1),
                options.getDimensionCodec(PacketContext.V1_16_2),
                options.getDimensionCodec(PacketContext.V1_18_2),
                options.getDimensionCodec(PacketContext.V1_19),
                options.getDimensionCodec(PacketContext.V1_19_1)
        );
    }

    /**
     * Sizes the array with indexD and fills only slot indexE, with a string decrypted through
     * siteDecrypt; any other slot stays null when it is passed to WrappedSet.of.
     */
    private static String[] textNames() {
        String[] names = new String[indexD];
        names[indexE] = siteDecrypt(flagF & maskG, seedH);
        return names;
    }

    /**
     * Wraps buf in a DataOutputStream so the renderer writes straight into the packet buffer. A
     * checked IOException becomes a RuntimeException with a message from siteError, so write needs
     * no throws clause.
     */
    private void writePayload(CaptchaRenderer payload, ByteBuf buf) {
        try {
            payload.write(new DataOutputStream(new ByteBufOutputStream(buf)));
        } catch (IOException exception) {
            throw new RuntimeException(siteError(maskT & maskU, seedV), exception);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method resolves it by the name "a".
    private static String a(int stringIndex, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed constants to form the 64-bit seed for the DES key.
        long seed = key ^ 0x1bL ^ 0x8faf4b7406a19bc4L;
        // Decrypts an index only on its first request; later calls return the cached string.
        if (decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorStrings.decode("", (byte) 14, 66));
            }

            // Splits the seed big-endian into eight key bytes: byte idx is the seed shifted left
            // by idx*8 with its top eight bits kept. For a seed of 0x0102030405060708, idx 1 gives
            // 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (seed << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The Base64 text at the same index of encodedStrings is decoded, then decrypted, so
            // stringIndex must be valid in both arrays.
            decodedStrings[stringIndex] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[stringIndex];
    }

    /**
     * The order of the writes below is the wire layout, and each version check only decides
     * presence or width, so reordering them changes the packet.
     */
    @Override
    public void write(ByteBuf buf, PacketContext flags) {
        buf.writeInt(packetId);

        if (flags.isAtLeast(PacketContext.V1_16_2)) {
            buf.writeBoolean(flagL);
        }

        buf.writeByte(byteB);

        // Everything in this block, including the dimension codec payload, exists only from V1_16
        // on.
        if (flags.isAtLeast(PacketContext.V1_16)) {
            buf.writeByte(typeCode);

            ByteBufCodec.writeVarInt(buf, textSet.size());

            for (String text : textSet) {
                ByteBufCodec.writeString(buf, text);
            }

            // The checks must run in this order: V1_19 and V1_18_2 are matched exactly after the
            // V1_19_1 test, so V1_18_2 takes payloadA and never falls through to the V1_16_2
            // branch and payloadD.
            if (flags.isAtLeast(PacketContext.V1_19_1)) {
                writePayload(payloadG, buf);
            } else if (flags == PacketContext.V1_19) {
                writePayload(payloadF, buf);
            } else if (flags == PacketContext.V1_18_2) {
                writePayload(payloadA, buf);
            } else if (flags.isAtLeast(PacketContext.V1_16_2)) {
                writePayload(payloadD, buf);
            } else {
                writePayload(payloadC, buf);
            }
        }

        if (flags.isAtLeast(PacketContext.V1_16)) {
            // V1_19 and later, and V1_16_1 and earlier, write the name text here. Versions in
            // between, such as V1_16_2, write a dimension payload instead.
            if (flags.isAtLeast(PacketContext.V1_19) || flags.isAtMost(PacketContext.V1_16_1)) {
                ByteBufCodec.writeString(buf, textM);
            } else {
                if (flags == PacketContext.V1_18_2) {
                    writePayload(payloadB, buf);
                } else {
                    writePayload(payloadAlt, buf);
                }
            }
            // Both branches above are followed by textM.
            ByteBufCodec.writeString(buf, textM);
        } else if (flags.isAfter(PacketContext.V1_9)) {
            buf.writeInt(valueH);
        } else {
            buf.writeByte(valueH);
        }

        if (flags.isAtLeast(PacketContext.V1_15)) {
            buf.writeLong(timeStamp);
        }

        if (flags.isBefore(PacketContext.V1_14)) {
            buf.writeByte(shortD);
        }

        if (flags.isAtLeast(PacketContext.V1_16_2)) {
            ByteBufCodec.writeVarInt(buf, shortE);
        } else {
            buf.writeByte(shortE);
        }

        if (flags.isBefore(PacketContext.V1_16)) {
            ByteBufCodec.writeString(buf, textN);
        }

        if (flags.isAtLeast(PacketContext.V1_14)) {
            ByteBufCodec.writeVarInt(buf, valueR);
        }

        if (flags.isAtLeast(PacketContext.V1_18)) {
            ByteBufCodec.writeVarInt(buf, valueR);
        }

        if (flags.isAtLeast(PacketContext.V1_8)) {
            buf.writeBoolean(flagM);
        }

        if (flags.isAtLeast(PacketContext.V1_15)) {
            buf.writeBoolean(flagN);
        }

        if (flags.isAtLeast(PacketContext.V1_16)) {
            buf.writeBoolean(flagO);
            buf.writeBoolean(flagP);
        }

        // flagS is a static field rather than a constructor argument, so every instance writes the
        // same value.
        if (flags.isAtLeast(PacketContext.V1_19)) {
            buf.writeBoolean(flagS != 0);
        }
    }

    /**
     * Filled by initStrings during class initialisation and read by a.
     */
    static String[] encodedStrings;
    static int initA = (0 >>> '\u00c7') | (0 << -'\u00c7');
    static int stepB = (0 >>> 'o') | (0 << ~'o' + '\001');
    static int indexC = Integer.reverse(0);
    /**
     * Sizes the array built by textNames.
     */
    static int indexD = Integer.reverse(Integer.MIN_VALUE);
    static int indexE = (0 >>> ']') | (0 << ~']' + '\001');
    /**
     * flagF & maskG, together with seedH, is the argument pair passed to siteDecrypt in textNames.
     */
    static int flagF = ('\000' >>> '\207') | ('\000' << ~'\207' + '\001');
    static int maskG = Integer.reverse(-1);
    static long seedH = Long.reverse(-680076786623447522L);
    static int indexI = Integer.reverse(0);
    static int limitB = Integer.reverse(Integer.MIN_VALUE);
    /**
     * bitMask & maskL, together with seedM, is passed to siteAlt for textN.
     */
    static int bitMask = 8388608 >>> '\267' | 8388608 << ~'\267' + '\001';
    static int maskL = -1 >>> '\263' | -1 << ~'\263' + '\001';
    static long seedM = Long.reverse(-680076786623447522L);
    static int countE = Integer.reverse(0);
    static int offsetC = 0 >>> '\226' | 0 << ~'\226' + '\001';
    static int shiftD = Integer.reverse(Integer.MIN_VALUE);
    static int countQ = Integer.reverse(0);
    static int bitFlagA = (('\200' >>> 231) | ('\200' << ~231 + 1));
    static int flagS = (0 >>> 98) | (0 << ~98 + 1);
    /**
     * maskT & maskU, together with seedV, is passed to siteError for the write failure message.
     */
    static int maskT = 262144 >>> 49 | 262144 << ~49 + 1;
    static int maskU = Integer.reverse(-1);
    static long seedV = Long.reverse(-680076786623447522L);
    /**
     * Sizes decodedStrings, the cache used by a.
     */
    static int sizeW = 3072 >>> 106 | 3072 << ~106 + 1;
    /**
     * Set inside initStrings before the seed is derived from it.
     */
    static long seedC;
    /**
     * Sizes encodedStrings; int shifts take their count modulo 32.
     */
    static int sizeX = 6 >>> 1 | 6 << -1;
    static String[] decodedStrings;

  static {
    // Both arrays must exist before initStrings writes into encodedStrings. The field initialisers
    // above run first, in text order, so sizeX and sizeW are already set.
    encodedStrings = new String[sizeX];
    decodedStrings = new String[sizeW];
    initStrings();
  }

  static void initStrings() {
      try {
          seedC = 8682810958269641076L;
          // Derives the seed the same way a does, but XORs it with only one constant.
          long seed = seedC ^ 0x8FAF4B7406A19BC4L;
          Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
          byte[] keyBytes = new byte[8];
          keyBytes[0] = (byte) (seed >>> 56);
          for (int idx = 1; idx < 8; idx++) {
              keyBytes[idx] = (byte) (seed << idx * 8 >>> 56);
          }
          // Mode 2 is the value of Cipher.DECRYPT_MODE.
          cipher.init(2,
                  secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                  new IvParameterSpec(new byte[8]));
          // With rounds at 1 the loop runs once, through case 0, which fills encodedStrings slots
          // 0 to 2.
          int rounds = 1;
          for (int round = 0; round < rounds; round++) {
              switch (round) {
                  case 0:
                      encodedStrings[0] = StringDecoder1.decode("", (byte) 3, 69);
                      encodedStrings[1] = StringDecoder7.decode("", (byte) 3, 70);
                      encodedStrings[2] = StringDecoder1.unscramble("", (byte) 3, 66);
                      break;
                  case 1:
                      encodedStrings[0] = Decoder15.decode("", (byte) 3, 68);
                      encodedStrings[1] = DescriptorDecoder.decode("", (byte) 3, 67);
                      encodedStrings[2] = CodeDecoder.decode("", (byte) 3, 69);
                      break;
                  case 2:
                      encodedStrings[0] = Decryptor.decode("", (byte) 3, 70);
                      break;
                  case 4:
                      encodedStrings[0] = Decoder8.decode("", (byte) 3, 67);
                      break;
                  default:
                      break;
              }
          }
      } catch (Throwable t) {
          // Rethrows the throwable unchanged instead of wrapping it. An exception thrown from the
          // static initialiser then surfaces to the JVM as an ExceptionInInitializerError.
          throw rethrowUnchecked(t);
      }
  }

  /**
   * Finds the static method a using a descriptor from SignatureDecoder, adapts it to the requested
   * type with asType and wraps it in a MutableCallSite. Any lookup failure becomes a
   * RuntimeException whose message includes the site name and type.
   */
  static Object bootstrap(MethodHandles.Lookup caller, String site, MethodType type) {
      try {
          return new MutableCallSite(caller.findStatic(CaptchaPacket.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(SignatureDecoder.decode("", (byte) 10, 69),
                          CaptchaPacket.class.getClassLoader()))
              .asType(type));
      } catch (Exception exception) {
          throw new RuntimeException(MessageDecoder.decode("", (byte) 10, 67) + site
                  + Decoder15.unscramble("", (byte) 10, 67) + type.toString(), exception);
      }
  }

    /**
     * T is erased, so the cast is not checked and any Throwable, checked or not, leaves a method
     * without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cache cell 0. The first call links the site through bootstrapHandle and
     * CallSiteCache.site, and a LinkageError is cached so later calls throw the same error again.
     * invokeExact needs the exact (int,long)String type, which stringSiteType supplies.
     */
    private static String siteDecrypt(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.<RuntimeException>_throw(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method. A ReflectiveOperationException is
     * converted to a LinkageError by failure, and that error is cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * The signature (Lookup, String, MethodType)Object, which is the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The signature (int, long)String, which matches a's parameters and the invokeExact calls.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same pattern as siteDecrypt, but with its own cell 2, so each string site is linked
     * separately.
     */
    private static String siteAlt(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.<RuntimeException>_throw(throwable);
        }
    }

    /**
     * Same pattern as siteDecrypt, using cell 3.
     */
    private static String siteError(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.<RuntimeException>_throw(throwable);
        }
    }

    /**
     * Holds one linked value or one LinkageError per slot. Slots 0, 2 and 3 hold the string sites
     * and slot 1 holds the bootstrap handle, which accounts for all four cells.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }

        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored. A thread that loses the race reads
            // back the winner, so every caller sees one result per slot.
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return cells.get(idx);
        }

        /**
         * A cached failure is thrown again on every access instead of the link being retried.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Accepts only a CallSite whose target type equals the requested type. Errors propagate as
         * they are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object lookup, String name, Object type) {
            try {
                Object raw = bootstrap.invokeWithArguments(lookup, name, type);
                if (!(raw instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) raw).getTarget().type().equals(type)) throw new WrongMethodTypeException();
                return raw;
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * Requires a bootstrap handle with at least two parameters and a Lookup first. Its result
         * is passed through an identity handle for the requested class, which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object lookup, String name, Object type) {
            try {
                MethodHandle actual = bootstrap;
                if (actual.type().parameterCount() < 2 || actual.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) type).invoke(actual.invokeWithArguments(lookup, name, type));
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * Maps a reflective exception to the matching linkage error, for example
         * NoSuchMethodException to NoSuchMethodError. A LinkageError cause is returned directly,
         * and in every other case the new error's cause is the original cause, or the exception
         * itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast rethrow as rethrowUnchecked, so the throwable keeps its type
         * while the call site reads as throwing a RuntimeException.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException _throw(Throwable throwable) throws T { throw (T) throwable; }
    }
}
