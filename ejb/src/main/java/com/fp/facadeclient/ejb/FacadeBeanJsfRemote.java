/*
 * Remote view that clients call with a request to get a result object.
 */
package com.fp.facadeclient.ejb;

import com.fp.dto.Request;

import javax.ejb.Remote;

@Remote
public interface FacadeBeanJsfRemote
{
    Object process(Request request) throws Throwable;
}
