// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore.bukkit.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class BukkitReflection {

    private static final String CRAFTBUKKIT = Bukkit.getServer() == null ? "org.bukkit.craftbukkit"
            : Bukkit.getServer().getClass().getPackage().getName();

    public static final Class<?> craftServerClass = findClass(CRAFTBUKKIT + ".CraftServer");
    public static final Class<?> craftPlayerClass = findClass(CRAFTBUKKIT + ".entity.CraftPlayer");
    public static final Class<?> entityPlayerClass = findClass("net.minecraft.server.level.ServerPlayer",
            "net.minecraft.server.level.EntityPlayer", "net.minecraft.server." + version() + ".EntityPlayer");
    public static final Class<?> playerConnectionClass = findClass(
            "net.minecraft.server.network.ServerGamePacketListenerImpl",
            "net.minecraft.server.network.PlayerConnection", "net.minecraft.server." + version() + ".PlayerConnection");

    private BukkitReflection() {
    }

    private static String version() {
        String name = CRAFTBUKKIT.substring(CRAFTBUKKIT.lastIndexOf('.') + 1);
        return name.startsWith("v") ? name : "";
    }

    /** The first of the named classes that is present, or null. */
    private static Class<?> findClass(String... names) {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next name
            }
        }
        return null;
    }

    public static Class<?> getClass(String... names) {
        Class<?> type = findClass(names);
        if (type == null)
            throw new IllegalArgumentException("Cannot find any of " + Arrays.toString(names));
        return type;
    }

    @SuppressWarnings("unchecked")
    public static Class<Object> getUntypedClass(String... names) {
        return (Class<Object>) getClass(names);
    }

    /** The index-th field of the target class (or its superclasses) whose type is assignable to fieldType. */
    public static <T> FieldAccessor<T> getField(Class<?> target, Class<T> fieldType, int index) {
        for (Class<?> type = target; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (fieldType.isAssignableFrom(field.getType()) && index-- <= 0) {
                    field.setAccessible(true);
                    return new FieldAccessor<>(field);
                }
            }
        }
        throw new IllegalArgumentException("Cannot find field with type " + fieldType + " in " + target);
    }

    /** A method of the class (or its superclasses) by name (any, if null), return type and parameter types. */
    public static MethodInvoker getTypedMethod(Class<?> clazz, String methodName, Class<?> returnType,
                                               Class<?>... params) {
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if ((methodName == null || method.getName().equals(methodName))
                        && (returnType == null || method.getReturnType().equals(returnType))
                        && Arrays.equals(method.getParameterTypes(), params)) {
                    method.setAccessible(true);
                    return new MethodInvoker(method);
                }
            }
        }
        throw new IllegalStateException("Unable to find method " + methodName + " (" + Arrays.asList(params) + ") in " + clazz);
    }

    /** The server-side player object behind a Bukkit player (CraftPlayer.getHandle()). */
    public static Object getHandle(Player player) {
        return getTypedMethod(player.getClass(), "getHandle", null).invoke(player);
    }

    /** Sends a server packet object over the player's connection. */
    public static void sendPacket(Player player, Object packet) {
        Object connection = getField(entityPlayerClass, playerConnectionClass, 0).get(getHandle(player));
        for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() == 1 && method.getReturnType() == void.class
                        && method.getParameterTypes()[0].isInstance(packet)
                        && (method.getName().equals("sendPacket") || method.getName().equals("send"))) {
                    method.setAccessible(true);
                    new MethodInvoker(method).invoke(connection, packet);
                    return;
                }
            }
        }
        throw new IllegalStateException("Unable to find a packet sender in " + connection.getClass());
    }

    public static final class FieldAccessor<T> {

        private final Field field;

        FieldAccessor(Field field) {
            this.field = field;
        }

        @SuppressWarnings("unchecked")
        public T get(Object target) {
            try {
                return (T) field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access reflection.", e);
            }
        }

        public void set(Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot access reflection.", e);
            }
        }

        public boolean hasField(Object target) {
            return field.getDeclaringClass().isAssignableFrom(target.getClass());
        }
    }

    public static final class MethodInvoker {

        private final Method method;

        MethodInvoker(Method method) {
            this.method = method;
        }

        public Object invoke(Object target, Object... arguments) {
            try {
                return method.invoke(target, arguments);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot invoke method " + method, e);
            }
        }
    }
}
