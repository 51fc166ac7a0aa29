/*
 * Reads an XML archive of beans and returns its top-level objects one at a time. The first
 * readObject parses the whole stream with SAX. ObjectHandler keeps a stack of open Elements,
 * computes each element's value at most once and passes it to the enclosing element's arguments or
 * to the decoder's results. Elements that carry an id are registered so that idref elements can
 * reuse the same object. Errors in parsing or in evaluation go to the exception listener rather
 * than to the caller, and parsing goes on after an element fails.
 */
package com.evromex.javabugfixes.onefourtwo.beans;

import com.evromex.util.logger.GvLogger;

import java.beans.ExceptionListener;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * XMLDecoder: читает архивы, написанные XMLEncoder'ом (формат JDK
 * XMLEncoder'а). Классы загружаются context class loader'ом потока.
 */
public class XMLDecoder {

	/** поток архива */
	protected InputStream in;

	/** SAX handler, разбирающий архив */
	protected HandlerBase handler;

	/**
	 * Stays null until it is set, or until getExceptionListener installs the logging listener.
	 */
	protected ExceptionListener exceptionListener;

	/** объекты верхнего уровня архива */
	protected List<Object> results = new ArrayList<Object>();

	/**
	 * Index into results of the next object to return; it only grows.
	 */
	protected int iNextResult;

	public XMLDecoder(InputStream in) {
		this(in, null, null);
	}

	/**
	 * @param owner
	 *            не используется: statements верхнего уровня без класса
	 *            адресуются самому decoder'у
	 */
	public XMLDecoder(InputStream in, Object owner,
			ExceptionListener exceptionListener) {
		// Nothing is read here; parsing waits for the first readObject.
		this.in = in;
		this.exceptionListener = exceptionListener;
	}

	public void setSAXHandler(HandlerBase saxHandler) {
		// A handler set before the first readObject stops parsing entirely, because readObject
		// parses only while handler is null.
		handler = saxHandler;
	}

	/**
	 * @return listener; если не установлен - пишущий исключения в журнал
	 */
	public ExceptionListener getExceptionListener() {
		if (exceptionListener == null) {
			exceptionListener = e -> GvLogger.logError(this, "XMLDecoder", e, true);
		}
		return exceptionListener;
	}

	public void setExceptionListener(ExceptionListener listener) {
		exceptionListener = listener;
	}

	/**
	 * @return следующий объект верхнего уровня архива
	 * @throws ArrayIndexOutOfBoundsException
	 *             если объектов больше нет
	 */
	public Object readObject() {
		// The handler is assigned before parsing, so a parse that fails is not retried by later
		// calls; those calls just index into whatever results were collected.
		if (handler == null) {
			setSAXHandler(new ObjectHandler(this));
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
			} catch (SAXException se) {
				// SAX wraps exceptions thrown from the handler, so the wrapped cause is reported
				// when there is one.
				Exception e = se.getException();
				getExceptionListener().exceptionThrown(e == null ? se : e);
			} catch (Exception e) {
				getExceptionListener().exceptionThrown(e);
			}
		}
		// With an empty or failed archive the first call throws; with two top-level objects the
		// third call throws with index 2.
		if (iNextResult >= results.size()) {
			throw new ArrayIndexOutOfBoundsException(iNextResult);
		}
		return results.get(iNextResult++);
	}

	public void close() {
		try {
			in.close();
		} catch (IOException ioex) {
			getExceptionListener().exceptionThrown(ioex);
		}
	}

	/**
	 * SAX handler, строящий объекты из элементов архива.
	 */
	public static class ObjectHandler extends HandlerBase {
		protected XMLDecoder decoder;

		protected List<Element> elements = new ArrayList<Element>();

		protected Map<String, Object> objectsById = new HashMap<String, Object>();

		public ObjectHandler(XMLDecoder decoder) {
			this.decoder = decoder;
		}

		@Override
		public void startElement(String name, AttributeList attrs)
				throws SAXException {
			// The parent element is forced to its value here, so a void child's statements have a
			// built target, and an id is registered before children that may refer to it. Because
			// the value is computed only once, arguments that appear after the first void child
			// are not used.
			Element parent = getActiveElement();
			// аргументы предшествуют statements: значение объемлющего
			// элемента (возможно, с id) готово до первого void
			if (parent != null && name.equals("void")) {
				try {
					parent.getValue();
				} catch (Exception e) {
					decoder.getExceptionListener().exceptionThrown(e);
				}
			}
			elements.add(new Element(name, attrs, parent));
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text collects in the innermost open element, including whitespace between children;
			// numeric cases trim it.
			Element element = getActiveElement();
			if (element != null) {
				element.text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String name) throws SAXException {
			// The value is computed now unless startElement already forced it.
			Element element = elements.remove(elements.size() - 1);
			try {
				Object value = element.getValue();
				// A void runs only for its effect, and java evaluates to the decoder, so neither
				// is passed upward.
				if (!name.equals("void") && !name.equals("java")) {
					addArg(value);
				}
			} catch (Exception e) {
				decoder.getExceptionListener().exceptionThrown(e);
			}
		}

		/**
		 * Передает готовое значение объемлющему элементу, а на верхнем уровне
		 * - результатам decoder'а.
		 */
		public void addArg(Object value) {
			Element parent = getActiveElement();
			// Values directly under java, or with no parent, become the decoder's results in
			// document order.
			if (parent == null || parent.name.equals("java")) {
				decoder.results.add(value);
			} else if (parent.name.equals("string")) {
				// Inside a string, a child value is appended as text, so a char child extends the
				// enclosing string.
				parent.text.append(value);
			} else {
				parent.args.add(value);
			}
		}

		/**
		 * @return объект, зарегистрированный под 'id' (для idref)
		 */
		protected Object lookup(String id) {
			// Returns null both for an unknown id and for an id whose value was null.
			return objectsById.get(id);
		}

		protected Element getActiveElement() {
			return elements.isEmpty() ? null : elements.get(elements.size() - 1);
		}

		protected static Class classForName(String name)
				throws ClassNotFoundException {
			// Primitive names are mapped by hand, because Class.forName does not load primitive
			// types.
			switch (name) {
			case "boolean": return boolean.class;
			case "char": return char.class;
			case "byte": return byte.class;
			case "short": return short.class;
			case "int": return int.class;
			case "long": return long.class;
			case "float": return float.class;
			case "double": return double.class;
			default:
				return Class.forName(name, true, Thread.currentThread()
						.getContextClassLoader());
			}
		}

		/**
		 * Элемент архива: его атрибуты, аргументы и значение.
		 */
		protected class Element {
			protected String name;

			protected Map<String, String> attributes = new HashMap<String, String>();

			protected Element parent;

			protected List<Object> args = new ArrayList<Object>();

			protected StringBuilder text = new StringBuilder();

			/**
			 * This flag is set before evaluate runs, so an evaluation that throws is not retried,
			 * and value stays null for later callers.
			 */
			protected boolean bEvaluated;

			protected Object value;

			protected Element(String name, AttributeList attrs, Element parent) {
				this.name = name;
				this.parent = parent;
				// A null attribute list leaves the element with no attributes.
				for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
					attributes.put(attrs.getName(i), attrs.getValue(i));
				}
			}

			/**
			 * Вычисляет значение один раз (statements дочерних элементов
			 * адресуются ему) и регистрирует его под 'id'.
			 */
			protected Object getValue() throws Exception {
				if (!bEvaluated) {
					bEvaluated = true;
					value = evaluate();
					if (attributes.get("id") != null) {
						objectsById.put(attributes.get("id"), value);
					}
				}
				return value;
			}

			protected Object evaluate() throws Exception {
				String string = text.toString();
				String className = attributes.get("class");
				switch (name) {
				// Because java evaluates to the decoder, a top-level void without a class targets
				// the decoder itself.
				case "java": return decoder;
				case "null": return null;
				case "string": return string;
				case "char":
					String code = attributes.get("code");
					// Integer.decode accepts decimal, 0x, # and leading-0 octal forms; without
					// code, empty text makes charAt(0) throw.
					return code != null ? (char) Integer.decode(code).intValue() : string.charAt(0);
				case "boolean": return Boolean.valueOf(string.trim());
				case "byte": return Byte.valueOf(string.trim());
				case "short": return Short.valueOf(string.trim());
				case "int": return Integer.valueOf(string.trim());
				case "long": return Long.valueOf(string.trim());
				case "float": return Float.valueOf(string.trim());
				case "double": return Double.valueOf(string.trim());
				case "class": return classForName(string.trim());
				case "array":
					// With a length attribute, an array of that size is created and the children
					// are not copied; void index statements fill it later. Without length, the
					// collected arguments fill it, and the element type is Object when no class is
					// given.
					Class type = className != null ? classForName(className) : Object.class;
					String length = attributes.get("length");
					Object array = Array.newInstance(type, length != null ? Integer.parseInt(length) : args.size());
					for (int i = 0; length == null && i < args.size(); i++) {
						Array.set(array, i, args.get(i));
					}
					return array;
				default:
					return evaluateStatement(className);
				}
			}

			/**
			 * object и void: idref, поле, свойство, индекс, метод или
			 * конструктор, адресованные классу либо значению объемлющего
			 * элемента.
			 */
			protected Object evaluateStatement(String className) throws Exception {
				// An idref returns the registered object and ignores all other attributes.
				String idref = attributes.get("idref");
				if (idref != null) {
					return lookup(idref);
				}
				// Without a class, the target is the enclosing element's value; for a top-level
				// void, that is the decoder.
				Object target = className != null ? classForName(className) : parent.getValue();
				String fieldName = attributes.get("field");
				if (fieldName != null) {
					// A class attribute makes the field static. With no arguments the field is
					// read; otherwise the first argument is written and null is returned.
					boolean bStatic = className != null;
					Field field = (bStatic ? (Class) target : target.getClass()).getField(fieldName);
					if (args.isEmpty()) {
						return field.get(bStatic ? null : target);
					}
					field.set(bStatic ? null : target, args.get(0));
					return null;
				}
				String methodName = attributes.get("method");
				String property = attributes.get("property");
				String index = attributes.get("index");
				if (property != null) {
					methodName = getAccessorName(target, property, args.isEmpty());
				} else if (index != null) {
					// The index is put first among the arguments: with no other argument the call
					// is get(i), and with one value it is set(i, v), which java.beans.Expression
					// also applies to array targets.
					args.add(0, Integer.valueOf(index));
					methodName = args.size() == 1 ? "get" : "set";
				} else if (methodName == null) {
					// With no method, field, property or index, the element is a constructor call
					// on the class target.
					methodName = "new";
				}
				// getValue runs the call at once, so a void's statement takes effect when its
				// value is computed.
				return new java.beans.Expression(target, methodName, args.toArray()).getValue();
			}

			protected String getAccessorName(Object target, String property,
					boolean bGetter) throws Exception {
				PropertyDescriptor[] descriptors = Introspector.getBeanInfo(
						target.getClass()).getPropertyDescriptors();
				for (int i = 0; i < descriptors.length; i++) {
					if (descriptors[i].getName().equals(property)) {
						java.lang.reflect.Method accessor = bGetter ? descriptors[i]
								.getReadMethod() : descriptors[i].getWriteMethod();
						if (accessor != null) {
							return accessor.getName();
						}
					}
				}
				// When introspection finds no matching accessor, the name is built from the
				// property: a getter for "title" becomes getTitle. An empty property name makes
				// charAt(0) throw.
				return (bGetter ? "get" : "set") + Character.toUpperCase(property.charAt(0)) + property.substring(1);
			}
		}
	}
}
