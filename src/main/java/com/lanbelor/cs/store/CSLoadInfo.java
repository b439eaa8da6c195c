/*
 * Holds how the last load or reload of a code system ended: a status and, where one was set, the
 * exception that ended it.
 */
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;

/**
 * How the last load or reload of a code system ended.
 */
public class CSLoadInfo implements Serializable {

	private static final long serialVersionUID = 4311873327043590135L;

	public enum CSLoadStatus {
		SUCCESS, FAILED
	}

	/**
	 * Both fields start null, so an instance made with the no-argument constructor reports no
	 * status until one is set.
	 */
	private CSLoadStatus status = null;
	private CodeSystemException error = null;

	public CSLoadInfo() {
	}

	public CSLoadInfo(CSLoadStatus status) {
		this.status = status;
	}

	public CSLoadStatus getStatus() {
		return status;
	}

	public void setStatus(CSLoadStatus status) {
		this.status = status;
	}

	public CodeSystemException getError() {
		return error;
	}

	public void setError(CodeSystemException error) {
		this.error = error;
	}
}
