/*
 * Implements every IBtsListener callback with an empty body, so an instance can be registered with
 * BtsPlugin and receives each event without acting on it.
 */
package jp.pritelix.bts.ui;

import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.network.ClientInfo;
import jp.pritelix.bts.util.Logging;

public class CommonUIListener implements IBtsListener, Logging {

    public void addIssue(Issue issue) {
    }

    public void updateIssue(Issue oldIssue, Issue newIssue) {
    }

    public void deleteIssue(Issue deleteIssue) {
    }

    public void joinMember(ClientInfo clientInfo) {
    }

    public void leaveMember(ClientInfo clientInfo) {
    }

    public void addMessage(MessagePacket messagePacket) {
    }

    public void deleteMessage(MessagePacket messagePacket) {
    }

    public void refresh(List issueList) {
    }

    public void clear() {
    }
}
