package com.fp.common.logger;

import org.jboss.logging.Logger;

/**
 * Logger de la aplicacion.
 */
public class APPLogger {

	/**
	 * Every call returns the logger named after APPLogger, not after the caller.
	 */
	public static Logger getLogger() {
		return Logger.getLogger(APPLogger.class);
	}
}
