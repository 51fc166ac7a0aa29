package com.evromex.javabugfixes.onefourtwo.beans;

/**
 * Expression, как в java.beans; Encoder передает его JDK encoder'у как
 * обычный java.beans.Expression.
 */
public class Expression extends java.beans.Expression {

	public Expression(Object value, Object target, String methodName,
			Object[] args) {
		super(value, target, methodName, args);
	}

	public Expression(Object target, String methodName, Object[] args) {
		super(target, methodName, args);
	}
}
