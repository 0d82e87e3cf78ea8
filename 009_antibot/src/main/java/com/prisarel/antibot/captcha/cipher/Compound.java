/*
 * A list of named tags that can be written to and read from data streams. writeTo writes each
 * entry and then an end byte. read collects entries until a terminating tag, and skipEntries and
 * readFlat walk the same layout without building a Compound. Lookups scan the list by name,
 * equality compares both sides by name in either direction, and the hash XORs entry hashes, so
 * entry order does not matter. Display and format text comes from a Base64 table that is decrypted
 * on first use and cached; the static block must fill that table before any text method runs.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.DescriptorDecoder2;

import java.io.DataInputStream;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Entries keep insertion order, and add appends without checking names, so the list can hold two
 * tags with the same name.
 */
public class Compound extends CaptchaPacket implements Iterable<NamedTag> {
    /**
     * These values are set once in the static block. The flags turn into boolean results by
     * testing for nonzero, and the indices pick slots in the text table or in the format argument
     * array.
     */
    private static int selfEqualFlag,
     fallbackFlag,
     nonCompoundFlag,
     missingKeyFlag,
     otherMissingFlag,
     hashSeed,
     formatArgCount,
     formatValueIndex,
     formatKeyIndex,
     separatorIndex,
     textIndexA,
     typeId,
     emptyFlag,
     textIndexB,
     textIndexC,
     textIndexD,
     formatIndex,
     textIndexE;
    /**
     * Text keys that come with a salt are XORed with it before use, as in textKeyA ^ textSaltA, so
     * the pair together forms the long passed to the decryptor.
     */
    private static long cipherSeed,
     textKeyA,
     textSaltA,
     textKeyB,
     textSaltB,
     textKeyC,
     textSaltC,
     textKeyD,
     textSaltD,
     separatorSalt,
     separatorKey,
     formatKey,
     textKeyE;
    /**
     * writeTo writes this byte after the last entry to mark where the compound ends.
     */
    private static int endByte = Integer.reverse(0x0);
    private static int zeroMask = Integer.reverse(0x0);
    /**
     * Lazily filled cache of decrypted text, indexed the same way as encodedStrings; a null slot
     * means that slot has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int encodedCount;
    private static int decodedCount;
   
   static {
      // Each x >>> n | x << -n (or << ~n + 1, which is the same as -n in two's complement) rotates
      // x right by n mod 32, and & ~0x0 leaves the value unchanged.
      selfEqualFlag = (0x2000000 >>> 217 | 0x2000000 << ~217 + 1) & ~0x0;
      nonCompoundFlag = (0x0 >>> 27 | 0x0 << -27) & ~0x0;
      missingKeyFlag = 0x0 >>> 99 | 0x0 << ~99 + 1;
      otherMissingFlag = 0x0 >>> 158 | 0x0 << ~158 + 1;
      fallbackFlag = Integer.reverse(0x80000000);
      hashSeed = Integer.reverse(0x0);
      textIndexE = Integer.reverse(-1);
      textKeyE = Long.reverse(-1571800013906364006L);
      formatIndex = (0x2000000 >>> 153 | 0x2000000 << -153);
      formatKey = Long.reverse(-1571800013906364006L);
      decodedCount = (0x3800 >>> 11 | 0x3800 << -11);
      encodedCount = Integer.reverse(-536870912);
      
      formatArgCount = Integer.reverse(0x40000000);
      
      formatKeyIndex = Integer.reverse(0x0);
      formatValueIndex = Integer.reverse(0x80000000);
      separatorIndex = (0x10000000 >>> 59 | 0x10000000 << ~59 + 1);
      separatorKey = Long.reverse(-2148260766209787494L);
      separatorSalt = Long.reverse(576460752303423488L);
      textIndexB = (0xC000000 >>> 218 | 0xC000000 << ~218 + 1);
      textKeyB = Long.reverse(-2148260766209787494L);
      textSaltB = Long.reverse(576460752303423488L);
      textIndexA = (0x100 >>> 230 | 0x100 << ~230 + 1) & ~0x0;
      textKeyA = Long.reverse(-2148260766209787494L);
      textSaltA = Long.reverse(576460752303423488L);
      typeId = (0x2800000 >>> 86 | 0x2800000 << -86) & ~0x0;
      emptyFlag = Integer.reverse(0x80000000);
      textIndexC = (0xA >>> 129 | 0xA << ~129 + 1) & ~0x0;
      textKeyC = Long.reverse(-2148260766209787494L);
      textSaltC = Long.reverse(576460752303423488L);
      textIndexD = Integer.reverse(0x60000000);
      textKeyD = Long.reverse(-2148260766209787494L);
      textSaltD = Long.reverse(576460752303423488L);
      // Both arrays must exist before initStrings runs, because it writes into encodedStrings by
      // index.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
   }
    /**
     * This list belongs to this instance; both constructors create a new ArrayList rather than
     * keeping a caller's list.
     */
    final List<NamedTag> entries;
    
    public Compound() {
        this.entries = new ArrayList<NamedTag>();
    }
    
    public Compound(List<? extends NamedTag> entries) {
        // Copying means that later changes to the caller's list do not show up here, although the
        // NamedTag objects themselves are shared.
        this.entries = new ArrayList<NamedTag>(entries);
    }
    
    @Override
    public void writeTo(final DataOutputStream out) throws IOException {
        // Each entry serialises itself in list order, and the end byte follows. An empty compound
        // writes only that byte.
        for (final AbstractCaptchaPacket entry : this.entries) {
            entry.writeTo(out);
        }
        out.writeByte(Compound.endByte);
    }
    
    public static CaptchaPacket read(final DataInputStream in) {
        final Compound compound = new Compound();
        AbstractCaptchaPacket entry;
        // Reading stops at the first tag whose isDebug() is true, and that tag is dropped. Every
        // other tag is cast to NamedTag and appended in stream order.
        while (!(entry = NamedTag.readNamedTag(in)).isDebug()) {
            compound.add((NamedTag)entry);
        }
        return compound;
    }
    
    static void skipEntries(final DataInputStream in) {
        try {
            byte type;
            // A type byte of zero ends the compound. For any other type the entry's UTF name is
            // skipped first and then its payload by type, so the stream stays lined up on the next
            // type byte.
            while ((type = in.readByte()) != 0) {
                NbtCaptcha.skipUtf(in);
                CaptchaPacket.skipPayload(type, in);
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Builds each key as prefix, then a decrypted separator, then the entry's text, and lets
     * readTagInto decide whether that key is wanted. It returns as soon as remaining is empty, so
     * the rest of the compound is left unread.
     */
    static Map<String, AbstractCaptchaPacket> readFlat(final DataInputStream in, final String prefix, final Map<String, AbstractCaptchaPacket> wanted, final Set<String> remaining, final Set<String> requested) {
        try {
            byte type;
            while ((type = in.readByte()) != 0) {
                // The read result supplies the text used in the key, and it is read before the
                // payload is handled.
                final CaptchaPacket valueTag = NbtCaptcha.readFrom(in);
                // zeroMask & textIndexE selects the separator slot passed to the decryptor.
                if (NamedTag.readTagInto(in, wanted, remaining, requested, type, prefix + decryptString3(Compound.zeroMask & Compound.textIndexE, Compound.textKeyE) + valueTag.asString())) {
                    if (remaining.isEmpty()) {
                        return wanted;
                    }
                    continue;
                }
                else {
                    // An entry readTagInto did not take has its payload skipped, so the next
                    // readByte lands on a type byte.
                    CaptchaPacket.skipPayload(type, in);
                }
            }
        }
        catch (IOException ex) {}
        // Reached at the end byte or on an IOException; the map holds whatever was filled in
        // before that point.
        return wanted;
    }
    
    public void add(final NamedTag tag) {
        this.entries.add(tag);
    }
    
    public void put(final String name, final CaptchaPacket payload) {
        this.add(new NamedTag(name, payload));
    }
    
    /**
     * Only the CaptchaPacket overload adds entries; this overload throws Error for any call.
     */
    @Override
    public void put(final String name, final AbstractCaptchaPacket payload) {
        throw new Error();
    }
    
    @Override
    public AbstractCaptchaPacket findPayload(final String name) {
        // This is a linear scan in insertion order, so with duplicate names the first match wins.
        for (final AbstractCaptchaPacket packet : this.entries) {
            if (packet.matchesName(name)) {
                return packet.getPayload();
            }
        }
        // When no name matches, a CaptchaText made of two decrypted pieces around the name is
        // returned instead of null. equals relies on that to compare against a non-null object.
        final StringBuilder stringBuilder = new StringBuilder(128);
        return new CaptchaText(stringBuilder.append(decryptString1(Compound.textIndexC, Compound.textKeyC ^ Compound.textSaltC)).append(name).append(decryptString2(Compound.textIndexD, Compound.textKeyD ^ Compound.textSaltD)).toString());
    }
    
    public String name() {
        return decryptString4(Compound.textIndexB, Compound.textKeyB ^ Compound.textSaltB);
    }
    
    @Override
    public boolean hasEmptyFlag() {
        // The result comes from the static emptyFlag, not from the entry count; isEmpty below
        // checks the entries.
        return Compound.emptyFlag != 0;
    }
    
    @Override
    public String getDisplayText() {
        return decryptString0(Compound.textIndexA, Compound.textKeyA ^ Compound.textSaltA);
    }
    
    @Override
    public Compound getPayloadWriter() {
        return this;
    }
    
    public int size() {
        return this.entries.size();
    }
    
    public boolean isEmpty() {
        return this.entries.isEmpty();
    }
    
    @Override
    public Iterator<NamedTag> iterator() {
        return this.entries.iterator();
    }
    
    @Override
    public int getPacketId() {
        return Compound.typeId;
    }
    
    @Override
    public int hashCode() {
        // XOR does not depend on order, which matches equals ignoring entry order. For example,
        // entries hashing to 5 and 3 give hashSeed ^ 5 ^ 3 = hashSeed ^ 6 in either order, and two
        // entries with equal hashes cancel each other out.
        int i = Compound.hashSeed;
        for (final NamedTag tag : this.entries) {
            i ^= tag.hashCode();
        }
        return i;
    }
    
    @Override
    public boolean equals(final Object obj) {
        // Each outcome returns whether its static flag is nonzero.
        if (obj == this) {
            return Compound.selfEqualFlag != 0;
        }
        if (!(obj instanceof Compound)) {
            return Compound.nonCompoundFlag != 0;
        }
        final Compound other = (Compound)obj;
        // Every name here must resolve in the other compound to an equal payload. A missing name
        // resolves to the CaptchaText fallback, which is then compared to the real payload.
        for (final NamedTag tag : this.entries) {
            if (!other.findPayload(tag.getName()).equals(tag.payload)) {
                return Compound.missingKeyFlag != 0;
            }
        }
        // The reverse pass catches names that exist only in the other compound.
        for (final NamedTag tag : other.entries) {
            if (!this.findPayload(tag.getName()).equals(tag.payload)) {
                return Compound.otherMissingFlag != 0;
            }
        }
        return Compound.fallbackFlag != 0;
    }
    
    @Override
    public String toString() {
        return this.toText();
    }
    
    @Override
    public void appendTo(final StringBuilder sb, final String indent) {
        sb.append(indent);
        this.appendHeader(sb);
        // For each entry, this appends one formatted line with indent and name in the slots chosen
        // by formatKeyIndex and formatValueIndex, then the payload with its indent extended by a
        // decrypted separator, so nested compounds indent one step further.
        for (final NamedTag tag : this.entries) {
            final String format = decryptString5(Compound.formatIndex, Compound.formatKey);
            final Object[] args = new Object[Compound.formatArgCount];
            args[Compound.formatKeyIndex] = indent;
            args[Compound.formatValueIndex] = tag.getName();
            sb.append(String.format(format, args));
            tag.payload.appendTo(sb, indent + decryptString6(Compound.separatorIndex, Compound.separatorKey ^ Compound.separatorSalt));
        }
    }

   /**
    * T is erased, so the cast is not checked and the original throwable is thrown unchanged even
    * if it is a checked exception. The return type lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   // Bootstrap for the string call sites; binds them to the static method of this class named "a".
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Looks up the decrypt method by name and descriptor, adapts it to the requested type, and
      // wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message
      // includes the requested name and type.
      try {
         return new MutableCallSite(lookup.findStatic(Compound.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderH.F("", (byte)83, 70),
                  Compound.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderA4.E("", (byte)83, 69) + name
               + StringDecoderI.B("", (byte)83, 66) + type.toString(), e);
      }
   }

   // Keeps the name "a": the bootstrap method looks it up by that name.
   private static String a(int index, long runtimeKey) throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
      // The caller's key is XORed with 16 and then with the constant to give the 64-bit DES key
      // material.
      long salt = 16L;
      long day = runtimeKey ^ salt;
      long decodedI = day ^ 0x144BF0DF6181BFFFL;
      // Decryption runs only on the first request for an index; later calls return the cached
      // string.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderN.D("", (byte)61, 68));
         }

         // Byte n is (decodedI << 8n) >>> 56, which isolates the nth byte from the top. For
         // example, 0x0102030405060708L gives the key {1,2,3,4,5,6,7,8}.
         byte [] key = new byte[8];
         key[0] = (byte) (decodedI >>> 56);
         for (int n = 1; n < 8; n ++ ) {
            key[n] = (byte) ((decodedI << (n * 8)) >>> 56);
         }
         DESKeySpec headers = new DESKeySpec(key);
         SecretKey secretKey = secretKeyFactory.generateSecret(headers);
         // The IV is eight zero bytes, so the same key and ciphertext produce the same text on
         // every call.
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
         // The encoded slot is Base64-decoded, decrypted, and read as UTF-8, so
         // encodedStrings[index] must already be set by initStrings.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }
   /**
    * Holds either a linked value or the LinkageError from trying to link it, one cell per slot in
    * cells.
    */
   private static final class CallSiteCell {

      final Object value;
      final LinkageError error;
      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      /**
       * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 7 hold the call sites of the seven
       * decrypt helpers.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(8);

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means the first stored cell wins if threads race. The return
         // reads the slot back, so every caller gets that same cell.
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return (CallSiteCell) cells.get(cell);
      }

      Object get() {
         // A stored error is thrown again on each use, so a failed link is not retried.
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Runs the bootstrap and accepts the result only if it is a CallSite whose target type
       * equals arguments[2], the MethodType the caller passed.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite))
               throw new ClassCastException();
            if (!((CallSite)made).getTarget().type().equals(arguments[2]))
               throw new WrongMethodTypeException();
            return made;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            //Constant call site
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class<?> cls = (Class<?>) (Object) arguments[2];
               return MethodHandles.identity(cls)
                  .invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the reflective exception is mapped to
       * the matching error, with IncompatibleClassChangeError for other types, and its cause is
       * kept.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();

         LinkageError x = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
            x = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException)
            x = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException)
            x = new NoSuchFieldError(e.getMessage());
         x.initCause(e.getCause() == null? e : e.getCause());
         return x;
      }

      /**
       * Same unchecked rethrow as Compound.rethrow; it is used by the helpers, whose invokeExact
       * calls declare Throwable.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }

   /**
    * Called from the static block after the arrays exist. Any failure while setting up the cipher
    * is rethrown as it is, which makes class initialisation fail.
    */
   private static void initStrings() {
      cipherSeed = 6_457_058_544_051_811_399L;
      long day;
      SecretKeyFactory secretKeyFactory;
      Cipher cipher;
      try {
         // Uses the same byte-splitting key derivation as the decrypt method, but starts from
         // cipherSeed.
         day = Compound.cipherSeed ^ 0x144BF0DF6181BFFFL;
         cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte [] key = new byte[8];
         key[0] = (byte) (day >>> 56);
         for (int n = 1; n < 8; n ++) {
            key[n] = (byte) ((day << (n * 8)) >>> 56);
         }
         DESKeySpec headers = new DESKeySpec(key);
         SecretKey secretKey = secretKeyFactory.generateSecret(headers);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      } catch (Throwable exposedToEdgeFile) {
         throw rethrow(exposedToEdgeFile);
      }
      int parsedPotion;
      // length is 1, so the loop makes one pass with i = 0, and the first case fills all seven
      // slots from 0 to 6.
      for(int i = 0, length = (parsedPotion = 1); i < length; i++)
      switch(i) {
      case 0:
         encodedStrings[1] = StringDecoderC4.E("", (byte)42, 69);
         encodedStrings[2] = StringDecoderD2.F("", (byte)42, 70);
         encodedStrings[3] = StringDecoderD2.E("", (byte)42, 69);
         encodedStrings[4] = StringDecoderC3.E("", (byte)42, 69);
         encodedStrings[5] = StringDecoderB4.A("", (byte)42, 65);
         encodedStrings[6] = StringDecoderB3.C("", (byte)42, 67);
         encodedStrings[0] = ErrorMessageDecoder.E("", (byte)42, 69);
         break;
      case 4:
         encodedStrings[0] = StringDecoderC.C("", (byte)42, 67);
         break;
      case 2:
         encodedStrings[0] = StringDecoderF.D("", (byte)42, 68);
         break;
      case 1:
         encodedStrings[3] = StringDecoderB2.F("", (byte)42, 70);
         encodedStrings[4] = StringDecoderE.D("", (byte)42, 68);
         encodedStrings[5] = ErrorMessageDecoder.A("", (byte)42, 65);
         encodedStrings[6] = StringDecoderI.B("", (byte)42, 66);
         encodedStrings[0] = StringDecoderD.F("", (byte)42, 70);
         encodedStrings[1] = StringDecoderB5.A("", (byte)42, 65);
         encodedStrings[2] = DescriptorDecoder2.E("", (byte)42, 69);
         break;
      default:
      }
   }

   private static String decryptString0(int p0, long p1) {
      // Cell 0 caches the call site for getDisplayText. The first call links it, and a
      // LinkageError is stored so that later calls throw it again.
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(0);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(0, (Object)null, e);
         }
      }
      try {
         // invokeExact needs the exact (int, long) to String type, which is why the arguments are
         // primitives and the result is cast to String.
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method, which has the Lookup, String, MethodType
    * signature; all seven decrypt helpers share it. A ReflectiveOperationException is turned into
    * a LinkageError before it is stored.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(1);
      if (_cell == null) {
         try {
            MethodHandles.Lookup _lookup = MethodHandles.lookup();
            MethodHandle _mh = _lookup.findStatic(Compound.class, "", bootstrapType());

            _cell = CallSiteCell.keep(1, _mh, (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            _cell = CallSiteCell.keep(1, (Object) null, CallSiteCell.failure(e));
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(1, (Object) null, e);
         }
      }

      return (MethodHandle)_cell.get();
   }

   /**
    * Matches bootstrap's parameters, so site can pass lookup, name and type to it in that order.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Matches the signature of the decrypt method, so the type check in site passes.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = { int.class, long.class };
      return MethodType.methodType(String.class, parameters);
   }


   /**
    * Cell 2 serves the first half of findPayload's fallback text.
    */
   private static String decryptString1(int p0, long p1) {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(2);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(2, (Object)null, e);
         }
      }
      try {
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   /**
    * Cell 3 serves the second half of findPayload's fallback text.
    */
   private static String decryptString2(int p0, long p1) {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(3);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(3, (Object)null, e);
         }
      }
      try {
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   /**
    * Cell 4 serves the separator that readFlat puts between the prefix and the entry text.
    */
   private static String decryptString3(int p0, long p1) {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(4);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(4, (Object)null, e);
         }
      }
      try {
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   /**
    * Cell 5 serves name().
    */
   private static String decryptString4(int p0, long p1) {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(5);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(5, (Object)null, e);
         }
      }
      try {
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   /**
    * Cell 6 serves the format string appendTo uses for each entry line; it is looked up again for
    * every entry.
    */
   private static String decryptString5(int p0, long p1) {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(6);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(6, (Object)null, e);
         }
      }
      try {
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   /**
    * Cell 7 serves the indent step that appendTo adds before each nested payload.
    */
   private static String decryptString6(int p0, long p1) {
      CallSiteCell _cell = (CallSiteCell)CallSiteCell.cells.get(7);
      if (_cell == null) {
         try {
            _cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError e) {
            _cell = CallSiteCell.keep(7, (Object)null, e);
         }
      }
      try {
         return (String)((CallSite)_cell.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }
}
