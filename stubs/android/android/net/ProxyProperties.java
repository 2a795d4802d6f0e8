/*
 * Stand-in for the hidden platform class android.net.ProxyProperties, which SDK 35 no longer
 * has. Only EnterpriseConfig's pre-5.0 proxy path builds one; it holds the values it is given.
 */
package android.net;

public class ProxyProperties {
    private final String mHost;
    private final int mPort;
    private final String mExclusionList;

    public ProxyProperties(String host, int port, String exclList) {
        mHost = host;
        mPort = port;
        mExclusionList = exclList;
    }

    @Override
    public String toString() {
        return mHost + ":" + mPort + " xl=" + mExclusionList;
    }
}
