/*
 * Stores and reads issue rows in one ISSUE table through Commons DbUtils, on the connection kept
 * by the DataBaseAccessor base class. A row is found by FINGERPRINT together with a one-letter
 * TYPE, so one fingerprint can have a row under each TYPE. changeReleaseVersion moves a row from
 * 'D' to 'R', and changeGarbageVersion moves it from 'R' to 'G'. Writes build an ordered parameter
 * list that must line up with the placeholders of the SQL constant above them, and reads map
 * columns by name onto Issue or IssueSyncHeader beans. Failures of the DbUtils calls surface as
 * BtsDBException.
 */
package jp.pritelix.bts.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.pritelix.bts.connection.DBConnection;
import jp.pritelix.bts.data.Issue;
import jp.pritelix.bts.data.IssueSyncHeader;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public class IssueDAO extends DataBaseAccessor {
    
    /**
     * Hands the connection to the base class; each method below runs its SQL on that one inherited
     * connection, using a fresh QueryRunner per call.
     */
    public IssueDAO(DBConnection con){
        super(con);
    }
    
    //*******************************//
    //             DDL               //
    //*******************************//

	//Create table
    private static final String CREATE_TABLE =
		"CREATE TABLE ISSUE ( " +
		"ISSUEID        INTEGER DEFAULT 0 , " +
        "FINGERPRINT    CHAR(40) , " +
		"TYPE           CHAR(1) , " +
        "CATEGORY       VARCHAR(40) , " +
		"TITLE          VARCHAR(90) , " +
        "DESCRIPTION    LONGVARCHAR , " +
        "PRIORITY       VARCHAR(40) , " +
        "DEADLINE       TIMESTAMP , " +
        "STATUS         CHAR(1) DEFAULT '1' , " +
		"ASSIGNED       VARCHAR(40) , " +
        "SECRETBUG      BOOLEAN DEFAULT false , " +
        "SUSPEND        BOOLEAN DEFAULT false , " +
        "VERSION        INTEGER DEFAULT 0  , " +
		"CREATEUSER     VARCHAR(40)  , " +
		"CREATEDATE     TIMESTAMP , " +
		"UPDATEDATE     TIMESTAMP " +
		") ;" +
        "CREATE INDEX IDX_ISSUE ON ISSUE(FINGERPRINT) ;";
		
	public void createTable() throws BtsDBException{
		try{
			QueryRunner query = new QueryRunner();
			// Sends the table definition and the FINGERPRINT index in one update call; the index
			// backs the fingerprint lookups, updates and deletes below.
			query.update(con,CREATE_TABLE);
		}catch(Exception e){
            throw new BtsDBException(e);
        }
	}

	//Drop table
    private static final String DROP_TABLE = "DROP TABLE ISSUE CASCADE";
		
	public void dropTable() throws BtsDBException{
		try{
			QueryRunner query = new QueryRunner();
			// CASCADE drops objects that depend on ISSUE along with the table.
			query.update(con,DROP_TABLE);
		}catch(Exception e){
            throw new BtsDBException(e);
        }
	}
	
    //*******************************//
    //           DML                 //
    //*******************************//
    
    //Insert
    private static final String INSERT_SQL = 
    "INSERT INTO ISSUE ( " +
        "ISSUEID , " +
        "FINGERPRINT , " +
        "TYPE , " +
        "CATEGORY , " +
        "TITLE , " +
        "DESCRIPTION , " +
        "PRIORITY , " +
        "DEADLINE , " +
        "STATUS , " +
        "ASSIGNED , " +
        "SECRETBUG , " +
        "SUSPEND , " +
        "VERSION , " +
        "CREATEUSER , " +
        "CREATEDATE , " +
        "UPDATEDATE " +
    ") " +
    " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
	/**
	 * Inserts one row with all sixteen columns in INSERT_SQL order. It does not check whether a
	 * row with the same FINGERPRINT and TYPE already exists, so that decision lies with the
	 * caller. Primitive int and boolean fields are boxed, and dates are copied into
	 * java.sql.Timestamp through getTime().
	 */
	public void addIssue(Issue issue) throws BtsDBException{
		try{
			List param = new ArrayList();
			param.add(new Integer(issue.getIssueID()));
            param.add(issue.getFingerPrint());
            param.add(issue.getType());
            param.add(issue.getCategory());
            param.add(issue.getTitle());
            param.add(issue.getDescription());
            param.add(issue.getPriority());
            // A missing date is added as an explicit null so the list still holds sixteen entries;
            // leaving it out would shift every later value onto the wrong placeholder.
            if(issue.getDeadline() != null){
                param.add(new Timestamp((issue.getDeadline()).getTime()));
            }else{
                param.add(null);
            }
            param.add(issue.getStatus());
            param.add(issue.getAssigned());
            param.add(new Boolean(issue.isSecretBug()));
            param.add(new Boolean(issue.isSuspend()));
            param.add(new Integer(issue.getVersion()));
            param.add(issue.getCreateUser());
            if(issue.getCreateDate() != null){
                param.add(new Timestamp((issue.getCreateDate()).getTime()));
            }else{
                param.add(null);
            }
            if(issue.getUpdateDate() != null){
                param.add(new Timestamp((issue.getUpdateDate()).getTime()));
            }else{
                param.add(null);
            }
			QueryRunner query = new QueryRunner();
			// toArray keeps insertion order, and that order is the only link between the values
			// and the ? markers.
			query.update(con,INSERT_SQL,param.toArray());
		}catch(Exception e){
            throw new BtsDBException(e);
        }
	}
    
    //Update
    private static final String UPDATE_TABLE = 
    "UPDATE ISSUE " +
    "   SET ISSUEID=? " +
        "    , TYPE=? " +
        "    , CATEGORY=? " +
        "    , TITLE=? " +
        "    , DESCRIPTION=? " +
        "    , PRIORITY=? " +
        "    , DEADLINE=? " +
        "    , STATUS=? " +
        "    , ASSIGNED=? " +
        "    , SECRETBUG=? " +
        "    , SUSPEND=? " +
        "    , VERSION=? " +
        "    , CREATEUSER=? " +
        "    , CREATEDATE=? " +
        "    , UPDATEDATE=?" +
    " WHERE FINGERPRINT=? AND TYPE=?";
    
    /**
     * Overwrites every column except FINGERPRINT on the row matched by the issue's fingerprint and
     * the given type, and returns the affected row count, which is 0 when nothing matched. TYPE is
     * also set from issue.getType(), so calling with type "D" on an issue whose type is "R"
     * updates the 'D' row and turns it into an 'R' row.
     */
    public int modifyIssue(Issue issue,String type) throws BtsDBException {
        try {
            List param = new ArrayList();
            param.add(new Integer(issue.getIssueID()));
            param.add(issue.getType());
            param.add(issue.getCategory());
            param.add(issue.getTitle());
            param.add(issue.getDescription());
            param.add(issue.getPriority());
            if(issue.getDeadline() != null){
                param.add(new Timestamp((issue.getDeadline()).getTime()));
            }else{
                param.add(null);
            }
            param.add(issue.getStatus());
            param.add(issue.getAssigned());
            param.add(new Boolean(issue.isSecretBug()));
            param.add(new Boolean(issue.isSuspend()));
            param.add(new Integer(issue.getVersion()));
            param.add(issue.getCreateUser());
            if(issue.getCreateDate() != null){
                param.add(new Timestamp((issue.getCreateDate()).getTime()));
            }else{
                param.add(null);
            }
            if(issue.getUpdateDate() != null){
                param.add(new Timestamp((issue.getUpdateDate()).getTime()));
            }else{
                param.add(null);
            }
            
            // The two WHERE values go last, after the fifteen SET values, to match the placeholder
            // order of UPDATE_TABLE.
            param.add(issue.getFingerPrint());
            param.add(type);
            QueryRunner query = new QueryRunner();
            return query.update(con,UPDATE_TABLE,param.toArray());
        }catch(Exception e){
            throw new BtsDBException(e);
        }
    }
    
    //update for release version
    private static final String UPDATTE_RELEASE = "UPDATE ISSUE SET TYPE='R' WHERE FINGERPRINT=? AND TYPE='D'";
    
    /**
     * Moves the row with this fingerprint from TYPE 'D' to 'R'. The row count is ignored, so when
     * no 'D' row exists nothing changes and no error is raised.
     */
    public void changeReleaseVersion(String fingerPrint) throws BtsDBException{
		try{
			List param = new ArrayList();
			param.add(fingerPrint);
			QueryRunner query = new QueryRunner();
			query.update(con,UPDATTE_RELEASE,param.toArray());
		}catch(Exception e){
            throw new BtsDBException(e);
        }
	}
    
    
    //update for garbage version
    private static final String UPDATE_GARBAGE = "UPDATE ISSUE SET TYPE='G' WHERE FINGERPRINT=? AND TYPE='R'";
    
    /**
     * Moves the row with this fingerprint from TYPE 'R' to 'G'. As with changeReleaseVersion, a
     * missing 'R' row changes nothing and is not reported.
     */
    public void changeGarbageVersion(String fingerPrint) throws BtsDBException{
		try {
			List param = new ArrayList();
			param.add(fingerPrint);
			QueryRunner query = new QueryRunner();
			query.update(con,UPDATE_GARBAGE,param.toArray());
		}catch(Exception e){
            throw new BtsDBException(e);
        }
	}
    
    //*******************************//
    //           Query               //
    //*******************************//

    //Select All.
    private static final String SELECT_ALL = 
        "SELECT " +
        "   nvl(ISSUEID, 0) ISSUEID  " +
            ", FINGERPRINT  " +
            ", TYPE  " +
            ", CATEGORY  " +
            ", TITLE  " +
            ", DESCRIPTION  " +
            ", PRIORITY  " +
            ", DEADLINE  " +
            ", nvl(STATUS, '1') STATUS  " +
            ", ASSIGNED  " +
            ", nvl(SECRETBUG, false) SECRETBUG  " +
            ", nvl(SUSPEND, false) SUSPEND  " +
            ", VERSION  " +
            ", CREATEUSER  " +
            ", CREATEDATE  " +
            ", UPDATEDATE  " +
        " FROM ISSUE";
        
    /**
     * Returns the rows of getIssueList as an array, highest ISSUEID first; an empty table gives a
     * zero-length array.
     */
    public Issue[] getAll() throws BtsDBException{
        List result = getIssueList();
        return (Issue[])result.toArray(new Issue[0]);
    }
    
    private static final String SELECT_ALL_ORDER = SELECT_ALL + " ORDER BY ISSUEID DESC";
    
    /**
     * Reads every row of every TYPE, ordered by ISSUEID descending.
     */
    public List getIssueList() throws BtsDBException{
        try{
            ResultSetHandler rsh = new BeanListHandler(Issue.class);
            // BeanListHandler fills a new Issue per row by matching column labels to properties.
            // For that reason the nvl columns in SELECT_ALL are aliased back to their own names,
            // and null values arrive as ISSUEID 0, STATUS '1' and false flags.
            return (List)new QueryRunner().query(con, SELECT_ALL_ORDER, rsh);
        }catch(Exception e){
            throw new BtsDBException(e);
        }
    }
    
    //Select By FINGERPRIT
    private static final String SELECT_BY_FINGERPRINT = 
        SELECT_ALL + " WHERE FINGERPRINT=? AND TYPE=?";
    
    /**
     * Returns the row for this fingerprint and type, or null when none matches. BeanHandler reads
     * only the first row of the result.
     */
    public Issue getByFingerPrint(String fingerprint,String type) throws BtsDBException{
        List param = new ArrayList();
        param.add(fingerprint);
        param.add(type);
        try {
            ResultSetHandler rsh = new BeanHandler(Issue.class);
            return (Issue)new QueryRunner().query(con, SELECT_BY_FINGERPRINT, param.toArray(), rsh);
        }catch(Exception e){
            throw new BtsDBException(e);
        }
    }
    
    //Delete By FINGERPRINT
    private static final String DELETE_BY_FINGERPRINT = 
        "DELETE FROM ISSUE WHERE FINGERPRINT=? AND TYPE=?";
    
    /**
     * Returns how many rows were removed for this fingerprint and type, so 0 means nothing
     * matched.
     */
    public int deleteByFingerPrint(String fingerprint,String type) throws BtsDBException{
        try{
            List param = new ArrayList();
            param.add(fingerprint);
            param.add(type);
            QueryRunner query = new QueryRunner();
            return query.update(con,DELETE_BY_FINGERPRINT,param.toArray());
        }catch(Exception e){
            throw new BtsDBException(e);
        }
    }
    
    //Get max ISSUEID
    private static final String GET_MAX_ISSUEID = 
        "SELECT MAX(ISSUEID) FROM ISSUE ";
        
    /**
     * Returns the largest ISSUEID across all types, for example 7 for IDs 3, 7 and 5. MAX over an
     * empty table yields NULL, ScalarHandler hands that back as null, and the method then returns
     * 0.
     */
    public int getUsefulIssueCnt() throws BtsDBException{
        try{
            ResultSetHandler rsh = new ScalarHandler(1);
            Object result = new QueryRunner().query(con, GET_MAX_ISSUEID, rsh);
            if(result == null){
                return 0;
            }else{
                // Parsing the text form accepts whatever numeric class the driver returns for MAX.
                return Integer.parseInt(result.toString());
            }
        }catch(Exception e){
            throw new BtsDBException(e);
        }
    }

    //SELECT BY TYPE
    private static final String SELECT_BY_TYPE = 
            SELECT_ALL +" WHERE TYPE=?";
    
    /**
     * Returns all rows with the given TYPE in no set order, or an empty list when none match.
     */
    public List getByType(String type) throws BtsDBException {
        List param = new ArrayList();
        param.add(type);
        
        try {
            ResultSetHandler rsh = new BeanListHandler(Issue.class);
            return (List)new QueryRunner().query(
                con, SELECT_BY_TYPE, param.toArray(), rsh);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }
    
    //SELECT BY TYPE='R'
    private static final String SELECT_BY_TYPE_R = 
            SELECT_ALL +" WHERE TYPE='R'";
    
    public List getGarbageList() throws BtsDBException {
        List param = new ArrayList();
        // Binds "G" into the parameterized SELECT_BY_TYPE, so this returns the same rows as
        // getByType("G").
        param.add("G");
        
        try {
            ResultSetHandler rsh = new BeanListHandler(Issue.class);
            return (List)new QueryRunner().query(
                con, SELECT_BY_TYPE, param.toArray(), rsh);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }
    
    //GET SYNC HEADER
    private static final String GET_SYNC_HEADER = 
        "SELECT  "  +
         " FINGERPRINT " +
         ", VERSION " +
         ", UPDATEDATE " +
        " FROM ISSUE WHERE TYPE=?";
    
    /**
     * Reads only FINGERPRINT, VERSION and UPDATEDATE for one TYPE into IssueSyncHeader beans. When
     * no rows match, the result is an empty list, not null.
     */
    public List getIssueSyncHeaders(String type) throws BtsDBException{
        List rtnList = null;
        try {
            ResultSetHandler rsh = new BeanListHandler(IssueSyncHeader.class);
            rtnList = (List)new QueryRunner().query(con, GET_SYNC_HEADER,type,rsh);
        }catch(Exception e){
            throw new BtsDBException(e);
        }
        return rtnList;
    }
    
    //GET Distinct ASSIGNED
    private static final String GET_ASSIGNED = 
        "SELECT DISTINCT ASSIGNED FROM ISSUE";
    
    /**
     * Returns the distinct ASSIGNED values across all types, leaving out nulls and empty strings.
     * DISTINCT runs in SQL, and with no ORDER BY the order is whatever the database returns.
     */
    public String[] getAssigned() throws BtsDBException {
        List result = null;
        try {
            ResultSetHandler rsh = new ArrayListHandler();
            List list = (List)new QueryRunner().query(con, GET_ASSIGNED, rsh);
            result = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                // ArrayListHandler gives one single-element Object[] per row. Rows {null}, {""}
                // and {"x"} therefore yield just {"x"}.
                if ((((Object[])list.get(i))[0] != null)
                    && !("".equals((((Object[])list.get(i))[0])))) {
                    result.add(									
                        ((Object[])list.get(i))[0]);
                }
            }
            return (String[])result.toArray(new String[0]);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }
    
//GET Distinct ASSIGNED FOR TYPE='R'
    private static final String GET_ASSIGNED_BY_TYPE_R = 
        "SELECT DISTINCT ASSIGNED FROM " +
        "(" + SELECT_BY_TYPE_R +")";
    
    /**
     * Same filtering as getAssigned, but limited to TYPE 'R' rows by wrapping SELECT_BY_TYPE_R as
     * a derived table whose ASSIGNED column the outer DISTINCT reads.
     */
    public String[] getAssignedTypeR() throws BtsDBException {
        List result = null;
        try {
            ResultSetHandler rsh = new ArrayListHandler();
            List list = (List)new QueryRunner().query(con, GET_ASSIGNED_BY_TYPE_R, rsh);
            result = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                if ((((Object[])list.get(i))[0] != null)
                    && !("".equals((((Object[])list.get(i))[0])))) {
                    result.add(									
                        ((Object[])list.get(i))[0]);
                }
            }
            return (String[])result.toArray(new String[0]);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
    }

    //Get Distinct CATEGORY For TYPE='R'
    private static final String GET_CATEGORY_BY_TYPE_R = 
            "SELECT DISTINCT CATEGORY FROM " +
            "(" + SELECT_BY_TYPE_R +")";
        
	/**
	 * Returns the distinct non-null, non-empty CATEGORY values of TYPE 'R' rows, read through the
	 * same derived table as getAssignedTypeR.
	 */
	public String[] getCategoryTypeR() throws BtsDBException {
        List result = null;
        try {
            ResultSetHandler rsh = new ArrayListHandler();
            List list = (List)new QueryRunner().query(con, GET_CATEGORY_BY_TYPE_R, rsh);
            result = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                if ((((Object[])list.get(i))[0] != null)
                    && !("".equals((((Object[])list.get(i))[0])))) {
                    result.add(									
                        ((Object[])list.get(i))[0]);
                }
            }
            return (String[])result.toArray(new String[0]);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
	}
	
    //Get Distinct PRIORITY
    private static final String GET_PRIORITY = "SELECT DISTINCT PRIORITY FROM ISSUE";
	
	/**
	 * Returns the distinct non-null, non-empty PRIORITY values across all types.
	 */
	public String[] getPriority() throws BtsDBException {
        List result = null;
        try {
            ResultSetHandler rsh = new ArrayListHandler();
            List list = (List)new QueryRunner().query(con, GET_PRIORITY, rsh);
            result = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                if ((((Object[])list.get(i))[0] != null)
                    && !("".equals((((Object[])list.get(i))[0])))) {
                    result.add(									
                        ((Object[])list.get(i))[0]);
                }
            }
            return (String[])result.toArray(new String[0]);
        } catch (Exception e) {
            throw new BtsDBException(e);
        }
	}


	/**
	 * Returns the fingerprints of all TYPE 'G' rows. Unlike getIssueSyncHeaders, it returns null
	 * instead of an empty list when there are none, so callers must check for null.
	 */
	public List getGarbageSyncList()throws BtsDBException{
		try{
			ResultSetHandler rsh = new BeanListHandler(IssueSyncHeader.class);
			List list = (List)new QueryRunner().query(con,
				"SELECT   FINGERPRINT , VERSION , UPDATEDATE  FROM ISSUE WHERE TYPE=?", "G", rsh);
			List result = null;
			if((list != null) && (!(list.isEmpty()))){
				result = new ArrayList();
				for(int i = 0; i < list.size(); i++){
					// Only the fingerprint is kept from each header; VERSION and UPDATEDATE are
					// read but dropped.
					result.add(((IssueSyncHeader)list.get(i)).getFingerPrint());
				}
			}
			return result;
		}catch(Exception e){
			throw new BtsDBException(e);
		}
	}
}
