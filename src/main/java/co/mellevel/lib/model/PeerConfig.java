package co.mellevel.lib.model;

/**
 * WireGuard config reply, read through Gson: errno 0 means success, peerconf holds the server
 * peer.
 */
public class PeerConfig {
    public int errno;
    public Peer peerconf;

    public static class Peer {
        public String PublicKey;
    }
}
