/*
 * Holds one entity manager per thread: set it before a call, read it during the call, and
 * closeSession closes and forgets it.
 */
package com.fp.persistence.commondb;

import javax.persistence.EntityManager;

/**
 * EntityManager de la llamada en curso, por hilo.
 */
public class PersistenceHelper
{
    private static final ThreadLocal<EntityManager> ENTITY_MANAGER = new ThreadLocal<EntityManager>();

    public static EntityManager getEntityManager()
    {
        return ENTITY_MANAGER.get();
    }

    public static void setEntityManager(EntityManager em)
    {
        ENTITY_MANAGER.set(em);
    }

    public static void closeSession()
    {
        EntityManager em = ENTITY_MANAGER.get();
        // Removed before close, so the thread is cleared even if close throws.
        ENTITY_MANAGER.remove();
        if (em != null)
        {
            em.close();
        }
    }
}
