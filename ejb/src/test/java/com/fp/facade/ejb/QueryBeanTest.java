/*
 * Starts an embedded container with remote access on, seeds two QUERYBEAN parameter rows, and
 * reaches the facade by remote JNDI lookup over ejbd. Each test sends a company-2 request carrying
 * a JPQL text and the code parameter, then checks the rows or the error map it gets back.
 */
package com.fp.facade.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fp.dto.Request;
import com.fp.facadeclient.ejb.FacadeBeanJsfRemote;
import com.fp.persistence.pgeneral.gene.TgeneParameters;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * querybean desplegado en el contenedor embebido y llamado como un cliente remoto, por ejbd.
 */
public class QueryBeanTest
{
    private static EJBContainer container;
    private static FacadeBeanJsfRemote facade;

    @Resource(name = "armasDS")
    private DataSource dataSource;

    @BeforeClass
    public static void start() throws Exception
    {
        container = EJBContainer.createEJBContainer(Collections.singletonMap("openejb.embedded.remotable", "true"));
        QueryBeanTest test = new QueryBeanTest();
        // Binding the instance under inject makes the container fill its armasDS field, which the
        // static setup then uses.
        container.getContext().bind("inject", test);
        try (Connection c = test.dataSource.getConnection(); Statement s = c.createStatement())
        {
            // Deleting first lets the inserts repeat on a database kept from an earlier run.
            s.execute("DELETE FROM TGENEPARAMETERS WHERE CODE = 'QUERYBEAN'");
            // Company 1 holds 'uno' and company 2 holds 'dos', so getting only 'dos' shows the
            // company filter worked.
            s.execute("INSERT INTO TGENEPARAMETERS VALUES ('QUERYBEAN', 1, 'uno', NULL), ('QUERYBEAN', 2, 'dos', NULL)");
        }
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
        p.put(Context.PROVIDER_URL, "ejbd://localhost:4201");
        facade = (FacadeBeanJsfRemote) new InitialContext(p).lookup("querybeanRemote");
    }

    @AfterClass
    public static void stop()
    {
        container.close();
    }

    private Object query(String jpql) throws Throwable
    {
        Request request = new Request();
        // The server binds this company to :companycode, whatever the request holds under that
        // name.
        request.setCompany(2);
        request.put("query", jpql);
        request.put("code", "QUERYBEAN");
        return facade.process(request);
    }

    @Test
    public void answersTheRowsOfTheRequestCompany() throws Throwable
    {
        List<?> rows = (List<?>) query("SELECT t FROM TgeneParameters t WHERE t.pk.code = :code AND t.pk.companycode = :companycode");
        assertEquals(1, rows.size());
        assertEquals("dos", ((TgeneParameters) rows.get(0)).getTextvalue());
    }

    @Test
    public void answersTheErrorAndKeepsServing() throws Throwable
    {
        // An unmapped entity fails when the query is built. The error comes back as a map with the
        // exception class and message, and the repeated query afterwards shows the facade still
        // serves.
        Map<?, ?> error = (Map<?, ?>) query("SELECT t FROM NoMapeada t");
        assertEquals(IllegalArgumentException.class.getName(), error.get("error"));
        assertTrue((String) error.get("message"), ((String) error.get("message")).contains("NoMapeada is not mapped"));

        assertEquals(1, ((List<?>) query("SELECT t FROM TgeneParameters t WHERE t.pk.code = :code AND t.pk.companycode = :companycode")).size());
    }
}
