package jp.pritelix.bts.command.client;

import jp.pritelix.bts.data.CurrentProject;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.NetworkConfig;
import jp.pritelix.bts.network.Request;
import jp.pritelix.bts.network.command.TCPClientCommand;
import jp.pritelix.bts.util.Logging;

/**
 * Sends an issue (released or moved to the garbage box) to one member.
 */
public class SendIssue extends TCPClientCommand implements Logging {
    /** the issue to send */
    private Issue issue = null;

    /**
     * @param myconfig own settings
     * @param host host of the member
     * @param port TCP port of the member
     */
    public SendIssue(NetworkConfig myconfig, String host, int port) {
        super(myconfig, host, port);
    }

    /**
     * Sets the issue to send.
     * @param issue issue
     */
    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * Sends the sendIssue command with the issue and the own user name.
     * @throws Exception every error goes to the caller
     */
    public void execute() throws Exception {
        Request request = new Request();
        request.setCommand("sendIssue");
        // The issue is null unless setIssue was called first; it is added as it is.
        request.addParameter("issue", issue);
        // The sender name is read from the current project at send time, so a project must be open
        // before execute is called.
        String userName = CurrentProject.getInsance()
                .getProjectConfig()
                .getUserName();
        request.addParameter("fromUser", userName);

        send(request);
    }
}
