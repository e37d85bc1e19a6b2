/*
 * Loads one properties resource into a lock-guarded ReloadablePropertiesGroup and keeps it current
 * when a ResourceLoader reports changes. A constructor runs load(int) or load(ResourceLoader),
 * which picks the stream source (the loader, or the classpath next to this class) and passes it to
 * load(InputStream). That method builds the group once and afterwards refills it in place, so
 * groups already handed out see the new values. On a change the inner callback reloads, runs the
 * reload() hook and then notifies listeners, in that order. Read or parse failures are stored in
 * loadException instead of being thrown.
 */
package de.obvetec.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PropertiesFile
{
	/**
	 * Listeners are called from ResourceCallback.hasChanged after the data has been replaced and
	 * after reload() has run.
	 */
	public static interface PropertiesFileReloadedListener
	{
		void propertiesFileReloaded();
	}

	/**
	 * System property read by UtilsPropertiesLoader; its value is a check interval in seconds,
	 * multiplied by 1000 there.
	 */
	public static final String CHECK_PROPERTIES_RELOAD_INTERVAL = "de.obvetec.util.CheckPropertiesReloadInterval";
	private static final ErrorLogger logger = ErrorLogger.getLogger(PropertiesFile.class);
	/**
	 * Written only by the static initializer of UtilsPropertiesLoader, so it stays false until
	 * that nested class is initialized.
	 */
	private static boolean resourceLoaderThreadRunning = false;
	/**
	 * Non-null once a constructor returns, since every path through load(InputStream) either
	 * creates it or keeps the existing one.
	 */
	private volatile ReloadablePropertiesGroup allProperties;
	/**
	 * Set by a failed read in load(InputStream); later loads in this class do not reset it.
	 */
	private IOException loadException;
	/**
	 * At most one loader per instance; registering a second one throws IllegalStateException.
	 */
	private volatile ResourceLoader propertiesLoader;
	/**
	 * A copy-on-write list, so listeners may add or remove themselves while hasChanged iterates
	 * over a snapshot.
	 */
	private volatile List<PropertiesFileReloadedListener> propertiesReloadedListeners = new CopyOnWriteArrayList<PropertiesFileReloadedListener>();
	private final String filename;

	/** automatically reloads properties every 'checkModifiedInterval' milliseconds
	 * @param filename
	 * @param checkModifiedInterval the check interval in milliseconds. Use value <= 0 to disable check.
	 */
	public PropertiesFile(String filename, int checkModifiedInterval)
	{
		this.filename = filename;
		load(checkModifiedInterval);
	}

	/**
	 * Uses a custom ResourceLoader to load the property files.
	 * The ResourceLoader may use a custom search algorithm to find the property files.
	 * The ResourceLoader may or may not start a file modification check thread.
	 * @param filename
	 * @param resourceLoader
	 */
	public PropertiesFile(String filename, ResourceLoader resourceLoader)
	{
		this.filename = filename;
		load(resourceLoader);
	}

	/**
	 * Reads the flag instead of touching UtilsPropertiesLoader.INSTANCE, because referencing
	 * INSTANCE would initialize the nested class and create the shared loader only to stop it.
	 */
	public static void stopUtilsPropertiesReloadThread()
	{
		if (resourceLoaderThreadRunning)
		{
			UtilsPropertiesLoader.INSTANCE.interruptCheckThread();
		}					
	}

	/**
	 * Same as an interval of 0: the file is read once from the classpath and never watched.
	 */
	public PropertiesFile(String filename)
	{
		this(filename, 0);
	}

	protected synchronized void load()
	{
		load(0);
	}

	/**
	 * With a positive interval a private ResourceLoader is built here; if the security manager
	 * denies that, a warning is logged and loading falls back to a one-time classpath read.
	 */
	protected synchronized void load(int checkModifiedInterval)
	{
		ResourceLoader resourceLoader = null;

		if (checkModifiedInterval > 0)
		{
			// Checked before a ResourceLoader is built, so a second call with a positive interval
			// fails without creating another loader.
			if (propertiesLoader != null)
			{
				throw new IllegalStateException("Callback already registered!");
			}
			try
			{
				resourceLoader = new ResourceLoader(checkModifiedInterval);
			}
			catch (AccessControlException ace)
			{
				logger.warn("Could not start observation thread. Reloading at runtime disabled for property file '" + filename + "'.", ace);
			}
		}
		load(resourceLoader);
	}
	
	/**
	 * With a loader, the callback is registered first and the initial read goes through
	 * getInputStream, that is through the loader; without one the name is resolved by
	 * Class.getResourceAsStream, relative to this class's package unless it starts with '/'.
	 */
	private synchronized void load(ResourceLoader loader)
	{
		InputStream in;
		if (loader != null)
		{
			if (propertiesLoader != null)
			{
				throw new IllegalStateException("Callback already registered!");
			}
			propertiesLoader = loader;
			propertiesLoader.addCallback(filename, new ResourceCallback());
			
			in = getInputStream();
		}
		else
		{
			in = PropertiesFile.class.getResourceAsStream(filename);
		}

		load(in);
	}

	/**
	 * Always ends with allProperties set: a missing stream or a failed first read gives an empty
	 * group, while a failed later read keeps the previous contents. The finally block closes the
	 * stream even on that early return.
	 */
	private synchronized void load(InputStream inStream)
	{
        Properties newProperties;
        if (inStream != null)
		{
			try
			{
                newProperties = new Properties();
				newProperties.load(inStream);
			}
			catch (IOException ioe)
			{
				loadException = ioe;
				logger.fatal("Could not load " + filename, ioe);
				if (allProperties != null)
				{
					// will keep old properties
					return;
				}
				newProperties = new Properties();
			}
			finally
			{
				Streams.close(inStream);
			}
		}
		else
        {
			logger.warn(filename + " not found!");
            newProperties = new Properties();
        }

		// The first load creates the group; later loads call reload, so the same object and every
		// subgroup obtained from it are refilled under its write lock rather than replaced.
		if (allProperties == null)
		{
            allProperties = new ReloadablePropertiesGroup(newProperties, null);
		}
		else
		{
            allProperties.reload(newProperties);
		}

	}

	/**
	 * Returns a fresh stream that the caller must close, or null when the resource is missing; a
	 * FileNotFoundException from the loader becomes null.
	 */
	public InputStream getInputStream()
	{
	    InputStream resourceAsStream;
	    if(propertiesLoader == null)
	    {
	        resourceAsStream = PropertiesFile.class.getResourceAsStream(filename);
	    }
	    else
	    {
	        resourceAsStream = null;
	        try
            {
                resourceAsStream = propertiesLoader.getResourceAsStream(filename);
            }
            catch (FileNotFoundException e)
            {
                // ignore and return null
            }
        }
        return resourceAsStream;
	}

	/**
	 * Re-reads the raw file to list keys in file order with duplicates, which the Properties map
	 * cannot give; returns null if the resource is missing.
	 */
	public List<String> getKeyList() throws IOException
	{
	    List<String> keyList;
	    InputStream inStream = getInputStream();
	    if(inStream == null)
	    {
	        keyList = null;
	    }
	    else
	    {
	        try
	        {
    		    keyList = new ArrayList<String>();
    		    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
    		    String mergePreviousLine = null;
    		    String line;
    		    while ((line = reader.readLine()) != null)
    		    {
    		        // Tested on the untrimmed line, so a backslash followed by trailing spaces
    		        // does not continue the line.
    		        boolean foundLineBreak = (line.length() > 0) ? line.charAt(line.length() - 1) == '\\' : false;
    		        line = line.trim();
    		        // Inside a continuation even a line starting with '#' is joined as part of the
    		        // continued value.
    		        if (mergePreviousLine != null || (line.length() != 0 && line.charAt(0) != '#'))
    		        {
    		            // this is not a comment or empty line
    		            line = removeEscapeBackslashes(line);
    		            
    		            if (mergePreviousLine != null)
                        {
    		                // we have to join lines because the last line ended with a backslash
                            line = mergePreviousLine + line;
                        }
                        
    		            // For "a = 1 \" followed by "  2", the first pass stores "a = 1 "
    		            // (removeEscapeBackslashes drops the trailing backslash) and the second
    		            // joins it into "a = 1 2", from which the key "a" is taken.
    		            if (foundLineBreak)
                        {
    		                // the line breaks and the next has to be joined
                            mergePreviousLine = line;
                        }
    		            else
                        {
                            // The key is part 0 of the line split at '=', trimmed below.
                            String key = Strings.splitAndGetPart(line, '=', 0);
    		                keyList.add(key.trim());
                            mergePreviousLine = null;
                        }
    		        }
    		    }
    		}
	        finally
	        {
	            inStream.close();
	        }
	    }
		return keyList;
	}

	/**
	 * Drops each backslash and keeps the character after it literally, so "a\:b" becomes "a:b" and
	 * "\\" becomes a single backslash; a lone trailing backslash is removed. The builder is sized
	 * length - 1 because at least one character is dropped.
	 */
	private static String removeEscapeBackslashes(String line)
	{
		int index = line.indexOf('\\');
		if (index >= 0)
		{
			StringBuilder result = new StringBuilder(line.length() - 1);

			int lastIndex = 0;
			while ((index = line.indexOf('\\', lastIndex)) >= 0)
			{
				result.append(line.substring(lastIndex, index));
				lastIndex = index + 1;

				if (lastIndex < line.length())
				{
					result.append(line.charAt(lastIndex));
					lastIndex++;
				}
			}
			result.append(line.substring(lastIndex));
			line = result.toString();
		}
		return line;
	}

	/** will be called after the properties have been reloaded, before the listeners are notified */
	protected void reload()
	{
		// does nothing by default, will be overwritten in subclass
	}

	public IOException getLoadException()
	{
		return loadException;
	}

	public boolean exceptionOccured()
	{
		return loadException != null;
	}

	/**
	 * Interrupts whatever loader this instance was built with, which may be one passed in by a
	 * caller; does nothing when the file was read from the classpath only.
	 */
	public void stopReloadThread()
	{
		if (propertiesLoader != null)
		{
			propertiesLoader.interruptCheckThread();
		}
	}

	/**
	 * Throws the exception that occured while loading the properties file, if any.
	 * @throws IOException
	 */
	public void throwIfLoadException() throws IOException
	{
		if (loadException != null)
		{
			throw loadException;
		}
	}

	/**
	 * Goes through the group's read lock, so a read waits while a reload is replacing the
	 * contents.
	 */
	protected final String getProperty(String name)
	{
		return allProperties.get(name);
	}

	protected final String getProperty(String name, String defaultValue)
	{
		return allProperties.get(name, defaultValue);
	}

	/**
	 * The returned group stays attached to this file: a reload refills it instead of replacing it,
	 * so callers may keep the reference.
	 */
	public final PropertiesGroup getPropertiesGroup(String name)
	{
		return allProperties.getPropertiesGroup(name);
	}

	protected final PropertiesGroup getAllProperties()
	{
		return allProperties;
	}

	public void addPropertiesReloadedListener(PropertiesFileReloadedListener listener)
	{
		propertiesReloadedListeners.add(listener);
	}

	public boolean removePropertiesReloadedListener(PropertiesFileReloadedListener listener)
	{
		return propertiesReloadedListeners.remove(listener);
	}
	

	/**
	 * @return a mapping of main property group name to the group
	 */
	public static Map<String, PropertiesGroup> getMainGroups(Properties properties)
	{
		PropertiesGroup groups = new PropertiesGroup(properties, null);

		Set<String> subGroupNames = groups.getAllSubGroupNames();
		Map<String, PropertiesGroup> mainProps = new HashMap<String, PropertiesGroup>();
		for (String subGroupName : subGroupNames)
		{
			PropertiesGroup subGroup = groups.getPropertiesGroup(subGroupName);
			mainProps.put(subGroupName, subGroup);
		}
		return mainProps;
	}

	/**
	 * notFoundLogged makes a missing file produce one warning until the file is found again.
	 */
	private class ResourceCallback implements ResourceLoader.ReloadableResourceCallback, ResourceLoader.ResourceNotFoundCallback
	{
		
		private boolean notFoundLogged = false;
		
		@Override
		public void hasChanged(String resourceName, InputStream inStream)
		{
			// Only the registered filename is accepted; other names are logged and ignored.
			if(resourceName.equals(filename))
			{
			    if (logger.isDebugEnabled())
                {
    	            logger.debug("ResourceCallback - load for " + filename + " called");
                }
				
				// Reset so that if the file disappears again later, notFound warns once more.
				notFoundLogged = false;
				
				// load runs under the outer PropertiesFile monitor, so a change waits for any load
				// in progress; the hook and listener calls below run after that monitor is
				// released.
				load(inStream);

				reload();

				for (PropertiesFileReloadedListener listener : propertiesReloadedListeners)
				{
					listener.propertiesFileReloaded();
				}
			}
			else
			{
				logger.warn("Unsupported resource :" + resourceName);
			}
		}
		
		/**
		 * This variant carries no stream to load, so it only logs.
		 */
		@Override
		public void hasChanged(String resourceName)
		{
			logger.warn("ResourceCallback - hasChanged called!");
		}

		@Override
		public void notFound(String resourceName, FileNotFoundException fnfe)
		{
			if (!notFoundLogged)
			{
				logger.warn(fnfe.getMessage());
				notFoundLogged = true;
			}
		}
	}

    /**
     * Wraps PropertiesGroup in a read-write lock so readers run in parallel while a reload swaps
     * the contents for them in one step. groupName is kept here because the base class does not
     * store it, and reloadChildren needs it to re-filter and re-key each child.
     */
    private class ReloadablePropertiesGroup
        extends PropertiesGroup
    {
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private String groupName;

        /**
         * Used for child groups, which copy the matching entries of the parent's map with the
         * prefix cut off.
         */
        private ReloadablePropertiesGroup(Map<String, String> parentProperties, String groupName)
        {
            super(parentProperties, groupName);
            this.groupName = groupName;
        }
        
        public ReloadablePropertiesGroup(Properties parentProperties, String groupName)
        {
            super(parentProperties, groupName);
            this.groupName = groupName;
        }

        /**
         * Top-level refill from a freshly parsed file: empties the map, copies the entries again
         * and refreshes the children, all under the write lock.
         */
        void reload(Properties newProperties)
        {
            lock.writeLock().lock();
            try
            {
                properties.clear();
                loadFromProperties(newProperties, groupName);
                
                reloadChildren();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        
        /**
         * Child refill from the parent's new map; runs while the parent holds its own write lock,
         * so locks are always taken parent first, then child.
         */
        private void reload(Map<String, String> newPropeties)
        {
            lock.writeLock().lock();
            try
            {
                properties.clear();
                loadFromMap(newPropeties, groupName);
                
                reloadChildren();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        /**
         * Clears the parsed-value cache and the cached subgroup names, refills each reloadable
         * child in place and drops any other child so the next getPropertiesGroup rebuilds it. For
         * a child "db", a new key "db.url" becomes "url" again. Must run under the write lock.
         */
        private void reloadChildren()
        {
            typedProperties.clear();
            allSubGroupNames = null;

            List<ReloadablePropertiesGroup> reloadable = new ArrayList<ReloadablePropertiesGroup>(subGroups.size());
            for (PropertiesGroup propertiesGroup : subGroups.values())
            {
                if (propertiesGroup instanceof ReloadablePropertiesGroup)
                {
                    reloadable.add((ReloadablePropertiesGroup)propertiesGroup);
                    ((ReloadablePropertiesGroup)propertiesGroup).reload(properties);
                }
            }
            
            // Rebuilt from the kept list, so each remaining entry is keyed by its child's own
            // groupName.
            subGroups.clear();
            for (ReloadablePropertiesGroup reloadableGroup : reloadable)
            {
                subGroups.put(reloadableGroup.groupName, reloadableGroup);
            }
        }
        
        @Override
        public PropertiesGroup getPropertiesGroup(String groupName)
        {
            lock.readLock().lock();
            try
            {
                // Readers share the read lock, so the lookup and the put are one step under the map.
                synchronized (subGroups)
                {
                    PropertiesGroup subGroup = subGroups.get(groupName);
                    if (subGroup == null)
                    {
                        // New children are reloadable too, so reloadChildren can refresh them
                        // later.
                        subGroup = new ReloadablePropertiesGroup(properties, groupName);
                        subGroups.put(groupName, subGroup);
                    }
                    return subGroup;
                }
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public String get(String key)
        {
            lock.readLock().lock();
            try
            {
                return super.get(key);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public String getIgnoreCase(String key)
        {
            lock.readLock().lock();
            try
            {
                return super.getIgnoreCase(key);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public <T> T getTyped(String key, T defaultValue, TypedPropertyParser<T> parser)
        {
            lock.readLock().lock();
            try
            {
                // The typed cache is filled by readers, which share the read lock.
                synchronized (typedProperties)
                {
                    return super.getTyped(key, defaultValue, parser);
                }
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public Set<String> getAllSubGroupNames()
        {
            lock.readLock().lock();
            try
            {
                // The cached set is returned as is; a reload sets the cache to null instead of
                // changing this set.
                return super.getAllSubGroupNames();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public Set<String> getAllPropertyNames()
        {
            lock.readLock().lock();
            try
            {
                // Copied so the caller does not hold a live view of a map that the next reload
                // clears.
                return new HashSet<String>(super.getAllPropertyNames());
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public Set<Map.Entry<String, String>> getEntries()
        {
            lock.readLock().lock();
            try
            {
                return new HashSet<Map.Entry<String, String>>(super.getEntries());
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        @Override
        public boolean isEmpty()
        {
            lock.readLock().lock();
            try
            {
                return super.isEmpty();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        /**
         * Unlike the base version, which empties subGroups, existing children are refilled here,
         * so references to them stay current.
         */
        @Override
        public void addAll(PropertiesGroup addGroup)
        {
            lock.writeLock().lock();
            try
            {
                properties.putAll(addGroup.properties);
                reloadChildren();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }
	
	/**
	 * One loader shared across the process, created when this nested class is first initialized;
	 * its interval is the system property in seconds, with 60 as the fallback passed to
	 * Numbers.parseInt, so "5" gives 5000 ms.
	 */
	public static class UtilsPropertiesLoader
	{
		public static final ResourceLoader INSTANCE = ResourceLoader.createReloadingResourceLoader(
				Numbers.parseInt(System.getProperty(CHECK_PROPERTIES_RELOAD_INTERVAL), 60) * 1000);
		
		static
		{
			// Records whether creation returned a loader, which stopUtilsPropertiesReloadThread
			// checks.
			resourceLoaderThreadRunning = INSTANCE != null;
		}

	}
}
