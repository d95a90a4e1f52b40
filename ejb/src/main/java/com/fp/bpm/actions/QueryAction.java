/*
 * Runs the JPQL text under "query" on the current thread's entity manager, binds each named
 * parameter, and returns the result list.
 */
package com.fp.bpm.actions;

import com.fp.dto.Request;
import com.fp.persistence.commondb.PersistenceHelper;
import com.fp.persistence.commondb.data.ThreadFacade;

import javax.persistence.Parameter;
import javax.persistence.Query;

/**
 * Ejecuta la consulta JPQL de la peticion con el EntityManager del hilo.
 */
public class QueryAction
{
    public Object process(Request request) throws Exception
    {
        Query query = PersistenceHelper.getEntityManager().createQuery((String) request.get("query"));
        for (Parameter<?> parameter : query.getParameters())
        {
            String name = parameter.getName();
            // companycode always takes the company from the thread's session data, never the value
            // in the request. Any other name missing from the request binds null.
            query.setParameter(name, "companycode".equals(name) ? ThreadFacade.getSaveRequest().getCompany() : request.get(name));
        }
        return query.getResultList();
    }
}
