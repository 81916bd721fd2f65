/*
 * Callbacks that BtsPlugin keeps in its listener list, whether created from the listener extension
 * point or added with addListener. They cover issue changes, members joining or leaving, messages,
 * and whole-list refresh or clearing.
 */
package jp.pritelix.bts.ui;

import java.util.List;

import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.MessagePacket;
import jp.pritelix.bts.network.ClientInfo;

public interface IBtsListener {

    public void addIssue(Issue issue);

    public void updateIssue(Issue oldIssue, Issue newIssue);

    public void deleteIssue(Issue deleteIssue);

    public void joinMember(ClientInfo clientInfo);

    public void leaveMember(ClientInfo clientInfo);

    public void addMessage(MessagePacket messagePacket);

    public void deleteMessage(MessagePacket messagePacket);

    public void refresh(List issueList);

    public void clear();
}
