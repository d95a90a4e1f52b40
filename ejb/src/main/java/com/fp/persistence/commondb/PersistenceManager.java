/*
 * Builds one entity manager factory for unit local1 on first use, pointing Hibernate at
 * hibernateFlipMapping.cfg.xml, and gives each call a new entity manager from it.
 */
package com.fp.persistence.commondb;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Fabrica unica de la unidad local1, creada una vez.
 */
public class PersistenceManager
{
    private static final PersistenceManager INSTANCE = new PersistenceManager();
    private EntityManagerFactory emf;

    public static PersistenceManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Synchronized so concurrent first calls build only one factory. If building throws, emf stays
     * null and the next call tries again.
     */
    public synchronized EntityManager createEntityManagerLocal()
    {
        if (emf == null)
        {
            Map<String, Object> configOverrides = new HashMap<String, Object>();
            configOverrides.put("hibernate.ejb.cfgfile", "hibernateFlipMapping.cfg.xml");
            emf = Persistence.createEntityManagerFactory("local1", configOverrides);
        }
        return emf.createEntityManager();
    }
}
