/*
 * Holds a flat key-to-string map for one level of dotted property names and derives typed values
 * and nested groups from it. A group named "db" keeps only keys starting with "db.", prefix
 * removed, so "db.url" is stored as "url"; getPropertiesGroup builds and caches such children from
 * this group's own map. Parsed values, subgroup names and children are cached, and in this class
 * only addAll clears those caches. No locking is done here.
 */
package de.obvetec.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesGroup
{
	public static interface TypedPropertyParser<T>
	{
		T parse(String propertyStringValue);
	}

	/**
	 * Cached for missing or empty values, because a null from the cache map already means "not
	 * parsed yet".
	 */
	private static final Object NULL_OBJECT = new Object();
	private static final IntegerPropertyParser integerParser = new IntegerPropertyParser();
	private static final BooleanPropertyParser booleanParser = new BooleanPropertyParser();

	/**
	 * Keyed by property name only, so the first parser used for a key decides the cached value for
	 * every later getTyped call with that key.
	 */
	final Map<String, Object> typedProperties = new HashMap<String, Object>();
	/**
	 * Filled lazily by getAllSubGroupNames; null means not yet computed.
	 */
	Set<String> allSubGroupNames = null;
	/**
	 * A Hashtable, so each single get or put is synchronized on the map.
	 */
	final Map<String, PropertiesGroup> subGroups = new Hashtable<String, PropertiesGroup>(2);
	final Map<String, String> properties = new HashMap<String, String>();

	public PropertiesGroup(Map<String, String> parentProperties, String groupName)
	{
		loadFromMap(parentProperties, groupName);
	}

	public PropertiesGroup(Properties parentProperties, String groupName)
	{
		loadFromProperties(parentProperties, groupName);
	}

	/**
	 * Copies every entry when groupName passes Strings.isWhite, otherwise only keys starting with
	 * groupName plus a dot, with that prefix removed. Unlike loadFromProperties, a null map is not
	 * handled here.
	 */
	final void loadFromMap(Map<String, String> parentProperties, String groupName)
	{
		if (Strings.isWhite(groupName))
		{
		    properties.putAll(parentProperties);
		}
		else
		{
            String s = groupName + ".";
            for(Map.Entry<String, String> entry : parentProperties.entrySet())
            {
                String key = entry.getKey();
                if(key.startsWith(s))
                {
                    properties.put(key.substring(s.length()), entry.getValue());
                }
            }
		}
	}

    /**
     * Null Properties leave the group empty. The no-group branch casts every entry to String, so a
     * non-String key or value throws ClassCastException; the prefix branch uses propertyNames and
     * getProperty, which also see the Properties defaults.
     */
    final void loadFromProperties(Properties parentProperties, String groupName)
	{
	    if(parentProperties != null)
	    {
    		if (Strings.isWhite(groupName))
    		{
    		    for(Map.Entry<Object, Object> entry : parentProperties.entrySet())
    		    {
    		    	properties.put((String)entry.getKey(), (String)entry.getValue());
    		    }
    		}
    		else
    		{
		        String s = groupName + ".";
		        for (Enumeration<?> keys = parentProperties.propertyNames(); keys.hasMoreElements();)
		        {
		            final String key = (String)keys.nextElement();
		            if (key.startsWith(s))
		            {
		                // cut group name part of key
		                String subKey = key.substring(s.length());
		                String value = parentProperties.getProperty(key);
		                properties.put(subKey, value);
		            }
		        }
    		}
	    }
	}

	/**
	 * The child is a snapshot of this group's map at the first call and is reused until addAll
	 * clears subGroups.
	 */
	public PropertiesGroup getPropertiesGroup(String groupName)
	{
		PropertiesGroup subGroup = subGroups.get(groupName);
		if (subGroup == null)
		{
			subGroup = new PropertiesGroup(properties, groupName);
			subGroups.put(groupName, subGroup);
		}
		return subGroup;
	}

	public String get(String key)
	{
		return properties.get(key);
	}

	/**
	 * Linear scan; when keys differ only in case, whichever the HashMap yields first wins.
	 */
	public String getIgnoreCase(String key)
	{
	    for(Map.Entry<String, String> entry : properties.entrySet())
        {
	        if(entry.getKey().equalsIgnoreCase(key))
            {
                return entry.getValue();
            }
        }
	    return null;
	}

	public String get(String key, String defaultValue)
	{
		String value = get(key);
		if (value == null)
		{
			value = defaultValue;
		}
		return value;
	}

	public int getInt(String key, int defaultValue)
	{
		return getTyped(key, defaultValue, integerParser).intValue();
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return getTyped(key, defaultValue, booleanParser).booleanValue();
	}

	/**
	 * Parses once per key and caches the result; a value Strings.isEmpty accepts is cached as
	 * NULL_OBJECT and yields defaultValue. A parser exception, such as NumberFormatException for
	 * "abc" in getInt, propagates and nothing is cached, so the next call parses again.
	 */
	public <T> T getTyped(String key, T defaultValue, TypedPropertyParser<T> parser)
	{
		Object value = typedProperties.get(key);
		if (value == null)
		{
			String propStringValue = get(key);
			if (Strings.isEmpty(propStringValue))
			{
				value = NULL_OBJECT;
			}
			else
			{
				value = parser.parse(propStringValue);
			}
			typedProperties.put(key, value);
		}

        @SuppressWarnings("unchecked")
        T result = value != NULL_OBJECT ? (T)value : defaultValue;

        return result;
	}

	public int size()
	{
		return properties.size();
	}

	/**
	 * Takes the text before the first dot of each key; "db.url", "db.user" and "name" give {"db"}.
	 */
	public Set<String> getAllSubGroupNames()
	{
		if(allSubGroupNames == null)
		{
			Set<String> names = new HashSet<String>();

			for(String fullKey : properties.keySet())
			{
				int firstDot = fullKey.indexOf(".");
				if(firstDot >= 0)
				{
					names.add(fullKey.substring(0, firstDot));
				}
			}
			allSubGroupNames = names;
		}
		return allSubGroupNames;
	}

    /**
     * A live view of the keys, so later changes to the group show through.
     */
    public Set<String> getAllPropertyNames()
    {
        return properties.keySet();
    }

	public Set<Map.Entry<String, String>> getEntries()
	{
	    return properties.entrySet();
	}

	public boolean isEmpty()
    {
        return properties.isEmpty();
    }

	/**
	 * Entries of addGroup overwrite equal keys; all caches are dropped so children and parsed
	 * values are rebuilt from the merged map.
	 */
	public void addAll(PropertiesGroup addGroup)
    {
        properties.putAll(addGroup.properties);
        typedProperties.clear();
        allSubGroupNames = null;
        subGroups.clear();
    }

	/**
	 * Splits at the separator with Strings.split, trims each part and parses it with valueParser;
	 * without one the trimmed strings are returned as T unchecked.
	 */
	public static class ListPropertyParser<T> implements TypedPropertyParser<List<T>>
	{
		private char separator = ',';

		private final TypedPropertyParser<T> valueParser;

		public ListPropertyParser(TypedPropertyParser<T> valueParser)
		{
			this.valueParser = valueParser;
		}

		public ListPropertyParser()
		{
			this(null);
		}

		public char getSeparator()
		{
			return separator;
		}

		/**
		 * The default separator is ','
		 * @param separator
		 */
		public ListPropertyParser setSeparator(char separator)
		{
			this.separator = separator;
			return this;
		}

		@Override
		public List<T> parse(String propertyStringValue)
		{
			List<String> list = Strings.split(propertyStringValue, separator);
			List<T> result = new ArrayList<T>(list.size());

			for (String value : list)
			{
				if (valueParser != null)
				{
					result.add(valueParser.parse(value.trim()));
				}
				else
				{
					@SuppressWarnings("unchecked")
					T unchecked = (T) value.trim();
					result.add(unchecked);
				}
			}
			return result;
		}
	}

	public static class IntegerPropertyParser implements TypedPropertyParser<Integer>
	{
		@Override
		public Integer parse(String propertyStringValue)
		{
			return Integer.valueOf(propertyStringValue);
		}
	}

	public static class BooleanPropertyParser implements TypedPropertyParser<Boolean>
	{
		@Override
		public Boolean parse(String propertyStringValue)
		{
			// True only for "true" in any letter case; anything else gives false.
			return Boolean.valueOf(propertyStringValue);
		}
	}
}
