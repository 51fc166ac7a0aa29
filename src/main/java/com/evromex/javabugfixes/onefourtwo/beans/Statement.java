package com.evromex.javabugfixes.onefourtwo.beans;

/**
 * Statement, как в java.beans; Encoder передает его JDK encoder'у как
 * обычный java.beans.Statement.
 */
public class Statement extends java.beans.Statement {

	public Statement(Object target, String methodName, Object[] args) {
		super(target, methodName, args);
	}
}
