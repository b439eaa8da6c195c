package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CSMandatoryValueIsNullException;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;

/**
 * A configuration value that a code-object class declares: read from a loaded object with value,
 * and recorded in COBClassModel for the class and each of its element names.
 * @param <T> type of the value
 */
public abstract class COBCfgValueBase<T> implements Serializable {

	private static final long serialVersionUID = -2484431944911405437L;

	public enum COBCfgValueResolver {
		COB_ONLY, COB_AND_CHILD
	}

	private Class<?> callerClass;
	private COBCfgValueResolver resolver;
	private String valueType;
	private Object defValue;
	private boolean mandatory;
	private String ident;
	private String description;

	public COBCfgValueBase() {
	}

	public COBCfgValueBase(Class<?> callerClass, COBCfgValueResolver resolver, String valueType, Object defValue,
			boolean mandatory, String ident, String description) {
		this.callerClass = callerClass;
		this.resolver = resolver;
		this.valueType = valueType;
		this.defValue = defValue;
		this.mandatory = mandatory;
		this.ident = ident;
		this.description = description;
		// The model is null only while it is itself being created; a class it does not know
		// records nothing.
		COBClassModel model = COBClassModel.instance();
		COBClassModel.COBClassInfo info = model == null ? null : model.classInfo(callerClass.getName());
		if (info != null) {
			info.addCfgValues(this);
			for (String elemName : info.elements()) {
				COBClassModel.COBElementInfo elemInfo = model.elementInfo(elemName);
				if (elemInfo != null) {
					elemInfo.addCfgValues(this);
				}
			}
		}
	}

	public Class<?> callerClass() {
		return callerClass;
	}

	public COBCfgValueResolver resolver() {
		return resolver;
	}

	public String valueType() {
		return valueType;
	}

	public Object defValue() {
		return defValue;
	}

	public boolean mandatory() {
		return mandatory;
	}

	public String ident() {
		return ident;
	}

	public String description() {
		return description;
	}

	/**
	 * The value read from cob, the default where it reads null; a mandatory value that stays null
	 * throws CSMandatoryValueIsNullException.
	 */
	@SuppressWarnings("unchecked")
	public T value(CodeObject cob) throws CodeSystemException {
		T value = readValue(cob);
		if (value == null) {
			value = (T) defValue();
		}
		validateMandatory(value, cob);
		return value;
	}

	protected abstract T readValue(CodeObject cob) throws CodeSystemException;

	protected void validateMandatory(Object value, CodeObject cob) throws CSMandatoryValueIsNullException {
		if (mandatory() && value == null) {
			throw new CSMandatoryValueIsNullException("for " + toString() + ", caller :" + cob.buildCfgHierarchyInfo());
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " '" + ident + "' of " + (callerClass == null ? null : callerClass.getName());
	}
}
