package jp.pritelix.bts.util;

import org.apache.log4j.Logger;

/**
 * Gives the classes of this plug-in a shared log4j logger.<br>
 * A class that logs implements this interface and uses <code>logger</code>.
 */
public interface Logging {

	/** the logger of the plug-in */
	public static final Logger logger = Logger.getLogger("jp.pritelix.bts");
}
