/* Stand-in for the guns mod's (top.ribs.scguns) class of this name (not served by any registry); only what Gear Balancer uses. */
package top.ribs.scguns.network;

import java.util.ArrayList;
import java.util.List;

/** The guns mod's play channel; with no clients, what is sent to all is recorded. */
public final class PacketHandler {
    private static final Channel PLAY = new Channel();

    public static Channel getPlayChannel() { return PLAY; }

    public static final class Channel {
        public final List<Object> sentToAll = new ArrayList<>();

        public void sendToAll(Object message) { sentToAll.add(message); }
    }
}
