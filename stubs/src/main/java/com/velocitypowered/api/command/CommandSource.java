// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience, PermissionSubject {
}
