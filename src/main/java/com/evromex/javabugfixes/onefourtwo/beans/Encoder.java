package com.evromex.javabugfixes.onefourtwo.beans;

import com.evromex.util.logger.GvLogger;

import java.beans.ExceptionListener;

/**
 * Encoder над JDK encoder'ом (java.beans), с запросом остановки (stop
 * request): пока остановка запрошена, writeStatement и writeExpression
 * бросают ее вызывающему.
 */
public abstract class Encoder {

	/** JDK encoder, выполняющий кодирование */
	protected java.beans.Encoder encoder;

	protected ExceptionListener exceptionListener;

	protected Exception stopRequested;

	/**
	 * Устанавливает JDK encoder; его исключения идут в exception listener.
	 */
	protected void setEncoder(java.beans.Encoder jdkEncoder) {
		encoder = jdkEncoder;
		encoder.setExceptionListener(e -> getExceptionListener().exceptionThrown(e));
	}

	public void writeStatement(Statement oldStm) throws Exception {
		throwStopRequested();
		encoder.writeStatement(new java.beans.Statement(oldStm.getTarget(),
				oldStm.getMethodName(), oldStm.getArguments()));
		throwStopRequested();
	}

	public void writeExpression(Expression oldExp) throws Exception {
		throwStopRequested();
		encoder.writeExpression(plain(oldExp));
		throwStopRequested();
	}

	/**
	 * @return копия 'oldInstance' в графе, создаваемом encoder'ом
	 */
	public Object get(Object oldInstance) {
		return encoder.get(oldInstance);
	}

	/**
	 * @return listener; если не установлен - пишущий исключения в журнал
	 */
	public ExceptionListener getExceptionListener() {
		if (exceptionListener == null) {
			exceptionListener = e -> GvLogger.logError(this, "Encoder", e, true);
		}
		return exceptionListener;
	}

	public void setExceptionListener(ExceptionListener listener) {
		exceptionListener = listener;
	}

	public void setPersistenceDelegate(Class type, PersistenceDelegate delegate) {
		encoder.setPersistenceDelegate(type, new Bridge(delegate));
	}

	public Exception getStopRequested() {
		return stopRequested;
	}

	public void setStopRequested(Exception stopRequest) {
		stopRequested = stopRequest;
	}

	/**
	 * @return 'exp' как обычный java.beans.Expression: JDK encoder не
	 *         принимает подклассы
	 */
	protected static java.beans.Expression plain(Expression exp)
			throws Exception {
		return new java.beans.Expression(exp.getValue(), exp.getTarget(),
				exp.getMethodName(), exp.getArguments());
	}

	/**
	 * @return 'e', если оно unchecked, иначе RuntimeException с ним: так оно
	 *         проходит через JDK encoder
	 */
	protected static RuntimeException unchecked(Exception e) {
		return e instanceof RuntimeException ? (RuntimeException) e
				: new RuntimeException(e);
	}

	protected void throwStopRequested() throws Exception {
		if (stopRequested != null) {
			throw stopRequested;
		}
	}

	/**
	 * JDK persistence delegate, передающий вызовы delegate'у этого пакета с
	 * этим Encoder'ом.
	 */
	protected class Bridge extends java.beans.PersistenceDelegate {
		protected PersistenceDelegate delegate;

		protected Bridge(PersistenceDelegate delegate) {
			this.delegate = delegate;
		}

		@Override
		protected boolean mutatesTo(Object oldInstance, Object newInstance) {
			return delegate.mutatesTo(oldInstance, newInstance);
		}

		@Override
		protected java.beans.Expression instantiate(Object oldInstance,
				java.beans.Encoder out) {
			try {
				return plain(delegate.instantiate(oldInstance, Encoder.this));
			} catch (Exception e) {
				throw unchecked(e);
			}
		}

		@Override
		protected void initialize(Class<?> type, Object oldInstance,
				Object newInstance, java.beans.Encoder out) {
			try {
				delegate.initialize(type, oldInstance, newInstance, Encoder.this);
			} catch (Exception e) {
				throw unchecked(e);
			}
		}
	}
}
