/*
 * Keeps message packets in the MESSAGEPACKET table of the connection given as a
 * MessageDBConnection. Messages are inserted without an ID, because the IDENTITY column numbers
 * them, and each one starts unopened. setOpend later flags a message as read by its ID, and
 * deleteByMessageID removes one. The read methods return every message at once, the highest ID in
 * use, or the distinct non-empty senders. Each call uses a new QueryRunner and wraps any failure
 * in BtsDBException.
 */
package jp.pritelix.bts.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.MessageDBConnection;
import jp.pritelix.bts.data.MessagePacket;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class MessagePacketDAO extends DataBaseAccessor {

	/**
	 * The database fills MESSAGEID through IDENTITY, and OPENED takes FALSE when an insert leaves
	 * it out.
	 */
	private final static String CREATE_TABLE = "CREATE TABLE MESSAGEPACKET  ("
		+ " MESSAGEID      INTEGER NOT NULL IDENTITY PRIMARY KEY "
		+ " , MESSAGETYPE    CHAR(1) "
		+ " , FROMUSER       VARCHAR(30) "
		+ " , SENT           TIMESTAMP "
		+ " , MESSAGE        LONGVARCHAR "
		+ " , ATTACHFILENAME VARCHAR(60) "
		+ " , FINGERPRINT    VARCHAR(40) "
		+ " , ISSUETYPE      CHAR(1) "
		+ " , OPENED         BOOLEAN DEFAULT FALSE "
		+ " )";

	private final static String DROP_TABLE = "DROP TABLE MESSAGEPACKET CASCADE;";

	/**
	 * MESSAGEID is left out so the database assigns it, and OPENED is written as a literal FALSE,
	 * so only the seven placeholders take parameters.
	 */
	private final static String INSERT_SQL = "INSERT INTO MESSAGEPACKET  ("
		+ " MESSAGETYPE "
		+ " , FROMUSER "
		+ " , SENT "
		+ " , MESSAGE "
		+ " , ATTACHFILENAME "
		+ " , FINGERPRINT "
		+ " , ISSUETYPE"
        + " , OPENED " 
		+ " ) VALUES (?, ?, ?, ?, ?, ?, ?, FALSE)";

	private final static String SET_OPENED = "UPDATE MESSAGEPACKET SET OPENED=TRUE WHERE MESSAGEID=?";
	
	/**
	 * nvl turns a NULL OPENED into false, and the alias keeps the column name OPENED so that
	 * BeanListHandler still maps it to the bean's property.
	 */
	private final static String SELECT_ALL = "SELECT  "
		+ " MESSAGEID"
		+ " , MESSAGETYPE"
		+ " , FROMUSER"
		+ " , SENT"
		+ " , MESSAGE"
		+ " , ATTACHFILENAME"
		+ " , FINGERPRINT"
		+ " , ISSUETYPE"
        + " , nvl(OPENED, false) OPENED"
		+ " FROM" + " MESSAGEPACKET";

	private final static String GET_FROMUSER = "SELECT DISTINCT FROMUSER FROM MESSAGEPACKET";
	
	private final static String DELETE_SQL = "DELETE FROM MESSAGEPACKET WHERE MESSAGEID=?";
	private final static String SELECT_MAX_ID = "SELECT MAX(MESSAGEID) FROM MESSAGEPACKET;";

	public MessagePacketDAO(MessageDBConnection connection) {
		super(connection);
	}

	public void createTable() throws BtsDBException {

		try {
			QueryRunner run = new QueryRunner();
			run.update(con, CREATE_TABLE);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void dropTable() throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, DROP_TABLE);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Parameters follow the seven placeholders of INSERT_SQL in order; a null sent time is stored
	 * as NULL, and any other becomes a Timestamp through its milliseconds.
	 */
	public void addMessage(MessagePacket messagePacket) throws BtsDBException {

		try {
			List param = new ArrayList();
			param.add(messagePacket.getMessageType());
			param.add(messagePacket.getFromUser());
			if ( messagePacket.getSent() != null ) {
				param.add(new Timestamp( messagePacket.getSent().getTime() ));
			} else {
				param.add(null);
			}
			param.add(messagePacket.getMessage());
			param.add(messagePacket.getAttachFileName());
			param.add(messagePacket.getFingerPrint());
			param.add(messagePacket.getIssueType());

			QueryRunner run = new QueryRunner();
			run.update(con, INSERT_SQL, param.toArray());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void deleteByMessageID(int messageID) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, DELETE_SQL, new Integer(messageID));
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	public void setOpend(int messageID) throws BtsDBException {
		try {
			QueryRunner run = new QueryRunner();
			run.update(con, SET_OPENED, new Integer(messageID));
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * Copies the list from getMessageList into an array; with no rows, the zero-length array
	 * created first is returned.
	 */
	public MessagePacket[] getAllMessage() throws BtsDBException {
		MessagePacket[] messages = new MessagePacket[0];

		try {
			List result = getMessageList();
			messages = (MessagePacket[]) result.toArray(messages);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
		return messages;
	}

	/**
	 * There is no WHERE or ORDER BY, so every row comes back in whatever order the database
	 * yields.
	 */
	public List getMessageList() throws BtsDBException {
		try {
			ResultSetHandler rsh = new BeanListHandler(MessagePacket.class);
			return (List) new QueryRunner().query(
					con,
					SELECT_ALL,
					rsh);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}

	/**
	 * MAX over an empty table gives NULL, which is returned as 0; otherwise the value is parsed
	 * from its text form, so a highest ID of 42 returns 42.
	 */
	public int getMaxMessageID() throws BtsDBException {
		try {
			ResultSetHandler rsh = new ScalarHandler(1);
			Object result =
				new QueryRunner().query(con, SELECT_MAX_ID, rsh);

			if (result == null) {
				return 0;
			}
			return Integer.parseInt(result.toString());
		} catch (Exception e) {
			throw new BtsDBException(e);
		}
	}
	public String[] getFromUser() throws BtsDBException {
		try {
			// 重複を除く
			ResultSetHandler rsh = new ArrayListHandler();
			// ArrayListHandler gives each row as an Object[], of which only element 0, the
			// FROMUSER column, is read.
			List list =
				(List) new QueryRunner().query(con, GET_FROMUSER, rsh);
			// For example, senders 'a', null and '' give the array {'a'}.
			List result = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				//nullと空文字は除く
				if (((Object[]) list.get(i))[0] != null
					&& !"".equals(((Object[]) list.get(i))[0])) {
					result.add(((Object[]) list.get(i))[0]);
				}
			}

			return (String[]) result.toArray(new String[0]);
		} catch (Exception e) {
			throw new BtsDBException(e);
		}

	}

}
