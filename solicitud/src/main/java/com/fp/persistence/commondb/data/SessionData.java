package com.fp.persistence.commondb.data;

/**
 * Datos de la sesion del hilo: compania y si la llamada viene de un EJB.
 */
public class SessionData {
	/**
	 * QueryAction binds this value to the companycode JPQL parameter.
	 */
	private Integer company;
	private Boolean isEjb;

	public Integer getCompany() {
		return company;
	}

	public void setCompany(Integer company) {
		this.company = company;
	}

	public void setIsEjb(Boolean isEjb) {
		this.isEjb = isEjb;
	}
}
