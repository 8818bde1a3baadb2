// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

public class ChannelConfig {

    public String cpID;
    public String channelGameID;
    public String appKey;
    public boolean landscape;
}
