package com.fp.facade.ejb.helper;

import com.fp.persistence.commondb.data.SessionData;
import com.fp.persistence.commondb.data.ThreadFacade;

import java.util.HashMap;

/**
 * Base de las fachadas: datos del hilo de cada llamada y respuesta de error.
 */
public class BeanHelper
{
    /**
     * Replaces any session this thread held with a new one for the given company, marked as coming
     * from an EJB.
     */
    protected void fillThreadFacade(Integer company)
    {
        SessionData sessionData = new SessionData();
        sessionData.setCompany(company);
        sessionData.setIsEjb(true);
        ThreadFacade.setSaveRequest(sessionData);
    }

    /**
     * Lo que una llamada anterior deja en el hilo es la sesion y el EntityManager, y ambos se
     * renuevan antes de esta llamada; no queda otro estado por hilo que limpiar.
     */
    public static void cleanThreadLocal()
    {
    }

    /**
     * Respuesta de error para el cliente: la clase del error y su mensaje.
     */
    public static Object fillError(Throwable e)
    {
        // Returned as data rather than thrown, so a remote client gets the error class name and
        // message. The message may be null.
        HashMap<String, String> error = new HashMap<String, String>();
        error.put("error", e.getClass().getName());
        error.put("message", e.getMessage());
        return error;
    }
}
