/*
 * Builds an EyeQL select statement step by step: callers set an optional start directory, ordering
 * and grouping, add restrictions and return columns in order, and then generateEyeQl renders
 * everything into one string. Restrictions write themselves into the shared builder and are joined
 * with " and". AttributeType ties each returnable column to its EyeQL name, its Java type and a
 * converter from result text; QueryResultData uses that Java type to check row values.
 */
package com.elbelix.fisheye.domain.query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Query {
	public enum GroupByType {
		FILE("file"),
		DIR("dir"),
		CHANGESET("changeset");
		private final String eyeql;
		GroupByType(final String eyeql) {
			this.eyeql = eyeql;
		}
		public String getEyeQl() {
			return eyeql;
		}
	}
	
	public enum OrderByType {
		DATE("date");
		private final String eyeql;
		OrderByType(final String eyeql) {
			this.eyeql = eyeql;
		}
		public String getEyeQl() {
			return eyeql;
		}
	}
	
	/**
	 * One column to return: an attribute plus an optional alias, which is written after " as ".
	 */
	public static class ReturnValue {
		private final AttributeType attribute;
		private final String as;
		
		public ReturnValue(final AttributeType attribute) {
			this(attribute, null);
		}
		
		public ReturnValue(final AttributeType attribute, final String as) {
			this.attribute = attribute;
			this.as = as;
		}

		public AttributeType getAttribute() {
			return attribute;
		}

		public String getAs() {
			return as;
		}
		
        /**
         * Gives the alias when one is set, else the attribute's EyeQL name; for example, DATE
         * without an alias gives "date".
         */
        public String getColumnName() {
            if(as != null) {
                return as;
            }
            return attribute.getName();
        }
	}
	
	/**
	 * Each constant pairs the EyeQL name written in the return clause, the Java class its values
	 * have, and the converter that turns result text into that class.
	 */
	public enum AttributeType {
		PATH("path", String.class, new StringConverter()),
		REVISION("revision", String.class, new StringConverter()), 
		AUTHOR("author", String.class, new StringConverter()),
		DATE("date", Date.class, new DateConverter()),
		COMMENT("comment", String.class, new StringConverter()),
		CHANGESET("csid", String.class, new StringConverter()),
		IS_BINARY("isBinary", Boolean.class, new BooleanConverter()),
		TOTAL_LINES("totalLines", Integer.class, new IntegerConverter()),
		LINES_ADDED("linesAdded", Integer.class, new IntegerConverter()),
		LINES_REMOVED("linesRemoved", Integer.class, new IntegerConverter()),
		IS_ADDED("isAdded", Boolean.class, new BooleanConverter()),
		IS_DELETED("isDeleted", Boolean.class, new BooleanConverter()),
		IS_COPIED("isCopied", Boolean.class, new BooleanConverter()),
		IS_MOVED("isMoved", Boolean.class, new BooleanConverter()),
		TAGS("tags", String.class, new StringConverter()),
		REVIEWS("reviews", String.class, new StringConverter());
		
		private interface Converter {
			Object fromString(String value);
		}
		
		private static class StringConverter implements Converter {
			public Object fromString(String value) {
				return value;
			}
		}
		
		private static class DateConverter implements Converter {
			/**
			 * This pattern expects milliseconds, unlike the domain DateConverter's pattern; text
			 * that does not parse gives null.
			 */
			private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			public Object fromString(String value) {
				// The 'Z' is a literal: the dates are in UTC.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					return format.parse(value);
				} catch (ParseException e) {
					return null;
				}
			}
		}
		
		private static class IntegerConverter implements Converter {
			public Object fromString(String value) {
				// Text that is not a decimal int throws NumberFormatException.
				return Integer.valueOf(value);
			}
		}
		
		private static class BooleanConverter implements Converter {
			public Object fromString(String value) {
				// Only "true", in any letter case, gives true; anything else, null included, gives
				// false.
				return Boolean.valueOf(value);
			}
		}
		
		private final String name;
		private final Class<?> javaType;
		private final Converter converter;
		
		AttributeType(final String name, final Class<?> javaType, final Converter converter) {
			this.name = name;
			this.javaType = javaType;
			this.converter = converter;
		}
		
		public String getName() {
			return name;
		}
		
		public Class<?> getJavaType() {
			return javaType;
		}
		
		public Object fromString(final String value) {
			return converter.fromString(value);
		}
	}
	private OrderByType orderBy;
	private GroupByType groupBy;
	private String fromDirectory;
	private final List<Restriction> restrictions = new ArrayList<Restriction>();
	private final List<ReturnValue> returnValues = new ArrayList<ReturnValue>();
	
	public ReturnValue[] getReturnValues() {
		// Returns a new array on each call, in the order the values were added.
		return returnValues.toArray(new ReturnValue[returnValues.size()]);
	}
	
	public void setFromDirectory(String fromDirectory) {
		this.fromDirectory = fromDirectory;
	}
	
	public String getFromDirectory() {
		return this.fromDirectory;
	}

	public void setOrderBy(OrderByType orderBy) {
		this.orderBy = orderBy;
	}
	
	public void setGroupBy(GroupByType groupBy) {
		this.groupBy = groupBy;
	}
	
	/**
	 * Returns this so calls can be chained; restrictions keep the order in which they are added.
	 */
	public Query addRestriction(final Restriction restriction) {
		if(restriction == null) {
			throw new IllegalArgumentException("Restriction must not be null");
		}
		restrictions.add(restriction);
		return this;
	}
	
	public Query addReturnValue(final ReturnValue returnValue) {
		if(returnValue == null) {
			throw new IllegalArgumentException("Return value must not be null");
		}
		returnValues.add(returnValue);
		return this;
	}
	
	/**
	 * Clauses appear in a fixed order: from, where, order by, group by, return; each is left out
	 * when it is unset or empty. For example, from "/trunk" with an AuthorRestriction "u1", an
	 * AddedRestriction, and return values PATH and REVISION as "r" gives "select revisions from
	 * /trunk where author = u1 and is added return path, revision as r".
	 */
	public String generateEyeQl() {
		StringBuilder sb = new StringBuilder();
		sb.append("select revisions");
		if(fromDirectory != null && fromDirectory.length() > 0) {
			sb.append(" from ");
			sb.append(fromDirectory);
		}
		if(restrictions != null && restrictions.size() > 0) {
			sb.append(" where");
			// Each fragment begins with its own space, so " where" and " and" end without one.
			for(Iterator<Restriction> iRestrictions = restrictions.iterator(); iRestrictions.hasNext(); ) {
				iRestrictions.next().appendEyeQlFragment(sb);
				if(iRestrictions.hasNext()) {
					sb.append(" and");
				}
			}
		}
		if(orderBy != null) {
			sb.append(" order by ");
			sb.append(orderBy.getEyeQl());
		}
		if(groupBy != null) {
			sb.append(" group by ");
			sb.append(groupBy.getEyeQl());
		}
		if(returnValues != null && returnValues.size() > 0) {
			sb.append(" return ");
			for(Iterator<ReturnValue> iReturnValue = returnValues.iterator(); iReturnValue.hasNext(); ) {
				ReturnValue returnValue = iReturnValue.next();
				sb.append(returnValue.attribute.getName());
				if(returnValue.as != null) {
					sb.append(" as ");
					sb.append(returnValue.getAs());
				}
				if(iReturnValue.hasNext()) {
					sb.append(", ");
				}
			}
		}
		return sb.toString();
	}
}
