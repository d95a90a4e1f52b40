package com.fp.dto;

import java.util.HashMap;

/**
 * Peticion de un cliente remoto: la compania y sus entradas, la consulta JPQL bajo "query" y sus parametros.
 */
public class Request extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept outside the map entries, so a "company" key in the map is a separate value. The field
     * is serialized along with the map.
     */
    private Integer company;

    public Integer getCompany()
    {
        return company;
    }

    public void setCompany(Integer company)
    {
        this.company = company;
    }
}
