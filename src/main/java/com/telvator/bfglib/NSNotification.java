package com.telvator.bfglib;

/**
 * A named message posted through NSNotificationCenter. The object is whatever the poster hands to
 * the observers (a product id, a Boolean status, a userInfo table, an Activity), or null.
 */
public class NSNotification
{
	private final String name;
	private final Object object;

	/**
	 * Private: instances come only from notificationWithName, and both fields are final, so a
	 * notification never changes once posted.
	 */
	private NSNotification(String name, Object object)
	{
		this.name = name;
		this.object = object;
	}

	public static NSNotification notificationWithName(String name, Object object)
	{
		return new NSNotification(name, object);
	}

	public String getName()
	{
		return name;
	}

	public Object getObject()
	{
		return object;
	}
}
