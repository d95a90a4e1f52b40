/*
 * Entity for one TGENEPARAMETERS row, identified by code and company through an embedded key, with
 * a text and a numeric value; find loads one row by that key.
 */
package com.fp.persistence.pgeneral.gene;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Table;

/**
 * Parametros generales por compania (TGENEPARAMETERS).
 */
@Entity
@Table(name = "TGENEPARAMETERS")
public class TgeneParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private TgeneParametersKey pk;

	@Column(name = "TEXTVALUE")
	private String textvalue;

	@Column(name = "NUMBERVALUE")
	private BigDecimal numbervalue;

	/**
	 * Returns null when no row has this key, as EntityManager.find does.
	 */
	public static TgeneParameters find(EntityManager entityManager, TgeneParametersKey key) {
		return entityManager.find(TgeneParameters.class, key);
	}

	public String getTextvalue() {
		return textvalue;
	}

	public BigDecimal getNumbervalue() {
		return numbervalue;
	}
}
