/*
 * Composite key of code and company code; equality and hash use both fields.
 */
package com.fp.persistence.pgeneral.gene;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Clave de TGENEPARAMETERS.
 */
@Embeddable
public class TgeneParametersKey implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "CODE")
	private String code;

	@Column(name = "COMPANYCODE")
	private Integer companycode;

	public TgeneParametersKey() {
	}

	public TgeneParametersKey(String code, Integer companycode) {
		this.code = code;
		this.companycode = companycode;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TgeneParametersKey)) {
			return false;
		}
		TgeneParametersKey k = (TgeneParametersKey) o;
		// Both fields must be set: on a key from the no-argument constructor, equals and hashCode
		// throw NullPointerException.
		return code.equals(k.code) && companycode.equals(k.companycode);
	}

	@Override
	public int hashCode() {
		// Example: one code with companies 1 and 2 hashes exactly 1 apart, so the two keys stay
		// distinct.
		return code.hashCode() * 31 + companycode.hashCode();
	}
}
