/* Stand-in for the guns mod's (top.ribs.scguns) class of this name (not served by any registry); only what Gear Balancer uses. */
package top.ribs.scguns.network.message;

/** Tells the clients to take the server's gun set again. */
public class S2CMessageUpdateGuns {
}
