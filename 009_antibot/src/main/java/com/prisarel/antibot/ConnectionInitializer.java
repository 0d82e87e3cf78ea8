/*
 * Builds the Netty pipeline for each accepted connection. The pipeline holds a read timeout, frame
 * and zlib decoding, and one ConnectionManager per connection shared by the handlers around it,
 * followed by length encoding, zlib encoding and a LoginHandler. Handler names are not literals:
 * each comes from one of eight decryptSite methods, which lazily bind a cached call site to the
 * static method a and call it with an index and a key. a turns one Base64 entry of
 * encryptedStrings into text and caches it in decryptedStrings. Class initialization fills the
 * constants and both arrays before any initChannel call can use them.
 */
package com.prisarel.antibot;

import javax.annotation.Nonnull;

class ConnectionInitializer extends io.netty.channel.ChannelInitializer<io.netty.channel.Channel> {

  /**
   * Constants ending in Index choose a slot in the string pool. The matching Key and, where
   * present, Mask form the seed passed to a, so changing a pair changes the text that becomes that
   * handler's name. readTimeoutSeconds, zlibEncoderLevel and the Flag fields are ordinary handler
   * settings.
   */
  private static final int decryptedStringCount;
  private static final long readTimeoutNameKey;
  private static final int readTimeoutSeconds;
  private static final int frameDecoderNameIndex;
  private static final long frameDecoderNameKey;
  private static final int zlibDecoderNameIndex;
  private static final long zlibDecoderNameKey;
  private static final long zlibDecoderNameMask;
  private static final int logicHandlerNameIndex;
  private static final long logicHandlerNameKey;
  private static final int logicHandlerFlag;
  private static final int connectionNameIndex;
  private static final int connectionNameMask;
  private static final long connectionNameKey;
  private static final int exceptionLoggerNameIndex;
  private static final long exceptionLoggerNameKey;
  private static final long exceptionLoggerNameMask;
  private static final int zlibEncoderNameIndex;
  private static final long zlibEncoderNameKey;
  private static final long zlibEncoderNameMask;
  /**
   * Passed to JdkZlibEncoder, which rejects a compression level outside 0 to 9 with
   * IllegalArgumentException when the first channel is set up.
   */
  private static final int zlibEncoderLevel;
  private static final int loginHandlerNameIndex;
  private static final long loginHandlerNameKey;
  private static final int loginHandlerFlag;

  /**
   * encryptedStrings holds the Base64 ciphertext for each slot, and decryptedStrings caches the
   * text that a produces for the same index. A null cache entry means the slot has not been
   * decrypted yet.
   */
  private static String[] encryptedStrings;
  private static String[] decryptedStrings;
  private static int stringCacheSize;
  private static int string_pool_size;
  /**
   * Assigned inside initStrings rather than at its declaration, and only read there.
   */
  private static long desKeySeed;

  static {
    decryptedStringCount = Integer.reverse(0);
    readTimeoutNameKey = Long.reverse(3564188145193387404L);
    readTimeoutSeconds = Integer.reverse(2013265920);
    // Int shift counts use only their low five bits, so >>> 120 together with << -120 acts as >>>
    // 24 with << 8. That is a 32-bit rotation right by 24. The & ~0 leaves the value unchanged.
    frameDecoderNameIndex = (16777216 >>> 120 | 16777216 << -120) & ~0;
    frameDecoderNameKey = Long.reverse(3564188145193387404L);
    zlibDecoderNameIndex = Integer.reverse(1073741824);
    zlibDecoderNameKey = Long.reverse(8608219727848342924L);
    zlibDecoderNameMask = Long.reverse(5044031582654955520L);
    logicHandlerNameIndex = Integer.reverse(-1073741824);
    logicHandlerNameKey = Long.reverse(3564188145193387404L);
    logicHandlerFlag = Integer.reverse(0);
    // ~132 + 1 is -132, so this is the same rotate pattern: a rotation right by 132 mod 32, which
    // is 4 bits.
    connectionNameIndex = 64 >>> 132 | 64 << ~132 + 1;
    connectionNameMask = Integer.reverse(-1);
    connectionNameKey = Long.reverse(3564188145193387404L);
    exceptionLoggerNameIndex = Integer.reverse(-1610612736);
    exceptionLoggerNameKey = Long.reverse(8608219727848342924L);
    exceptionLoggerNameMask = Long.reverse(5044031582654955520L);
    // Same rotate pattern with 183, whose low five bits give a rotation right by 23.
    zlibEncoderNameIndex = 50331648 >>> 183 | 50331648 << -183;
    zlibEncoderNameKey = Long.reverse(8608219727848342924L);
    zlibEncoderNameMask = Long.reverse(5044031582654955520L);
    zlibEncoderLevel = Integer.reverse(1610612736);
    loginHandlerNameIndex = Integer.reverse(-536870912);
    loginHandlerNameKey = Long.reverse(3564188145193387404L);
    loginHandlerFlag = Integer.reverse(0);
    // Both arrays get their length from these two values. initStrings writes slots 0 through 7, so
    // a size below eight fails class initialization with an index error.
    stringCacheSize = Integer.reverse(268435456);
    string_pool_size = Integer.reverse(268435456);
    { String[] cache = new String[stringCacheSize]; decryptedStrings = cache; }
    { String[] pool = new String[string_pool_size]; encryptedStrings = pool; }
    // Has to follow the array creation above, because initStrings writes straight into
    // encryptedStrings.
    initStrings();
  }

  /**
   * Shared by every connection. Each initChannel call hands it to a fresh ConnectionManager.
   */
  private final ChallengeQueue botFilter;

  ConnectionInitializer(ChallengeQueue botFilter) {
    this.botFilter = botFilter;
  }

  @Override
  public void initChannel(@Nonnull io.netty.channel.Channel channel) {
    // Netty calls initChannel once per new channel, so each connection gets its own
    // ConnectionManager. The same object is added to the pipeline and is also given to
    // FrameDecoder and LoginHandler, so those three handlers share one per-connection state.
    ConnectionManager cm = new ConnectionManager(botFilter);

    // Each decryptSite method uses its own call-site cell but ends in the same method a. The site
    // number only picks the cache cell, and the index and key pick the text.
    final String readTimeoutName = decryptSite7(decryptedStringCount, readTimeoutNameKey);
    io.netty.handler.timeout.ReadTimeoutHandler timeoutHandler =
        new io.netty.handler.timeout.ReadTimeoutHandler(readTimeoutSeconds);

    final String frameDecoderName = decryptSite6(frameDecoderNameIndex, frameDecoderNameKey);
    PacketFrameDecoder newFrameDecoder2 = new PacketFrameDecoder();

    // The key passed here is the stored key XORed with its mask. a then XORs it with two more
    // constants before building the cipher key.
    final String zlibDecoderName = decryptSite5(zlibDecoderNameIndex, zlibDecoderNameKey ^ zlibDecoderNameMask);
    io.netty.handler.codec.compression.JdkZlibDecoder newZlibDecoder =
        new io.netty.handler.codec.compression.JdkZlibDecoder(
            io.netty.handler.codec.compression.ZlibWrapper.ZLIB);

    final String logicHandlerName = decryptSite4(logicHandlerNameIndex, logicHandlerNameKey);
    // The int flag becomes a boolean by a plain nonzero test.
    FrameDecoder newFrameDecoder = new FrameDecoder(cm, logicHandlerFlag != 0);

    final String connectionName = decryptSite3(connectionNameIndex & connectionNameMask, connectionNameKey);

    final String exceptionLoggerName = decryptSite2(exceptionLoggerNameIndex, exceptionLoggerNameKey ^ exceptionLoggerNameMask);
    // This one shared instance is added to every channel's pipeline. Netty allows that only for a
    // handler marked sharable; otherwise adding it to a second pipeline throws.
    VarIntLengthEncoder newVarIntLengthEncoder = VarIntLengthEncoder.INSTANCE;

    final String zlibEncoderName = decryptSite1(zlibEncoderNameIndex, zlibEncoderNameKey ^ zlibEncoderNameMask);
    io.netty.handler.codec.compression.JdkZlibEncoder newZlibEncoder =
        new io.netty.handler.codec.compression.JdkZlibEncoder(
            io.netty.handler.codec.compression.ZlibWrapper.ZLIB, zlibEncoderLevel);

    final String loginHandlerName = decryptSite0(loginHandlerNameIndex, loginHandlerNameKey);
    LoginHandler newLoginHandler = new LoginHandler(cm, (loginHandlerFlag != 0));

    // Inbound data moves through these handlers in the order they are added, and outbound writes
    // move the other way. Reordering the calls changes which stage sees the bytes first. Names
    // must be unique within one pipeline: a repeated name makes addLast throw
    // IllegalArgumentException and leaves the channel half built.
    channel.pipeline()
        .addLast(readTimeoutName, timeoutHandler)
        .addLast(frameDecoderName, newFrameDecoder2)
        .addLast(zlibDecoderName, newZlibDecoder)
        .addLast(logicHandlerName, newFrameDecoder)
        .addLast(connectionName, cm)
        .addLast(exceptionLoggerName, newVarIntLengthEncoder)
        .addLast(zlibEncoderName, newZlibEncoder)
        .addLast(loginHandlerName, newLoginHandler);
  }

  // Decrypts the pooled string at the given index once and caches it; resolved by name from bootstrap().
  private static String a(int index, long seed) throws java.security.InvalidAlgorithmParameterException,
      java.security.InvalidKeyException,
      java.security.spec.InvalidKeySpecException,
      javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException {
    // The seed is XORed with two fixed constants. Every decrypt call site therefore passes a
    // pre-mixed seed, not the raw cipher key.
    long key = seed ^ 0x62L ^ 0x575d496a1af75dcfL;
    // Only the first request for an index does the cipher work. Later requests return the cached
    // string, and the seed is then ignored.
    if (decryptedStrings[index] == null) {
      javax.crypto.Cipher descipher = null;
      javax.crypto.SecretKeyFactory factory = null;

      try {
        descipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
        factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A failure to get the cipher or key factory is replaced by a RuntimeException that has no
        // cause attached.
        throw new RuntimeException(ErrorText.reveal("", (byte) 94, 70));
      }

      // Splits the 64-bit key into eight bytes, most significant first. For example,
      // 0x0102030405060708 gives the bytes 01, 02, 03, 04, 05, 06, 07, 08. Shifting left by i*8
      // and then unsigned-right by 56 isolates byte i.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
      }

      java.security.Key secretKey = factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
      // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the same
      // text.
      descipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
      // The pool entry is Base64 text. It is decoded to raw bytes before decryption, and the
      // result is read as UTF-8.
      byte[] decrypted = java.util.Base64.getDecoder().decode(encryptedStrings[index]);
      decryptedStrings[index] = new String(descipher.doFinal(decrypted), java.nio.charset.StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * Fills the string pool during class initialization. Any throwable escapes unchanged through
   * sneakyThrow, and the JVM then reports it as a failed class initialization.
   */
  private static void initStrings() {
    try {
      desKeySeed = 3576024473386708718L;
      long resolvedKey = desKeySeed ^ 0x575d496a1af75dcfL;
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
      javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
      byte[] kb = new byte[8];
      kb[0] = (byte) (resolvedKey >>> 56);
      for (int j = 1; j < 8; j++) {
        kb[j] = (byte) ((resolvedKey << (j * 8)) >>> 56);
      }
      java.security.Key secretKey = skf.generateSecret(new javax.crypto.spec.DESKeySpec(kb));
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));

      // With the pass at k equal to 0, slots 0 through 7 of encryptedStrings each get one Base64
      // entry, and a can later look them up by index.
      int numStrings = 1;
      for (int k = 0; k < numStrings; k++) {
        switch (k) {
          case 0:
            encryptedStrings[0] = SealedText.unpack("", (byte) 126, 65);
            encryptedStrings[1] = ScrambledText.decode("", (byte) 126, 69);
            encryptedStrings[2] = PackedText.unpack("", (byte) 126, 65);
            encryptedStrings[3] = MaskedText.unmask("", (byte) 126, 66);
            encryptedStrings[4] = HiddenText.unwrap("", (byte) 126, 68);
            encryptedStrings[5] = MaskedText.unmask("", (byte) 126, 66);
            encryptedStrings[6] = ErrorDetailText.unseal("", (byte) 126, 67);
            encryptedStrings[7] = CodedText.unpack("", (byte) 126, 65);
            break;
          case 1:
            encryptedStrings[0] = ErrorDetailText.unwrap("", (byte) 126, 68);
            encryptedStrings[1] = HiddenText.unwrap("", (byte) 126, 68);
            encryptedStrings[2] = ShiftedText.reveal("", (byte) 126, 70);
            encryptedStrings[3] = WrappedText.unmask("", (byte) 126, 66);
            encryptedStrings[4] = KeyedText.unseal("", (byte) 126, 67);
            encryptedStrings[5] = LockedText.unmask("", (byte) 126, 66);
            encryptedStrings[6] = WrappedText.unmask("", (byte) 126, 66);
            encryptedStrings[7] = VeiledText.unpack("", (byte) 126, 65);
            break;
          case 2:
            encryptedStrings[0] = GuardedText.reveal("", (byte) 126, 70);
            break;
          case 4:
            encryptedStrings[0] = ErrorText.unmask("", (byte) 126, 66);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  // Bootstrap for the decrypt call sites: binds them to the static method "a".
  private static Object bootstrap(
      java.lang.invoke.MethodHandles.Lookup lookup,
      String name,
      java.lang.invoke.MethodType type) {
    // Looks up static method a by the descriptor text and adapts it with asType to the type the
    // caller asked for. It then wraps the handle in a MutableCallSite, which CallSiteCache.site
    // checks against the requested type.
    try {
      java.lang.invoke.MethodHandle handle = lookup
          .findStatic(
              ConnectionInitializer.class,
              new String(new byte[] { 97 }, java.nio.charset.StandardCharsets.UTF_8),
              java.lang.invoke.MethodType.fromMethodDescriptorString(
                  DescriptorText.decode("", (byte) 24, 69),
                  ConnectionInitializer.class.getClassLoader()));
      java.lang.invoke.CallSite cs = new java.lang.invoke.MutableCallSite(handle.asType(type));
      return cs;
    } catch (Exception e) {
      // The message names the requested call-site name and type, and the lookup failure is kept as
      // the cause.
      throw new RuntimeException(ErrorText.reveal("", (byte) 24, 70) + name + ErrorDetailText.unwrap("", (byte) 24, 68) + type.toString(), e);
    }
  }

  /**
   * Nine shared cells hold results that are linked once. Cell 1 holds the bootstrap method handle,
   * and cells 0 and 2 through 8 hold the call sites for decryptSite0 through decryptSite7. Each
   * cell keeps either a value or the LinkageError that creating it raised.
   */
  private static final class CallSiteCache {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache>(9);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs a result only into an empty cell, and get then returns what is
      // actually stored. When threads race, all of them use the first stored result and later ones
      // are dropped.
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is thrown again on every use, so a failed link is never retried.
      if (this.error != null) {
        throw this.error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type). It demands a CallSite whose target type
     * equals the requested type in arguments[2]. Errors pass through unchanged, and any other
     * throwable becomes a BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching LinkageError. IllegalAccessException gives
     * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
     * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. A LinkageError
     * already sitting in the cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError translated = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        translated = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        translated = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        translated = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the original exception's cause when there is one, otherwise the
      // exception itself.
      translated.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return translated;
    }

    /**
     * Same unchecked rethrow as sneakyThrow. Checked exceptions from a reach callers of the
     * decryptSite methods without wrapping.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static String decryptSite0(int index, long key) {
    // Links cell 0 on first use. A LinkageError from linking is stored as well, so every later
    // call fails the same way.
    CallSiteCache cached = CallSiteCache.cells.get(0);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static call type to be exactly (int, long) returning String. The
      // parameter types and the String cast supply that type. Changing either one makes each call
      // throw WrongMethodTypeException.
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Finds the bootstrap method once and caches it in cell 1 for all eight sites. A reflective
   * failure is converted by CallSiteCache.failure before it is stored.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteCache cached = CallSiteCache.cells.get(1);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(1,
            java.lang.invoke.MethodHandles.lookup().findStatic(ConnectionInitializer.class, "",
                bootstrapType()),
            null);
      } catch (java.lang.ReflectiveOperationException error) {
        cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) cached.get();
  }

  /**
   * The bootstrap signature: it takes a Lookup, a name and a MethodType, and returns Object.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class
    };
    return java.lang.invoke.MethodType.methodType(Object.class, parameters);
  }

  /**
   * The call-site type (int, long) returning String. It has to match both a's parameters and the
   * invokeExact calls in the decryptSite methods.
   */
  private static java.lang.invoke.MethodType decryptType() {
    Class<?>[] parameters = new Class<?>[] { int.class, long.class };
    return java.lang.invoke.MethodType.methodType(String.class, parameters);
  }

  /**
   * Same as decryptSite0 but uses cell 2. Every decryptSite method must use a different cell, or
   * two sites would share one cached call site.
   */
  private static String decryptSite1(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(2);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static String decryptSite2(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(3);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static String decryptSite3(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(4);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static String decryptSite4(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(5);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(5, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static String decryptSite5(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(6);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(6, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  private static String decryptSite6(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(7);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(7, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Uses the last of the nine cells. Adding a site needs a larger cells array and a cell number
   * that is still free.
   */
  private static String decryptSite7(int index, long key) {
    CallSiteCache cached = CallSiteCache.cells.get(8);
    if (cached == null) {
      try {
        cached = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cached = CallSiteCache.keep(8, null, error);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) cached.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

}
