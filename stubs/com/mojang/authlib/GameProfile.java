/* Stand-in for Mojang's authlib class of this name (not served by any registry); only what the mod uses. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
