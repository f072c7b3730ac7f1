/* Stand-in for Minecraft's class of this name (the host is not served by any registry); only what the mod uses. */
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickRate = 20f;

    public void setTickRate(float tickRate) { this.tickRate = tickRate; }
    public float tickrate() { return tickRate; }
}
