/*
 * Parses an address range spec into an address plus a prefix length and tests other addresses
 * against it, either by exact equality or by comparing leading bytes and then a masked partial
 * byte. Class setup first fills numeric settings and a table of Base64 ciphertexts, then builds
 * the three shared ranges from decrypted specs. Each decrypted string comes through one of the
 * decryptSite methods, which lazily link a MutableCallSite to the private method a and cache the
 * link, or the linkage error, in CallSiteLinker slots. The method a decrypts a ciphertext on first
 * use and caches the plain text by string id.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

// It verifies if an IP address matches a given range
public class IpRange {

    /**
     * Shared ranges built once during class setup; if any spec fails to resolve, class setup
     * fails.
     */
    public static final IpRange ANY_V4;

    public static final IpRange ANY_V6;
    public static final IpRange ANY_ADDRESS;

    /**
     * Resolved base address; its concrete class decides both which branch the constructor takes
     * and which addresses matches will even compare.
     */
    private final InetAddress address;

    /**
     * Count of leading address bytes that must be equal before the partial-byte mask is checked;
     * set to addressLength when wholeAddressMatch is on.
     */
    private final int byteCount;

    /**
     * Either parsed from the part after the separator or defaultPrefix when the spec has no
     * separator.
     */
    private final int prefixLength;

    /**
     * Plain-text cache indexed by string id; a slot stays null until a decrypts it.
     */
    private static String[] decodedStrings;

    /**
     * Base64 ciphertexts indexed by the same ids as decodedStrings, filled by
     * initEncryptedStrings.
     */
    private static String[] encryptedStrings;

    private static long stringKey;

    private static long cipherKeyF;

    /**
     * When true, matches compares whole addresses with equals instead of the byte and mask logic.
     */
    private final boolean wholeAddressMatch;

    /**
     * Set by its initializer, which runs before the static block, so the constructor calls made
     * inside that block can already read it.
     */
    private static int zeroConstant = (0 >>> 245 | 0 << ~245 + 1) & ~0;

    private static int allBitsMask;

    private static int addressPartIndex;

    private static int prefixPartIndex;

    private static int defaultPrefix;

    private static int unprefixedPartCount;

    private static int altPrefixSentinel;

    private static int ipv4WholeFlag;

    private static int ipv4PrefixFlag;

    private static int ipv6DefaultPrefix;

    private static int ipv6WholeFlag;

    private static int ipv6PrefixFlag;

    private static int addressLength;

    private static int bitsPerByte;

    private static int unequalClassResult;

    private static int startIndex;

    private static int lengthMismatchFlag;

    private static int ipv4MatchFlag;

    private static int mismatchFlag;

    private static int unmaskedResult;

    private static int encryptedCount;

    private static int siteIdA;

    private static long cipherKeyA;

    private static long cipherKeyB;

    private static int siteIdB;

    private static long cipherKeyC;

    private static long cipherKeyD;

    private static int siteIdC;

    private static long cipherKeyE;

    private static long regexKey;

    private static int slashPartCount;

    private static int maskBase;

    private static int prefixBitMask;

    private static int ipv6PartCount;

    private static int mismatchErrorCode;

    private static int stringCacheSize;

    static {
        // Every numeric setting must be assigned before initEncryptedStrings and the three
        // constructor calls below, because the constructor, matches and the decrypt path all read
        // these fields.
        allBitsMask = Integer.reverse(-1);
        regexKey = Long.reverse(8204566408895467765L);
        slashPartCount = Integer.reverse(1073741824);
        addressPartIndex = 0 >>> 203 | 0 << -203;
        prefixPartIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPrefix = -1 >>> 183 | -1 << -183;
        unprefixedPartCount = (8 >>> 162 | 8 << ~162 + 1) & ~0;
        altPrefixSentinel = 131072 >>> 76 | 131072 << -76;
        ipv4WholeFlag = 4194304 >>> 86 | 4194304 << -86;
        ipv4PrefixFlag = (0 >>> 108 | 0 << -108) & ~0;
        ipv6PartCount = Integer.reverse(1073741824);
        ipv6DefaultPrefix = 16 >>> 61 | 16 << ~61 + 1;
        ipv6WholeFlag = Integer.reverse(Integer.MIN_VALUE);
        ipv6PrefixFlag = 0 >>> 147 | 0 << ~147 + 1;
        mismatchErrorCode = Integer.reverse(Integer.MIN_VALUE);
        stringKey = Long.reverse(8204566408895467765L);
        addressLength = -1 >>> 222 | -1 << ~222 + 1;
        bitsPerByte = 128 >>> 196 | 128 << ~196 + 1;
        unequalClassResult = Integer.reverse(0);
        maskBase = (-536870881 >>> 181 | -536870881 << -181) & ~0;
        prefixBitMask = (28672 >>> 108 | 28672 << ~108 + 1) & ~0;
        startIndex = Integer.reverse(0);
        lengthMismatchFlag = (0 >>> 82 | 0 << -82) & ~0;
        ipv4MatchFlag = 32 >>> 69 | 32 << ~69 + 1;
        mismatchFlag = Integer.reverse(0);
        unmaskedResult = (536870912 >>> 157 | 536870912 << -157) & ~0;
        stringCacheSize = Integer.reverse(-1610612736);
        encryptedCount = (20971520 >>> 214 | 20971520 << -214) & ~0;
        siteIdA = Integer.reverse(1073741824);
        cipherKeyA = Long.reverse(7483990468516188405L);
        cipherKeyB = Long.reverse(1585267068834414592L);
        siteIdB = Integer.reverse(-1073741824);
        cipherKeyC = Long.reverse(7483990468516188405L);
        cipherKeyD = Long.reverse(1585267068834414592L);
        siteIdC = Integer.reverse(536870912);
        cipherKeyE = Long.reverse(8204566408895467765L);
        // Both arrays must exist before initEncryptedStrings writes into them and before a indexes
        // them.
        decodedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        try {
            ANY_V4 = new IpRange(decryptSite0(siteIdA, cipherKeyA ^ cipherKeyB));
            ANY_V6 = new IpRange(decryptSite1(siteIdB, cipherKeyC ^ cipherKeyD));
            ANY_ADDRESS = new IpRange(decryptSite2(siteIdC, cipherKeyE));
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Bootstrap for every decrypt call site: finds the static method a, adapts it with asType to
     * the requested type, and wraps it in a MutableCallSite. The method type is parsed from a
     * descriptor string supplied by ButtonText using this class loader.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup _lookup, String _methodName, MethodType _methodType) {
        try {
            MethodHandle methodHandle = _lookup.findStatic(IpRange.class, new String(new byte[]{'a' }, StandardCharsets.UTF_8), 
                    
                    MethodType.fromMethodDescriptorString(ButtonText.descriptor("", (byte) 75, 66),  IpRange.class.getClassLoader())).asType(_methodType);
            return new MutableCallSite(methodHandle);
        } catch (Exception _e) {
            // The failure message joins a prefix, the requested name and the requested type,
            // keeping the original exception as the cause.
            throw new RuntimeException(MessageBundleEight.messagePrefix("", (byte) 75, 67) + _methodName + EncodedTextF.messageSeparator("", (byte) 75, 69) + _methodType.toString() , _e);
        }
    }

    // Looked up by its name "a" from bootstrapCallSite
    private static String a(int _stringId, long _key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller key is mixed with a fixed character and a fixed constant, so each call site
        // must pass a key already matched to that mixing.
        long _actualKey = _key ^ 'h'  ^ 0x4af3ace2fba2524L;
        // Decrypts only on the first request for an id; later calls return the cached text.
        if (decodedStrings[_stringId] == null) {
            Cipher _cipher;
            SecretKeyFactory _secretKeyFactory;
            try {
                _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception _e) {
                throw new RuntimeException(EncodedTextH.errorMessage("", (byte) 51, 65));
            }
            // Splits the 64-bit key into eight bytes, most significant first: for key
            // 0x0102030405060708 the bytes come out as 01, 02 and so on up to 08.
            byte[] _key_bytes = new byte[8];
            _key_bytes[0] = (byte) (int) (_actualKey >>> 56L);
            for (int _i = 1; _i < 8; _i++)
                _key_bytes[_i] = (byte) (int) (_actualKey << (_i * 8) >>> 56L);
            // Mode 2 is Cipher.DECRYPT_MODE, so the stored Base64 text is decoded and decrypted,
            // and the result is read as UTF-8.
            _cipher.init(2, _secretKeyFactory.generateSecret(new DESKeySpec(_key_bytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[_stringId] = new String(_cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[_stringId])), StandardCharsets.UTF_8);
        } 
        return decodedStrings[_stringId];
    }

    /**
     * Sets up a decrypting cipher from a fixed key and fills encryptedStrings slots 0 to 4 from
     * the text-holder classes; any failure is rethrown unchanged through rethrow.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeyF = -5834261276664120346L;
            long _key = cipherKeyF;
            _key ^= 0x4af3ace2fba2524L;
            Cipher _cipher;
            SecretKeyFactory _secretKeyFactory;
            {
                _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } 
            byte[] _key_bytes = new byte[8];
            _key_bytes[0] = (byte) (int) (_key >>> 56L);
            for (int _i = 1; _i < 8; _i++) {
                _key_bytes[_i] = (byte) (int) (_key << (_i * 8) >>> 56L);
            } 
            _cipher.init(2, 
                    _secretKeyFactory
                    .generateSecret(new DESKeySpec(_key_bytes)), new IvParameterSpec(new byte[8]));
            int _count = 1;
            for (int _index = 0; _index < _count; _index++) {
                switch (_index) {
                    case 0:
                        encryptedStrings[0] = ErrorTextTable.cipherText("", (byte) 60, 68);
                        encryptedStrings[1] = DetailText.cipherText("", (byte) 60, 69);
                        encryptedStrings[2] = HintText.cipherText("", (byte) 60, 70);
                        encryptedStrings[3] = EncodedTextL.cipherText("", (byte) 60, 69);
                        encryptedStrings[4] = EncodedTextJ.cipherText("", (byte) 60, 67);
                        break;
                } 
                switch (_index) {
                    case 1:
                        encryptedStrings[0] = DetailText.encodedValue("", (byte) 60, 66);
                        encryptedStrings[1] = MessageBundleEight.cipherText("", (byte) 60, 68);
                        encryptedStrings[2] = CipherStrings.cipherText("", (byte) 60, 65);
                        encryptedStrings[3] = DetailText.encodedEntry("", (byte) 60, 70);
                        encryptedStrings[4] = EncodedTextO.cipherText("", (byte) 60, 70);
                        break;
                } 
                switch (_index) {
                    case 2:
                        encryptedStrings[0] = EncodedTextJ.cipherText("", (byte) 60, 67);
                        break;
                } 
                switch (_index) {
                    case 4:
                        encryptedStrings[0] = FooterText.cipherText("", (byte) 60, 68);
                        break;
                } 
            } 
        } catch (Throwable _thrown) {
            // rethrow always throws, so this throw statement only satisfies the compiler.
            throw rethrow(_thrown);
        }
    }

    /**
     * Builds a range from a spec such as an address with an optional prefix. Throws
     * UnknownHostException if the address part cannot be resolved and NumberFormatException if the
     * prefix part is not an integer.
     */
    public IpRange(String _lookupType) throws UnknownHostException {
        String[] _lookupValue;
        String _string;
        // The separator comes from a decrypted string; only a split into exactly slashPartCount
        // parts is read as address plus prefix, any other count uses the whole input as the
        // address.
        if ((_lookupValue = _lookupType.split(decryptSite3(zeroConstant & allBitsMask, regexKey))).length == slashPartCount) {
            _string = _lookupValue[addressPartIndex];
            this
                .prefixLength = Integer.parseInt(_lookupValue[prefixPartIndex]);
        } else {
            _string = _lookupType;
            this
                .prefixLength = defaultPrefix;
        } 
        // InetAddress.getByName accepts literals and host names; a host name may trigger a name
        // lookup.
        this
            .address = InetAddress.getByName(
                _string);
        // The labeled block lets each address family set wholeAddressMatch and jump past the final
        // throw.
        address: {
            if (this.address instanceof Inet4Address) {
                // For IPv4, when the split count equals unprefixedPartCount and the prefix differs
                // from altPrefixSentinel, the low bit of ipv4PrefixFlag is used; otherwise the low
                // bit of ipv4WholeFlag is.
                this
                    .wholeAddressMatch = ((_lookupValue.length == unprefixedPartCount && 
                    (this.prefixLength != altPrefixSentinel))
                        ? ((ipv4PrefixFlag & 0x1) != 0)
                        : ((ipv4WholeFlag & 0x1) != 0));
                break address;
            } 
            if (this.address instanceof Inet6Address) {
                // Same choice for IPv6, using ipv6PartCount, ipv6DefaultPrefix and the two IPv6
                // flag fields.
                this
                    .wholeAddressMatch = ((_lookupValue.length == ipv6PartCount && this.prefixLength != ipv6DefaultPrefix)
                        ? ((ipv6PrefixFlag & 0x1) != 0)
                        : ((ipv6WholeFlag & 0x1) != 0));
                break address;
            } 
            // Any address class other than the two IPv4 and IPv6 types is rejected, and its class
            // name is appended to the decrypted message.
            throw new IllegalArgumentException(decryptSite4(mismatchErrorCode, stringKey) + this.address.getClass().getCanonicalName());
        } 
        // Integer division drops the remainder bits of the prefix; those bits are handled in
        // matches by the final byte mask.
        this
            .byteCount = (this.wholeAddressMatch
                ? addressLength
                : (this.prefixLength / bitsPerByte));
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it; generic erasure removes
     * the cast at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A null argument throws NullPointerException from getClass. Addresses of a different class,
     * such as IPv4 against an IPv6 range, return early without any byte comparison.
     */
    public boolean matches(InetAddress _otherAddress) {
        if (!this.address.getClass().equals(_otherAddress.getClass()))
            return (unequalClassResult != 0); 
        if (this.wholeAddressMatch)
            return _otherAddress.equals(this.address); 
        byte[] _otherAddressBytes = _otherAddress.getAddress();
        byte[] _thisAddressBytes = this.address.getAddress();
        // The mask comes from shifting maskBase right by the prefix bits selected by
        // prefixBitMask; the cast keeps only the low byte.
        byte _finalByteMask = (byte)(maskBase >> (this.prefixLength & prefixBitMask));
        // Any differing byte among the first byteCount bytes ends the check with the mismatch
        // result.
        for (int i = startIndex; i < this.byteCount; i++) {
            if (_otherAddressBytes.length < i || _thisAddressBytes.length < i || _otherAddressBytes[i] != _thisAddressBytes[i])
                return (lengthMismatchFlag != 0);
        } 
        // A zero mask means no partial byte is checked, so the result is unmaskedResult alone.
        if (_finalByteMask != 0) {
            // Compares only the masked bits of the byte that follows the fully compared ones.
            if ((_otherAddressBytes[this.byteCount] & _finalByteMask) == (_thisAddressBytes[this.byteCount] & _finalByteMask))
                return ((ipv4MatchFlag & 0x1) != 0); 
            return ((mismatchFlag & 0x1) != 0);
        } 
        return (unmaskedResult != 0);
    }

    /**
     * Links call site 0 on first use and then invokes it; the target must have exactly the (int,
     * long) to String type, or invokeExact fails.
     */
    private static String decryptSite0(int siteSlot, long key)
    {
      CallSiteLinker cell = CallSiteLinker.cells.get(0);
      // A racing thread may link too, but keep stores only the first result, so every caller uses
      // the same cell.
      if (cell == null) {
        try {
          cell = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkage) {
          // The linkage error is cached, so later calls rethrow the same error instead of linking
          // again.
          cell = CallSiteLinker.keep(0, null, linkage);
        }
      }

      try
      {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(siteSlot, key);
      } catch (Throwable cause) {
        // Failures from the target, such as cipher exceptions, pass through unchanged and
        // undeclared.
        throw CallSiteLinker.pass(cause);
      }
    }

    /**
     * Slot 1 holds the handle to the bootstrap method, shared by all five decrypt sites; a lookup
     * failure is stored as a LinkageError and thrown on every later call.
     */
    private static MethodHandle bootstrapHandle()
    {
      CallSiteLinker cell = CallSiteLinker.cells.get(1);
      if (cell == null) {
        try {
          cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(IpRange.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException linkage) {
          cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(linkage));
        } catch (LinkageError linkage) {
          cell = CallSiteLinker.keep(1, null, linkage);
        }
      }
      return (MethodHandle)cell.get();
    }

    /**
     * Bootstrap shape: lookup, name and type in, Object out, matching bootstrapCallSite.
     */
    private static MethodType bootstrapType()
    {
      Class[] types = new Class[3];
      types[0] = MethodHandles.Lookup.class;
      types[1] = String.class;
      types[2] = MethodType.class;
      return MethodType.methodType(Object.class, types);
    }

    /**
     * Type that every decrypt call site must have: int and long in, String out.
     */
    private static MethodType stringSiteType()
    {
      Class[] types = new Class[2];
      types[0] = Integer.TYPE;
      types[1] = Long.TYPE;
      return MethodType.methodType(String.class, types);
    }

    /**
     * Same lazy link-then-invoke pattern as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int siteSlot, long key)
    {
      CallSiteLinker cell = CallSiteLinker.cells.get(2);
      if (cell == null) {
        try {
          cell = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkage) {
          cell = CallSiteLinker.keep(2, null, linkage);
        }
      }

      try
      {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(siteSlot, key);
      } catch (Throwable cause) {
        throw CallSiteLinker.pass(cause);
      }
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String decryptSite2(int siteSlot, long key)
    {
      CallSiteLinker cell = CallSiteLinker.cells.get(3);
      if (cell == null) {
        try {
          cell = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkage) {
          cell = CallSiteLinker.keep(3, null, linkage);
        }
      }

      try
      {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(siteSlot, key);
      } catch (Throwable cause) {
        throw CallSiteLinker.pass(cause);
      }
    }

    /**
     * Same pattern, using cell 4; the constructor uses it to get the separator text.
     */
    private static String decryptSite3(int siteSlot, long key)
    {
      CallSiteLinker cell = CallSiteLinker.cells.get(4);
      if (cell == null) {
        try {
          cell = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkage) {
          cell = CallSiteLinker.keep(4, null, linkage);
        }
      }

      try
      {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(siteSlot, key);
      } catch (Throwable cause) {
        throw CallSiteLinker.pass(cause);
      }
    }

    /**
     * Same pattern, using cell 5; the constructor uses it for the rejection message.
     */
    private static String decryptSite4(int siteSlot, long key)
    {
      CallSiteLinker cell = CallSiteLinker.cells.get(5);
      if (cell == null) {
        try {
          cell = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError linkage) {
          cell = CallSiteLinker.keep(5, null, linkage);
        }
      }

      try
      {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(siteSlot, key);
      } catch (Throwable cause) {
        throw CallSiteLinker.pass(cause);
      }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so each slot is
     * resolved once.
     */
    private static final class CallSiteLinker
    {
      /**
       * Six slots: 0 and 2 to 5 hold the decrypt call sites, 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(6);

      final Object value;

      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error)
      {
        this.value = value;
        this.error = error;
      }

      static CallSiteLinker keep(int slot, Object value, LinkageError error) {
        // compareAndSet keeps the first stored cell, and the re-read returns whichever cell won.
        cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
        return (CallSiteLinker)cells.get(slot);
      }

      /**
       * Gives the cached value, or rethrows the cached error on every call.
       */
      Object get() {
        if (this.error != null) {
          throw this.error;
        }
        return this.value;
      }

      /**
       * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
       * type equals the requested type in args[2].
       */
      static Object link(MethodHandle bootstrap, Object... args) {
        try {
          Object linked = bootstrap.invokeWithArguments(args);
          if (!(linked instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite)linked).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return (CallSite)linked;
        } catch (Error error) {
          throw error;
        } catch (Throwable cause) {
          throw new BootstrapMethodError(cause);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
        try {
          if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
            throw new BootstrapMethodError();
          }
          MethodHandle limit = MethodHandles.identity((Class)args[2]);
          return limit.invoke(bootstrap.invokeWithArguments(args));
        } catch (Error error) {
          throw error;
        } catch (Throwable cause) {
          throw new BootstrapMethodError(cause);
        }
      }

      /**
       * Turns a reflective failure into the matching LinkageError; a LinkageError already held as
       * its cause is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
        if ((cause.getCause() instanceof LinkageError)) {
          return (LinkageError)cause.getCause();
        }
        // IncompatibleClassChangeError is the default, replaced below when the cause is an access,
        // method or field lookup failure.
        LinkageError le = new IncompatibleClassChangeError(cause.getMessage());
        if ((cause instanceof IllegalAccessException)) {
          le = new IllegalAccessError(cause.getMessage());
        }
        if ((cause instanceof NoSuchMethodException)) {
          le = new NoSuchMethodError(cause.getMessage());
        }
        if ((cause instanceof NoSuchFieldException)) {
          le = new NoSuchFieldError(cause.getMessage());
        }
        // The cause is set to the deepest known cause so the original failure stays visible in the
        // stack trace.
        le.initCause(cause.getCause() == null ? cause : cause.getCause());
        return le;
      }

      /**
       * Same undeclared rethrow as IpRange.rethrow, used for failures raised while invoking a call
       * site.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw ((T)t);
      }
    }
}
