package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Delivers NSNotifications to observers registered by method name; each observer's method is
 * called by reflection with the notification as its one argument. The default center exists only
 * between initialize() and destroy(); outside that window defaultCenter() returns null.
 */
public class NSNotificationCenter
{
	private static final String TAG = "NSNotificationCenter";

	private static NSNotificationCenter z_defaultCenter = null;

	private final ArrayList<Observer> observers = new ArrayList<Observer>();
	/**
	 * Delayed posts run on the main looper whatever thread posts them; destroy drops those still
	 * pending.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static class Observer
	{
		final Object target;
		final String selector;
		final String name;
		final Object object;

		Observer(Object target, String selector, String name, Object object)
		{
			this.target = target;
			this.selector = selector;
			this.name = name;
			this.object = object;
		}
	}

	private NSNotificationCenter() {}

	public static void initialize()
	{
		// A second initialize keeps the existing center and its observers.
		if (z_defaultCenter == null)
		{
			z_defaultCenter = new NSNotificationCenter();
		}
	}

	public static void destroy()
	{
		if (z_defaultCenter != null)
		{
			synchronized (z_defaultCenter.observers)
			{
				z_defaultCenter.observers.clear();
			}
			// Delayed notifications not yet delivered are dropped rather than delivered after the
			// center is gone.
			z_defaultCenter.mainHandler.removeCallbacksAndMessages(null);
			z_defaultCenter = null;
		}
	}

	public static NSNotificationCenter defaultCenter()
	{
		return z_defaultCenter;
	}

	/**
	 * Delivers the notification at once through the default center, if there is one.
	 */
	public static void dispatchNotification(NSNotification notification)
	{
		// Read once into a local so the null check and the call see the same center even if
		// destroy runs in between.
		NSNotificationCenter center = z_defaultCenter;
		if (center != null)
		{
			center.deliver(notification);
		}
	}

	/**
	 * Registers observer's public method named selector, taking one NSNotification, for the
	 * notifications called name (null: every name) whose object is object (null: any object).
	 * Registering the same observer twice makes it called twice.
	 */
	public void addObserver(Object observer, String selector, String name, Object object)
	{
		synchronized (observers)
		{
			observers.add(new Observer(observer, selector, name, object));
		}
	}

	/**
	 * Removes every registration of observer.
	 */
	public void removeObserver(Object observer)
	{
		removeObserver(observer, null, null);
	}

	/**
	 * Removes the registrations of observer for name (null: all names) and object (null: all
	 * objects).
	 */
	public void removeObserver(Object observer, String name, Object object)
	{
		synchronized (observers)
		{
			Iterator<Observer> it = observers.iterator();
			while (it.hasNext())
			{
				Observer o = it.next();
				// Targets and objects match by identity (==), names by equals.
				if (o.target == observer
						&& (name == null || name.equals(o.name))
						&& (object == null || object == o.object))
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * A delay of 0 delivers the notification now, on the calling thread; a longer delay (in
	 * milliseconds) delivers it later on the main thread.
	 */
	public void postNotification(final NSNotification notification, long delay)
	{
		// A negative delay also counts as now.
		if (delay <= 0)
		{
			deliver(notification);
		}
		else
		{
			mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					deliver(notification);
				}
			}, delay);
		}
	}

	private void deliver(NSNotification notification)
	{
		// Matches are copied under the lock and called outside it, so an observer may add or
		// remove observers, or post, from its method without deadlock or
		// ConcurrentModificationException.
		ArrayList<Observer> matching = new ArrayList<Observer>();
		synchronized (observers)
		{
			for (Observer o : observers)
			{
				if ((o.name == null || o.name.equals(notification.getName()))
						&& (o.object == null || o.object == notification.getObject()))
				{
					matching.add(o);
				}
			}
		}

		for (Observer o : matching)
		{
			// An observer removed by an earlier observer of this same notification is skipped.
			synchronized (observers)
			{
				if (!observers.contains(o))
				{
					continue;
				}
			}

			Method method;
			try
			{
				// Looked up on every delivery; getMethod finds only public methods, inherited ones
				// included.
				method = o.target.getClass().getMethod(o.selector, NSNotification.class);
			}
			catch (NoSuchMethodException e)
			{
				Log.e(TAG, "no method " + o.selector + "(NSNotification) in " + o.target.getClass().getName() + " for " + notification.getName());
				continue;
			}

			try
			{
				method.invoke(o.target, notification);
			}
			catch (IllegalAccessException e)
			{
				Log.e(TAG, "cannot call " + o.selector + " for " + notification.getName(), e);
			}
			catch (InvocationTargetException e)
			{
				// The observer's own exception reaches the poster unwrapped, and the observers
				// after it in this delivery are not called.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
				{
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error)
				{
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			}
		}
	}
}
