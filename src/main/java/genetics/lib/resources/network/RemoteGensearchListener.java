/*
 * Callbacks for a remote appearing, disconnecting or changing, each given the remote.
 */
package genetics.lib.resources.network;

public interface RemoteGensearchListener {
    void remoteFound(RemoteGensearchNGS remote);

    void remoteDisconnected(RemoteGensearchNGS remote);

    void remoteUpdated(RemoteGensearchNGS remote);
}
