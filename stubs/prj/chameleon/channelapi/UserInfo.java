// Stand-in for the chameleon channel framework: a small working replacement written from its callers, not the real framework.
package prj.chameleon.channelapi;

public class UserInfo {

    public String uid;
    public String sessionID;
    public String serverID;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleLevel;

    @Override
    public String toString() {
        return "uid=" + uid + ", sessionID=" + sessionID + ", server=" + serverID + "/" + serverName
                + ", role=" + roleId + "/" + roleName + "/" + roleLevel;
    }
}
