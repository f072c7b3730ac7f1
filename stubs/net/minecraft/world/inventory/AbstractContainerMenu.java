package net.minecraft.world.inventory;

/** An open menu; with no client in a run, sending its state is only counted. */
public class AbstractContainerMenu {
    public int sent;

    public void broadcastFullState() { sent++; }
}
