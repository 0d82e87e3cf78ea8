// Stand-in for the relocated ncore library (not served by any registry): only the members that the project calls.
package com.prisarel.antibot.lib.ncore.bukkit.serializer.location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class LocationSerializer {

    public void serializeLocation(Location location, DataOutputStream out) throws IOException {
        out.writeUTF(location.getWorld() == null ? "" : location.getWorld().getName());
        out.writeDouble(location.getX());
        out.writeDouble(location.getY());
        out.writeDouble(location.getZ());
        out.writeFloat(location.getYaw());
        out.writeFloat(location.getPitch());
    }

    public Location deserializeLocation(DataInputStream in) throws IOException {
        String worldName = in.readUTF();
        World world = worldName.isEmpty() ? null : Bukkit.getServer().getWorld(worldName);
        return new Location(world, in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
    }
}
