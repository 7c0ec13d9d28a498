package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Looks up values in a tree of Hashtables (as read from JSON) by a path of keys separated by "/",
 * e.g. "images" or "ads/default".
 */
public class NSObjectPathWalker
{
	private Hashtable<String, Object> dictionary;

	private NSObjectPathWalker(Hashtable<String, Object> dictionary)
	{
		this.dictionary = dictionary;
	}

	public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> dictionary)
	{
		return new NSObjectPathWalker(dictionary);
	}

	/**
	 * Returns the value at the path, or null when a key is missing or a step before the last is
	 * not a Hashtable.
	 */
	@SuppressWarnings("unchecked")
	public Object objectFromPath(String path)
	{
		Object current = dictionary;
		// String.split drops trailing empty strings, so "ads/" reads the same as "ads". A null
		// path throws NullPointerException.
		for (String key : path.split("/"))
		{
			if (!(current instanceof Hashtable))
			{
				return null;
			}
			current = ((Hashtable<String, Object>)current).get(key);
		}
		return current;
	}
}
