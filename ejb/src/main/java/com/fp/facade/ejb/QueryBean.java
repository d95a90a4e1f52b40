/*
 * Answers a query request in a stateless bean that manages its own transactions: it passes the
 * request's company to fillThreadFacade, registers a new local entity manager with
 * PersistenceHelper, runs a QueryAction and returns its result. Any error becomes the response
 * built by fillError. PersistenceHelper.closeSession runs in finally, after success or failure.
 */
package com.fp.facade.ejb;

import com.fp.bpm.actions.QueryAction;
import com.fp.common.logger.APPLogger;
import com.fp.dto.Request;
import com.fp.facade.ejb.helper.BeanHelper;
import com.fp.facadeclient.ejb.FacadeBeanJsfRemote;
import com.fp.persistence.commondb.PersistenceHelper;
import com.fp.persistence.commondb.PersistenceManager;

import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;

@Stateless(name = "querybean")
@TransactionManagement(TransactionManagementType.BEAN)
public class QueryBean extends BeanHelper implements FacadeBeanJsfRemote
{
    public Object process(Request request) throws Throwable
    {
    	fillThreadFacade(request.getCompany());
    	
        Object resp = null;

        EntityManager em = PersistenceManager.getInstance().createEntityManagerLocal();
        PersistenceHelper.setEntityManager(em);        
        try
        {
            BeanHelper.cleanThreadLocal();

            QueryAction qa = new QueryAction();
            resp = qa.process(request);
        }
        catch (Throwable e)
        {
        	APPLogger.getLogger().warn(e,e);
            try
            {
            	System.err.println("===========> ERROR "+e);
                // If building the error response fails too, that second error is logged and
                // rethrown, so the caller gets an exception instead of a response.
                resp = BeanHelper.fillError(e);
            }
            catch (Throwable e1)
            {
                APPLogger.getLogger().warn(e1,e1);
                throw e1;
            }
        }
        finally
        {
            PersistenceHelper.closeSession();
        }

        return resp;
    }
}
