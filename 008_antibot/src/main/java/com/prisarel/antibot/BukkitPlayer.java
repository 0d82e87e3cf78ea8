/*
 * Adapts a Bukkit Player to the plugin's ProxiedPlayer interface. wrap() turns a player name or
 * Player object into a cached wrapper, and each interface method forwards to plain Bukkit calls,
 * to the title and action-bar helpers, or to server internals found by reflection. Class
 * initialization runs in a fixed order: it sizes the string arrays, fills the Base64 ciphertext
 * table, resolves the reflective fields, classes and methods whose names come from that table, and
 * only then creates the wrapper cache. Every table lookup goes through a stringSiteN method, which
 * links a MutableCallSite once via bootstrapCallSite and then calls the decrypting a(int, long).
 * BootstrapLinkage keeps each linked site, or the LinkageError met while linking it, so later
 * calls reuse the first stored result.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;
import com.prisarel.antibot.lib.ncore.bukkit.ui.chat.ActionbarAPI;
import com.prisarel.antibot.lib.ncore.bukkit.ui.title.TitleAPI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitPlayer implements ProxiedPlayer
{
    // keys handed to the string table lookup
    static final long STRING_KEY = Long.reverse(8387105478485793863L) ^ Long.reverse(6196953087261802496L);
    /**
     * Every stringSiteN call passes one of these two longs together with a table index. a() mixes
     * the long with two constants to build the decryption key, so an index must be paired with the
     * same long its ciphertext was made for, or decryption fails.
     */
    static final long STRING_KEY_ALT = Long.reverse(2478382767375703111L);

    /**
     * Plaintext cache, one slot per table index. A null slot means the entry has not been
     * decrypted yet, and a() fills it on first use.
     */
    static String[] decodedStrings;
    /**
     * Base64 ciphertexts indexed 0 to 20. loadEncryptedStrings fills it during class
     * initialization, before any reflective lookup below asks a() to decrypt an entry.
     */
    static String[] encryptedStrings;
    /**
     * Assigned inside loadEncryptedStrings and xored there with the same constant that a() uses,
     * to build the key for that method's cipher setup.
     */
    static long keySeed;

    /**
     * Field on BukkitReflection.entityPlayerClass, resolved by a name taken from the table. It
     * stays null when no field matches, and getProtocolVersion then returns 0.
     */
    static final Field pingField;
    /**
     * Field read from the player's server handle by getNmsDisplayName. When it is null, that
     * method returns its table fallback string instead.
     */
    static final Field displayNameField;
    /**
     * Class resolved by a table name. It gates the reflective send path: when it is null,
     * getHandleMethod and handleSendMethod are never looked up, and sendPacket rejects every
     * non-String message.
     */
    static final Class<?> craftPlayerClass;
    /**
     * Looked up on Player itself, so invoking it on this.player yields the object that
     * handleSendMethod is then called on.
     */
    static Method getHandleMethod;
    /**
     * Declared on craftPlayerClass with one parameter of a separately resolved type. It stays null
     * if that type cannot be found.
     */
    static Method handleSendMethod;
    static final Class<?> componentClass;
    /**
     * Set only when Player directly implements the looked-up audience type. While it is null,
     * sendPacket falls back to Player.sendMessage for strings.
     */
    static Method chatMethod;
    /**
     * One wrapper per Player object. getOrCreate fills it, so repeated wrap calls for the same
     * Player return the same instance, with the same lazily built session.
     */
    static final Map<Player, BukkitPlayer> botCache;

    /**
     * Created on the first getSession call and returned unchanged afterwards.
     */
    PacketSender7 extras;
    final Player player;
    final Server server;
    
    /**
     * Package-private, and it stores both references without checks. wrap and getOrCreate are the
     * routes that reuse cached instances.
     */
    BukkitPlayer(final Player player, final Server server) {
        this.player = player;
        this.server = server;
    }
    
    /**
     * A String target is lowercased with Locale.ENGLISH and matched exactly, so wrap(server,
     * "Steve") looks up "steve" and returns null when no online player has that name. A Player
     * target is wrapped through the cache. Any other type throws IllegalArgumentException naming
     * the value and its class. A null target matches neither instanceof test and then fails with
     * NullPointerException at target.getClass().
     */
    public static BukkitPlayer wrap(final Server server, final Object target) {
        if (target instanceof String) {
            final Player playerExact = server.getPlayerExact(((String)target).toLowerCase(Locale.ENGLISH));
            if (playerExact == null) {
                return null;
            }
            return getOrCreate(server, playerExact);
        }
        if (target instanceof Player) {
            return getOrCreate(server, (Player)target);
        }
        throw new IllegalArgumentException(stringSite16(10, STRING_KEY) + target + stringSite17(11, STRING_KEY) + target.getClass().getCanonicalName());
    }
    
    /**
     * Called only as the computeIfAbsent mapping function in getOrCreate, so each Player object
     * gets at most one wrapper stored in botCache.
     */
    private static BukkitPlayer create(final Server server, final Player player) {
        return new BukkitPlayer(player, server);
    }
    
    @Override
    public <T> T get() {
        // Unchecked cast: the value is always the wrapped Player. A caller that binds T to an
        // unrelated type gets a ClassCastException at its own assignment, not here.
        return (T)this.player;
    }
    
    @Override
    public UUID getUniqueId() {
        return this.player.getUniqueId();
    }
    
    @Override
    public InetSocketAddress getRemoteAddress() {
        // Bukkit can return null for a player with no live address. Instead of passing null on,
        // this method throws, and the message includes this wrapper.
        final InetSocketAddress address = this.player.getAddress();
        if (address == null) {
            throw new IllegalArgumentException(stringSite15(8, STRING_KEY) + this);
        }
        return address;
    }
    
    @Override
    public void kick(final String displayName) {
        // Only changes the Bukkit display name to the given text; the player stays connected.
        this.player.setDisplayName(displayName);
    }
    
    @Override
    public boolean accepts(final String permission) {
        return this.player.hasPermission(permission);
    }
    
    @Override
    public void connect(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        // Title and subtitle both pass through Sanitizer.lowercaseMatches with true before
        // TitleAPI sends them, while the three timing values are handed on unchanged.
        TitleAPI.getApi().send(this.player, Sanitizer.lowercaseMatches(title, true), Sanitizer.lowercaseMatches(subtitle, true), fadeIn, stay, fadeOut);
    }
    
    @Override
    public void disconnect() {
        // Clears whatever title TitleAPI is currently showing this player.
        TitleAPI.getApi().reset(this.player);
    }
    
    @Override
    public void sendRaw(final String message) {
        // Shows the sanitized text on the action bar via ActionbarAPI.
        ActionbarAPI.getApi().send(this.player, Sanitizer.lowercaseMatches(message, true));
    }
    
    @Override
    public void sendPacket(final Object message) {
        // Strings travel as chat text. Every other object is treated as a server-side message and
        // is handed to the reflective send path below.
        if (message instanceof String) {
            if (BukkitPlayer.chatMethod != null) {
                // The string is first turned into a component by LegacyTextFormatter with
                // formatting enabled, and then passed to ReflectionHelper.invokeStaticSafely with
                // an empty extra-argument array.
                ReflectionHelper.invokeStaticSafely(BukkitPlayer.chatMethod, LegacyTextFormatter.toComponentFormatted((String)message, true), new Object[0]);
            }
            else {
                // Fallback when no audience chat method was resolved: plain Bukkit chat after the
                // same sanitizing step that the title and action-bar methods use.
                this.player.sendMessage(Sanitizer.lowercaseMatches((String)message, true));
            }
        }
        else {
            // Any one of the three reflective pieces being missing makes raw sending impossible,
            // so the call fails up front with the message and its class name.
            if (BukkitPlayer.craftPlayerClass == null || BukkitPlayer.getHandleMethod == null || BukkitPlayer.handleSendMethod == null) {
                throw new IllegalArgumentException(stringSite9(4, STRING_KEY_ALT) + message + stringSite10(5, STRING_KEY) + message.getClass().getCanonicalName());
            }
            try {
                // The handle obtained from getHandleMethod becomes the receiver for
                // handleSendMethod. Reflective failures in either call are rethrown as a
                // RuntimeException that carries the player name and the original cause.
                final Object handle = BukkitPlayer.getHandleMethod.invoke(this.player, new Object[0]);
                BukkitPlayer.handleSendMethod.invoke(handle, new Object[] { message });
            }
            catch (ReflectiveOperationException e) {
                throw new RuntimeException(stringSite11(3, STRING_KEY) + getName(), e);
            }
        }
    }
    
    @Override
    public void setServerName(final String command) {
        String line = command;
        // strip a leading slash before dispatching
        if (line.length() >= 2 && line.charAt(0) == '/') {
            line = line.substring(1);
        }
        // The command runs with this player as its sender, so the player's own permissions apply.
        this.server.dispatchCommand(this.player, line);
    }
    
    @Override
    public void setDisplayName(final String message) {
        // Makes the player send the text as if they had typed it, using Bukkit's Player.chat.
        this.player.chat(message);
    }
    
    @Override
    public String getName2() {
        // Returns the display name, which kick() can change. getName returns the account name,
        // which this class never changes.
        return this.player.getDisplayName();
    }
    
    @Override
    public CompletableFuture<Void> sendMessageAsync(final String message) {
        // Sanitizes the text, then leaves delivery to AsyncSender and returns its future as is.
        return AsyncSender.send(this.player, Sanitizer.lowercaseMatches(message, true));
    }
    
    @Override
    public boolean isVerified() {
        // True only while the server's current exact-name lookup returns this very Player object.
        // It turns false after the player leaves, or when a different Player object now holds the
        // name.
        final Player playerExact = this.server.getPlayerExact(this.player.getName());
        return playerExact != null && playerExact.equals(this.player);
    }
    
    @Override
    public String getNmsDisplayName() {
        String name = null;
        if (BukkitPlayer.displayNameField != null) {
            try {
                // The field is read from the server handle returned by BukkitReflection.getHandle.
                // Any exception, including a value that is not a String, is logged with this
                // wrapper and is not rethrown.
                name = (String)BukkitPlayer.displayNameField.get(BukkitReflection.getHandle(this.player));
            }
            catch (Exception e) {
                Logger2.warn(stringSite12(0, STRING_KEY_ALT) + this + stringSite13(1, STRING_KEY_ALT), e);
            }
        }
        // A null field, a failed read, and a stored null all end in the same table fallback
        // string.
        return name == null ? stringSite14(2, STRING_KEY) : name;
    }
    
    @Override
    public String getName() {
        return this.player.getName();
    }
    
    @Override
    public int getProtocolVersion() {
        if (BukkitPlayer.pingField != null) {
            try {
                // Reads the field from the handle and unboxes it as an Integer. A non-Integer
                // value gives ClassCastException, and a null gives NullPointerException; both are
                // caught below, logged, and end in a return of 0.
                return (Integer)BukkitPlayer.pingField.get(BukkitReflection.getHandle(this.player));
            }
            catch (Exception e) {
                Logger2.warn(stringSite18(6, STRING_KEY) + this + stringSite19(7, STRING_KEY), e);
            }
        }
        return 0;
    }
    
    @Override
    public PacketSender7 getSession() {
        // Built on first use around this wrapper; every later call returns the same object.
        if (this.extras == null) {
            this.extras = new PacketSender9(this);
        }
        return this.extras;
    }
    
    @Override
    public void sendPluginMessage(final BotPlugin<?> plugin, final Mode3 mode, final Object channel, final byte[] data) {
        // Only String channels are accepted; anything else throws. The mode argument is not used,
        // and plugin.getPlugin() must be a Bukkit Plugin or the cast fails.
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(stringSite20(9, STRING_KEY));
        }
        this.player.sendPluginMessage((Plugin)plugin.getPlugin(), (String)channel, data);
    }
    
    static {
        // Both arrays must exist before loadEncryptedStrings runs, and the table must be filled
        // before the reflective lookups below. Each of those lookups gets its name by decrypting a
        // table entry.
        decodedStrings = new String[21];
        encryptedStrings = new String[21];
        loadEncryptedStrings();
        // ReflectionHelper.findFirstField is given a one-name array taken from the table. The
        // field stays null when nothing matches.
        pingField = ReflectionHelper.findFirstField(BukkitReflection.entityPlayerClass, new String[] { stringSite0(12, STRING_KEY) });
        displayNameField = ReflectionHelper.findFirstField(BukkitReflection.entityPlayerClass, new String[] { stringSite1(13, STRING_KEY) });
        craftPlayerClass = ReflectionUtils.findClass(stringSite2(14, STRING_KEY_ALT), new String[0]);
        // The handle method and the send method are looked up only when the player implementation
        // class exists. The send method also needs its parameter type to be found.
        if (craftPlayerClass != null) {
            getHandleMethod = ReflectionHelper.findMethodSafely(Player.class, stringSite3(15, STRING_KEY), new Class[0]);
            final Class<?> componentType = ReflectionUtils.findClass(stringSite4(16, STRING_KEY), new String[0]);
            if (componentType != null) {
                handleSendMethod = ReflectionHelper.findMethodSafely(craftPlayerClass, stringSite5(17, STRING_KEY_ALT), new Class[] { componentType });
            }
        }
        // Resolved whether or not craftPlayerClass was found, because it is the parameter type of
        // chatMethod below.
        componentClass = ReflectionUtils.findClass(stringSite6(18, STRING_KEY), new String[0]);
        final Class<?> audienceType = ReflectionUtils.findClass(stringSite7(19, STRING_KEY_ALT), new String[0]);
        if (audienceType != null) {
            // Only Player's direct interfaces are scanned, and they are compared by identity. A
            // match inherited through a superinterface does not count, and chatMethod then stays
            // null.
            final Class<?>[] interfaces = Player.class.getInterfaces();
            for (int i = 0, length = interfaces.length; i < length; ++i) {
                if (interfaces[i] == audienceType) {
                    chatMethod = ReflectionHelper.findMethodSafely(audienceType, stringSite8(20, STRING_KEY), new Class[] { componentClass });
                    break;
                }
            }
        }
        // Created last, so wrap must not be reached while the class is still initializing, or it
        // would meet a null cache.
        botCache = new ConcurrentHashMap<Player, BukkitPlayer>();
    }
    
    // bootstrap for the string call sites; links them to a(int, long)
    static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // Looks up the target static method, adapts it to the type requested by the call site
            // with asType, and wraps it in a MutableCallSite. Any failure becomes a
            // RuntimeException that names the requested site name and type.
            return new MutableCallSite(lookup.findStatic(BukkitPlayer.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.unscramble("", (byte)85, 67), BukkitPlayer.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(EncodedEntries.unscramble("", (byte)85, 67) + name + EncodedWords.reveal("", (byte)85, 70) + type.toString(), e);
        }
    }
    
    /**
     * Describes the bootstrap shape (Lookup, String, MethodType) returning Object, which
     * BootstrapLinkage.site relies on when it invokes the handle with exactly those three
     * arguments.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle. It is resolved once, and a failure is stored as a
        // LinkageError, so every later call rethrows that same error instead of trying again.
        // Reflective exceptions are first converted by failure().
        BootstrapLinkage entry = BootstrapLinkage.cells.get(1);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(BukkitPlayer.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                entry = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(ex));
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)entry.get();
    }
    
    /**
     * (int, long) returning String: the index and key that every stringSiteN passes on. It must
     * equal the target type, or site() throws WrongMethodTypeException.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }
    
    /**
     * Each stringSiteN owns one cell. stringSite0 uses cell 0, and stringSiteN for N of 1 or more
     * uses cell N+1, because cell 1 is taken by the bootstrap handle. The site is linked on the
     * first call and reused after that.
     */
    private static String stringSite0(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(0);
        if (entry == null) {
            try {
                // site() runs the bootstrap with (lookup, "", type) and checks that it returned a
                // CallSite of exactly that type before the result is stored.
                entry = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's own types to match exactly; the int and long arguments
            // and the String cast give (int, long)String, which is the type that site() checked.
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            // pass() throws the original Throwable as it is, so checked exceptions from a() reach
            // the caller without being wrapped.
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite1(final int n, final long n2) {
        // Same pattern as stringSite0, with cell 2.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(2);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite2(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(3);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite3(final int n, final long n2) {
        // Cell 4. The result is used as a method name during class initialization, so a failure
        // here stops the class from loading.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(4);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite4(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(5);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite5(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(6);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite6(final int n, final long n2) {
        // Cell 7; supplies the class name that componentClass is resolved from.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(7);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(7, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite7(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(8);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(8, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite8(final int n, final long n2) {
        // Cell 9; supplies the method name that chatMethod is looked up by.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(9);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(9, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite9(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(10);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(10, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite10(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(11);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(11, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite11(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(12);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(12, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite12(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(13);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(13, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite13(final int n, final long n2) {
        BootstrapLinkage entry = BootstrapLinkage.cells.get(14);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(14, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite14(final int n, final long n2) {
        // Cell 15; supplies the fallback that getNmsDisplayName returns.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(15);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(15, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    // decrypts and caches an entry of the string table; looked up by name from bootstrapCallSite
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's key with two constants. With the shared key pair, the result differs
        // from the one used by loadEncryptedStrings only in the low bits set by 0x6a.
        final long mixedKey = key ^ 0x6aL ^ 0x9e98ef7d79315e5aL;
        // Decryption happens only while the slot is empty; every later call for the same index
        // returns the cached String.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A missing cipher or key factory is reported as a RuntimeException with a
                // table-independent message, because the table cannot be read at that point.
                throw new RuntimeException(EncodedElements.decode("", (byte)76, 65));
            }
            // The eight key bytes are the long in big-endian order: shifting left by i*8 and then
            // unsigned-right by 56 isolates byte i. For example, 0x0102030405060708 gives bytes 1
            // to 8 in order.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The DESKeySpec uses the first eight bytes of
            // keyBytes, which is all of them here.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads it as UTF-8 and caches it. Bad
            // padding or a wrong block size comes out as the checked exceptions this method
            // declares.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
    
    // fills the encrypted string table
    private static void loadEncryptedStrings() {
        try {
            keySeed = -2145112759482767826L;
            // Same folding constant as a(), so the key schedule here and there differs only in the
            // extra xor applied in a().
            final long key = keySeed ^ 0x9e98ef7d79315e5aL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Same big-endian key bytes and the same init call as a(). Only this cipher setup is
            // inside the try, so its failures go through rethrow.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        // Fills all 21 slots, 0 to 20, one ciphertext per index, in the same order
                        // that the stringSite callers index them.
                        encryptedStrings[0] = EncodedChunks.unwrap("", (byte)117, 69);
                        encryptedStrings[1] = EncodedBlocks.decode("", (byte)117, 65);
                        encryptedStrings[2] = EncodedEntries.unshuffle("", (byte)117, 68);
                        encryptedStrings[3] = EncodedFragments.reveal("", (byte)117, 70);
                        encryptedStrings[4] = EncodedParts.unmask("", (byte)117, 66);
                        encryptedStrings[5] = EncodedPieces.unscramble("", (byte)117, 67);
                        encryptedStrings[6] = EncodedSegments.decode("", (byte)117, 65);
                        encryptedStrings[7] = EncodedSlices.unscramble("", (byte)117, 67);
                        encryptedStrings[8] = EncodedTokens.unscramble("", (byte)117, 67);
                        encryptedStrings[9] = EncodedUnits.unmask("", (byte)117, 66);
                        encryptedStrings[10] = EncodedUnits.unscramble("", (byte)117, 67);
                        encryptedStrings[11] = EncodedCells.unshuffle("", (byte)117, 68);
                        encryptedStrings[12] = EncodedPieces.unshuffle("", (byte)117, 68);
                        encryptedStrings[13] = EncodedRecords.unshuffle("", (byte)117, 68);
                        encryptedStrings[14] = EncodedItems.unscramble("", (byte)117, 67);
                        encryptedStrings[15] = EncodedSlices.unshuffle("", (byte)117, 68);
                        encryptedStrings[16] = EncodedElements.unshuffle("", (byte)117, 68);
                        encryptedStrings[17] = EncodedPieces.unmask("", (byte)117, 66);
                        encryptedStrings[18] = EncodedRows.unshuffle("", (byte)117, 68);
                        encryptedStrings[19] = EncodedColumns.reveal("", (byte)117, 70);
                        encryptedStrings[20] = EncodedCells.unshuffle("", (byte)117, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedRows.unmask("", (byte)117, 66);
                        encryptedStrings[1] = EncodedPieces.reveal("", (byte)117, 70);
                        encryptedStrings[2] = EncodedLines.unscramble("", (byte)117, 67);
                        encryptedStrings[3] = EncodedWords.unmask("", (byte)117, 66);
                        encryptedStrings[4] = EncodedBlocks.decode("", (byte)117, 65);
                        encryptedStrings[5] = EncodedRecords.unshuffle("", (byte)117, 68);
                        encryptedStrings[6] = EncodedBlocks.decode("", (byte)117, 65);
                        encryptedStrings[7] = EncodedSymbols.unwrap("", (byte)117, 69);
                        encryptedStrings[8] = EncodedChunks.unmask("", (byte)117, 66);
                        encryptedStrings[9] = EncodedSlices.unmask("", (byte)117, 66);
                        encryptedStrings[10] = EncodedEntries.unmask("", (byte)117, 66);
                        encryptedStrings[11] = EncodedRows.unwrap("", (byte)117, 69);
                        encryptedStrings[12] = EncodedBlocks.unscramble("", (byte)117, 67);
                        encryptedStrings[13] = EncodedValues.unwrap("", (byte)117, 69);
                        encryptedStrings[14] = EncodedSlices.unmask("", (byte)117, 66);
                        encryptedStrings[15] = EncodedLines.unmask("", (byte)117, 66);
                        encryptedStrings[16] = EncodedElements.decode("", (byte)117, 65);
                        encryptedStrings[17] = EncodedSegments.unmask("", (byte)117, 66);
                        encryptedStrings[18] = EncodedChunks.unwrap("", (byte)117, 69);
                        encryptedStrings[19] = EncodedPhrases.unwrap("", (byte)117, 69);
                        encryptedStrings[20] = EncodedSegments.unscramble("", (byte)117, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedLabels.unscramble("", (byte)117, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA2.reveal("", (byte)117, 70);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Any failure escapes without being wrapped. Because this runs from the static
            // initializer, the class then fails to initialize.
            throw rethrow(t);
        }
    }
    
    private static String stringSite15(final int n, final long n2) {
        // Cell 16; the message prefix used by getRemoteAddress.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(16);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(16, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite16(final int n, final long n2) {
        // Cell 17; the first part of wrap's error message.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(17);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(17, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite17(final int n, final long n2) {
        // Cell 18; the second part of wrap's error message, placed before the class name.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(18);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(18, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite18(final int n, final long n2) {
        // Cell 19; the prefix of getProtocolVersion's warning.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(19);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(19, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite19(final int n, final long n2) {
        // Cell 20; the suffix of getProtocolVersion's warning.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(20);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(20, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    private static String stringSite20(final int n, final long n2) {
        // Cell 21, the last of the 22 slots; the message sendPluginMessage throws for a non-String
        // channel.
        BootstrapLinkage entry = BootstrapLinkage.cells.get(21);
        if (entry == null) {
            try {
                entry = BootstrapLinkage.keep(21, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                entry = BootstrapLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)entry.get()).getTarget().invokeExact(n, n2);
        }
        catch (final Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
    
    /**
     * The unchecked cast to T lets a checked Throwable leave undeclared and unwrapped. The
     * RuntimeException return type only lets callers write throw rethrow(t); the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    private static synchronized BukkitPlayer getOrCreate(final Server server, final Player key) {
        // computeIfAbsent runs create only for a Player with no entry yet. The synchronized
        // modifier also makes concurrent wraps for different players run one at a time.
        return BukkitPlayer.botCache.computeIfAbsent(key, player -> create(server, player));
    }
    
    /**
     * Memo cell holding either a linked value or the LinkageError met while linking. get() hands
     * back the value or rethrows that same error on every call.
     */
    private static final class BootstrapLinkage
    {
        /**
         * 22 slots: 0 and 2 to 21 belong to the string sites, and 1 belongs to the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells;
        final Object value;
        final LinkageError error;
        
        BootstrapLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static BootstrapLinkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet lets only the first stored entry win. Reading the slot back means
            // racing callers all end up with that same entry, even if they linked separately.
            BootstrapLinkage.cells.compareAndSet(index, null, new BootstrapLinkage(value, error));
            return BootstrapLinkage.cells.get(index);
        }
        
        Object get() {
            if (this.error != null) {
                // Rethrows the stored error each time, so a failed link is never retried.
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle method, final Object... args) {
            try {
                // args[2] is the expected MethodType. The returned object must be a CallSite whose
                // target has exactly that type.
                final Object next = method.invokeWithArguments(args);
                if (!(next instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)next).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return next;
            }
            catch (final Error th) {
                // Errors pass through as they are; any other Throwable from the bootstrap becomes
                // a BootstrapMethodError with it as the cause.
                throw th;
            }
            catch (final Throwable th2) {
                throw new BootstrapMethodError(th2);
            }
        }
        
        static Object constant(final MethodHandle method, final Object... args) {
            try {
                // Requires a handle with at least two parameters whose first is Lookup; otherwise
                // BootstrapMethodError is thrown before anything is invoked.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invokes the handle with args and passes the result through an identity handle
                // for the class in args[2], so the value is returned unchanged.
                return MethodHandles.identity((Class<?>)args[2]).invoke(method.invokeWithArguments(args));
            }
            catch (final Error th) {
                throw th;
            }
            catch (final Throwable th2) {
                throw new BootstrapMethodError(th2);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and any other exception to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Same unwrapped throw as the outer rethrow, used for errors raised while invoking a
            // call-site target.
            throw (T)t;
        }
        
        static {
            // One slot per stored entry, so the array length must match the highest cell index
            // used plus one.
            cells = new AtomicReferenceArray<BootstrapLinkage>(22);
        }
    }
}
