package com.fp.persistence.commondb.data;

/**
 * Guarda los datos de la sesion por hilo.
 */
public class ThreadFacade {
	/**
	 * One session per thread. It is null until setSaveRequest runs on that thread, and a later
	 * call replaces it.
	 */
	private static final ThreadLocal<SessionData> SAVE_REQUEST = new ThreadLocal<SessionData>();

	public static SessionData getSaveRequest() {
		return SAVE_REQUEST.get();
	}

	public static void setSaveRequest(SessionData sessionData) {
		SAVE_REQUEST.set(sessionData);
	}
}
