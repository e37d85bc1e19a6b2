/*
 * Loads classpath resources as streams, files or Resource objects and records each one's
 * last-modified time, so later calls can tell whether it changed. Each load through
 * getResourceAsStream, getResource or getFileResource stores a timestamp in name2modified, or a
 * marker for a non-file resource, and hasChanged compares that entry against the file on disk. A
 * loader built with a check interval runs a background thread that polls the registered names and
 * Resource objects and notifies their callbacks. The no-argument loader has no thread and rejects
 * callbacks. Static helpers resolve resource URLs, read jar entries and list folder members.
 */
package de.obvetec.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class ResourceLoader {

	/**
	 * Callbacks of this subtype receive a freshly opened stream of the changed resource, which the
	 * check thread closes after the call returns.
	 */
	public static interface ReloadableResourceCallback extends ResourceCallback {
		public void hasChanged(String resourceName, InputStream inStream);
	}

	public static interface ResourceCallback {
		public void hasChanged(String resourceName);
	}

	/**
	 * A ResourceCallback that also implements this interface is told when its resource can no
	 * longer be found; if no callback for a name does, the miss is only logged.
	 */
	public static interface ResourceNotFoundCallback {
		public void notFound(String resourceName, FileNotFoundException exception);
	}

	/**
	 * Callback for Resource objects registered through addCallback(Resource, ...), fired whenever
	 * that Resource's hasChanged returns true during a pass.
	 */
	public static interface ResourceChangedCallback {
		public void hasChanged(Resource resource);
	}

	private static final ErrorLogger logger = ErrorLogger.getLogger(ResourceLoader.class);
	/**
	 * Marker for resources that are not plain files, such as jar entries. hasChanged recognizes it
	 * with ==, so it must be this very instance and not an equal Long.
	 */
	private static final Long NO_FILE_RESOURCE = new Long(0L);
	/**
	 * Maps each resource name to the last-modified time seen when it was last loaded. It is
	 * synchronized because both the check thread and caller threads write to it.
	 */
	private final Map<String, Long> name2modified = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Both maps stay null in the no-argument loader; the callback methods test checkThread before
	 * touching them.
	 */
	private final ListMap<String, ResourceCallback> name2callbacks;
	private final ListMap<Resource, ResourceChangedCallback> resource2callbacks;

	private InterruptableWaitLoopThread checkThread;


	/**
	 * Creates a loader without a check thread, so addCallback, removeCallback and
	 * changeCheckInterval throw IllegalStateException.
	 */
	public ResourceLoader() {
		this.name2callbacks = null;
		this.resource2callbacks = null;
	}


	/**
	 * @param checkModifiedInterval	interval to check for modification of resources<br>
	 */
	public ResourceLoader(long checkModifiedInterval) {
		this.name2callbacks = new ListMap<String, ResourceCallback>(2);
		this.resource2callbacks = new ListMap<Resource, ResourceChangedCallback>(2);

		// doExecute runs on each pass of the thread and checks named resources first, then
		// Resource objects.
		checkThread = new InterruptableWaitLoopThread(checkModifiedInterval, true) {
			@Override
			protected void doExecute() {
				// Iterates over a snapshot of the names, so callbacks added or removed during a
				// pass do not disturb the loop.
				List<String> names = new ArrayList<String>(name2callbacks.keySet());
				for (String resourceName : names) {
					List<ResourceCallback> callbackList = null;
					try {
						try {
							callbackList = name2callbacks.get(resourceName);
							if (callbackList != null) {
								// hasChanged reports true for a name that was never loaded, so a
								// newly registered name is reported on the first pass. Only the
								// reloadable branch reloads the resource here and so records a new
								// timestamp. With a plain ResourceCallback, the timestamp moves
								// forward only if that callback loads the resource through this
								// loader.
								if (hasChanged(resourceName)) {
									for (ResourceCallback resourceCallback : callbackList) {
										if (resourceCallback instanceof ReloadableResourceCallback) {
											// The wrapper makes close idempotent, so a callback
											// may close the stream itself before the finally block
											// closes it again.
											InputStream inStream = new InputStreamWrapper(getResourceAsStream(resourceName)) {
												boolean wasClosed = false;

												@Override
												public void close() throws IOException {
													if (!wasClosed) {
														super.close();
													}
													wasClosed = true;
												}
											};
											try {
												((ReloadableResourceCallback) resourceCallback).hasChanged(resourceName, inStream);
											} finally {
												inStream.close();
											}
										} else {
											resourceCallback.hasChanged(resourceName);
										}
									}
								}
							}
						} catch (FileNotFoundException fnfe) {
							// A resource that has disappeared goes to its not-found callbacks, and
							// the pass continues with the next name.
							handleNotFoundException(resourceName, callbackList, fnfe);
						}
					} catch (Throwable throwable) {
						// Any other failure is logged by its message only and the loop moves on,
						// so one failing callback does not stop polling of the other names.
						logger.error(throwable.getMessage());
					}
				}
				checkResourceCallbacks();
			}


			@SuppressWarnings({"unchecked"})
			private void checkResourceCallbacks() {
				List<Resource> resources = new ArrayList<Resource>(resource2callbacks.keySet());
				for (Resource resource : resources) {
					try {
						List<ResourceChangedCallback> callbackList = resource2callbacks.get(resource);
						if (callbackList != null) {
							// FileResource compares its stored timestamp with the file. Reading
							// its data resets that timestamp, so its callbacks fire on every pass
							// until one of them reads the data. JarResource never reports a
							// change.
							if (resource.hasChanged()) {
								for (ResourceChangedCallback resourceCallback : callbackList) {
									resourceCallback.hasChanged(resource);
								}
							}
						}
					} catch (Throwable throwable) {
						logger.error(throwable.getMessage());
					}
				}
			}
		};
		checkThread.start();
	}


	/**
	 * Returns null when the interval is zero or negative, or when an AccessControlException blocks
	 * creating the loader, so callers must cope with having no reloading loader.
	 */
	public static ResourceLoader createReloadingResourceLoader(long checkModifiedInterval) {
		if (checkModifiedInterval > 0) {
			try {
				return new ResourceLoader(checkModifiedInterval);
			} catch (AccessControlException ace) {
				logger.warn("Could not start observation thread. Reloading property files at runtime disabled.", ace);
			}
		}
		return null;
	}


	/**
	 * Tells every callback that implements ResourceNotFoundCallback. The error is logged only when
	 * there is no such callback, so a handled miss stays silent.
	 */
	private void handleNotFoundException(String resourceName, List<ResourceCallback> callbackList, FileNotFoundException fnfe) {
		boolean hasNotFoundCallback = false;
		if (callbackList != null) {
			for (ResourceCallback callback : callbackList) {
				if (callback instanceof ResourceNotFoundCallback) {
					hasNotFoundCallback = true;
					((ResourceNotFoundCallback) callback).notFound(resourceName, fnfe);
				}
			}
		}
		if (!hasNotFoundCallback) {
			logger.error(fnfe.getMessage());
		}
	}


	public void changeCheckInterval(long interval) {
		if (checkThread == null) {
			throw new IllegalStateException("to change the check interval the ResourceLoader must be created with ResourceLoader(long checkModifiedInterval)");
		}
		// Only possible on a loader built with an interval; the new interval takes effect inside
		// InterruptableWaitLoopThread.
		checkThread.changeInterval(interval);
	}


	public void interruptCheckThread() {
		if (checkThread != null) {
			checkThread.interrupt();
		}
	}


	public void addCallback(String resourceName, ResourceCallback callback) {
		if (checkThread == null) {
			throw new IllegalStateException("to use the callback feature the ResourceLoader must be created with ResourceLoader(long checkModifiedInterval)");
		}
		name2callbacks.put(resourceName, callback);
	}


	public boolean removeCallback(String resourceName, ResourceCallback callback) {
		if (checkThread == null) {
			throw new IllegalStateException("to use the callback feature the ResourceLoader must be created with ResourceLoader(long checkModifiedInterval)");
		}
		List<ResourceCallback> resourceCallbacks = name2callbacks.get(resourceName);
		// Returns false when the name has no callback list or the callback is not in it.
		return (resourceCallbacks != null) && resourceCallbacks.remove(callback);
	}


	public void addCallback(Resource resource, ResourceChangedCallback callback) {
		if (checkThread == null) {
			throw new IllegalStateException("to use the callback feature the ResourceLoader must be created with ResourceLoader(long checkModifiedInterval)");
		}
		resource2callbacks.put(resource, callback);
	}


	public boolean removeCallback(Resource resource, ResourceChangedCallback callback) {
		if (checkThread == null) {
			throw new IllegalStateException("to use the callback feature the ResourceLoader must be created with ResourceLoader(long checkModifiedInterval)");
		}
		List<ResourceChangedCallback> resourceChangedCallbacks = resource2callbacks.get(resource);
		return (resourceChangedCallbacks != null) && resourceChangedCallbacks.remove(callback);
	}


	/**
	 * opens resource as InputStream
	 *
	 * @param name	resource name. If the resource resolves to a file, the file is opened directly
	 * @return		InputStream <br>
	 * @throws FileNotFoundException
	 * @see ResourceLoader#hasChanged(String)
	 */
	public InputStream getResourceAsStream(String name) throws FileNotFoundException {
		// A resource that resolves to a plain file is opened directly and its lastModified is
		// stored. Any other resource, such as a jar entry, stores the marker and is streamed
		// through the class loader.
		InputStream resourceAsStream;
		// Throws FileNotFoundException when the name is not on the classpath at all, before
		// anything is recorded.
		File file = getResourceAsFile(name);
		if (file == null) {
			name2modified.put(name, NO_FILE_RESOURCE);
			// Names with a leading "/" are absolute; other names resolve relative to this class's
			// package.
			resourceAsStream = ResourceLoader.class.getResourceAsStream(name);
		} else {
			name2modified.put(name, file.lastModified());
			resourceAsStream = new FileInputStream(file);
		}
		return resourceAsStream;
	}


	public Resource getResource(String name) throws FileNotFoundException {
		URL resourceUrl = findResourceUrl(name);
		Resource resource;
		// A file: URL becomes a FileResource bound to that file, and a jar: URL is read into
		// memory as a JarResource. Any other protocol yields null.
		if ("file".equals(resourceUrl.getProtocol())) {
			File file = getResourceAsFile(resourceUrl);
			name2modified.put(name, file.lastModified());
			resource = new FileResource(name, file);
		} else {
			name2modified.put(name, NO_FILE_RESOURCE);
			if ("jar".equals(resourceUrl.getProtocol())) {
				// For name "/conf/a.xml" the path is like "file:/lib/app.jar!/conf/a.xml".
				// Stripping the name leaves "file:/lib/app.jar!", and dropping "!" leaves
				// "file:/lib/app.jar", which findInJar opens.
				String jarFileUrl = resourceUrl.getPath();
				if (jarFileUrl.endsWith(name)) {
					jarFileUrl = jarFileUrl.substring(0, jarFileUrl.length() - name.length());
					if (jarFileUrl.endsWith("!")) {
						jarFileUrl = jarFileUrl.substring(0, jarFileUrl.length() - 1);
					}
					return findInJar(jarFileUrl, name);
				}
			}
			// A jar path that does not end with the name, or any other protocol, gives null,
			// although the marker has already been stored.
			resource = null;
		}
		return resource;
	}


	/**
	 * Records the timestamp of a file the caller already holds under the given name, without any
	 * classpath lookup.
	 */
	public Resource getFileResource(String name, File file) {
		name2modified.put(name, file.lastModified());
		return new FileResource(name, file);
	}


	/**
	 * checks if a resource that was loaded with {@link ResourceLoader#getResourceAsStream(String)} or {@link ResourceLoader#getResource(String)} was changed
	 *
	 * @param name	resource name
	 * @return		true if changed <br>
	 * @throws FileNotFoundException
	 */
	public boolean hasChanged(String name) throws FileNotFoundException {
		// A name never loaded counts as changed and a marker entry never changes. For a file the
		// stored and current lastModified are compared, e.g. stored 1000 and now 2000 gives true.
		boolean changed = true;
		Long lastModified = name2modified.get(name);
		if (lastModified != null) {
			if (lastModified == NO_FILE_RESOURCE) {
				changed = false;
			} else {
				// Resolves the name on the classpath again, so a resource that has been removed
				// surfaces as FileNotFoundException.
				File file = getResourceAsFile(name);
				if (lastModified == file.lastModified()) {
					changed = false;
				}
			}
		}
		return changed;
	}


	public static File getResourceAsFile(String name) throws FileNotFoundException {
		URL resourceUrl = findResourceUrl(name);
		// Returns null for non-file URLs such as jar entries, and throws when the resource does
		// not exist.
		return ("file".equals(resourceUrl.getProtocol())) ? getResourceAsFile(resourceUrl) : null;
	}


	private static URL findResourceUrl(String name) throws FileNotFoundException {
		URL resourceUrl = ResourceLoader.class.getResource(name);
		if (resourceUrl == null) {
			throw new FileNotFoundException("could not find resource file " + name);
		}
		return resourceUrl;
	}


	private static File getResourceAsFile(URL resource) throws FileNotFoundException {
		String filePath = resource.getPath();
		filePath = URLDecoder.decode(filePath);
		File file = new File(filePath);
		// Rejects directories as well as paths that do not exist.
		if (!file.isFile()) {
			throw new FileNotFoundException(file + " is not a file");
		}
		return file;
	}


	/**
	 * Scans the jar from the start and buffers the bytes of the matching entry. Jar entry names
	 * carry no leading "/", hence the prefix removal. Returns null, after logging, when the jar
	 * cannot be read; it also returns null when the entry is absent.
	 */
	private static Resource findInJar(String jarFileUrl, String resourceName) {
		try {
			URL jarUrl = new URL(jarFileUrl);
			String filePath = jarUrl.getPath();
			filePath = URLDecoder.decode(filePath);
			FileInputStream inStream = new FileInputStream(filePath);
			try {
				JarInputStream jarStream = new JarInputStream(inStream);
				JarEntry entry;
				String entryName = Strings.removePrefix("/", resourceName);
				while ((entry = jarStream.getNextJarEntry()) != null) {
					if (entryName.equals(entry.getName())) {
						// A JarInputStream yields only the current entry's bytes, so this reads
						// exactly the matching entry.
						return new JarResource(entryName, Streams.getAsByteArray(jarStream), entry.getTime());
					}
				}
			} finally {
				inStream.close();
			}
		} catch (MalformedURLException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}


	/**
	 * For a given package path, lists all immediate children (files and folders), both in directories and inside jars.
	 *
	 *
	 * @param clazz		Any java class that lives in the same place as the resources you want.
	 * @param path		Package path; a leading "/" is removed and a trailing "/" is added.
	 * @return			Just the name of each immediate member.
	 */
	public static Collection<String> listResources(Class clazz, String path) throws URISyntaxException, IOException {
		// E.g. "/conf" becomes "conf/", the form used by class loaders and jar entry names.
		String prefix = Strings.assureSuffix(Strings.removePrefix("/", path), "/");
		ClassLoader classLoader = clazz.getClassLoader();
		UniqueArrayList<String> list =new UniqueArrayList<String>();

		if (classLoader instanceof URLClassLoader) {
			URLClassLoader urlClassLoader = (URLClassLoader)classLoader;
			// Each classpath root that holds the folder contributes its members, e.g. a directory
			// in one root and a jar in another.
			Enumeration<URL> resources = urlClassLoader.getResources(prefix);
			if (resources.hasMoreElements()) {
				while(resources.hasMoreElements()) {
					URL url = resources.nextElement();
					if (logger.isDebugEnabled()) {
						logger.debug("resource: " + url);
					}
					addResourceListing(list, clazz, prefix, url);
				}
			}
		} else {
			// Other class loaders give only the first match, possibly null; addResourceListing
			// then falls back to the jar that holds clazz.
			URL url = clazz.getClassLoader().getResource(prefix);
			addResourceListing(list, clazz, prefix, url);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Found " + list.size() + " resources");
		}
		return list;
	}


	private static UniqueArrayList<String> addResourceListing(UniqueArrayList<String> list, Class clazz, String path, URL url)
			throws URISyntaxException, IOException {
		URL dirURL = url;

		if (dirURL != null && dirURL.getProtocol().equals("file")) {
			/* A file path: easy enough */
			String[] fileList = new File(dirURL.toURI()).list();
			if (logger.isDebugEnabled()) {
				for (String file: fileList) {
					logger.debug("adding: " + file);
				}
			}
			// Adds only the member names, files and subfolders alike, without their paths.
			list.addAll(Arrays.asList(fileList));
		} else {
			if (dirURL == null) {
				/* In case of a jar file, we can't actually find a directory. Have to assume the same jar as clazz. */
				String className = clazz.getName().replace(".", "/")+".class";
				// Finds clazz's own class file, e.g. "de/obvetec/util/ResourceLoader.class", to
				// learn which jar it was loaded from.
				dirURL = clazz.getClassLoader().getResource(className);
			}

			if (dirURL.getProtocol().equals("jar")) {
				/* A JAR path */
				String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the JAR file
				JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
				Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar
				Set<String> result = new HashSet<String>(); //avoid duplicates in case it is a subdirectory
				String prefix = Strings.assureSuffix(Strings.removePrefix("/", path), "/");
				while(entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.startsWith(prefix)) { //filter according to the path
						// With prefix "conf/", entry "conf/sub/x.xml" gives "sub" and "conf/a.xml"
						// gives "a.xml". The folder entry "conf/" itself leaves an empty string,
						// which is skipped below.
						String entry = name.substring(prefix.length());
						int checkSubdir = entry.indexOf("/");
						if (checkSubdir >= 0) {
							// if it is a subdirectory, we just return the directory name
							entry = entry.substring(0, checkSubdir);
						}
						if (entry.length() > 0) {
							if (logger.isDebugEnabled()) {
								logger.debug("adding: " + entry);
							}
							result.add(entry);
						}
					}
				}
				jar.close();
				list.addAll(result);
			} else {
				// A URL with any protocol other than file or jar cannot be listed.
				throw new UnsupportedOperationException("Cannot list files for URL " + dirURL);
			}
		}
		return list;
	}

	/**
	 * Resource backed by a file on disk. Its timestamp holds the file's modification time at the
	 * last read, so hasChanged turns true after the file is modified and false again once the data
	 * is read.
	 */
	public static class FileResource extends Resource {

		private final File file;


		public FileResource(String name, File file) {
			super(name, file.lastModified());

			this.file = file;
		}


		public FileResource(File file) {
			this(file.getPath(), file);
		}


		public boolean hasChanged() {
			return getTimestamp() != file.lastModified();
		}


		public byte[] getData() throws IOException {
			return Streams.getAsByteArray(getDataAsStream());
		}


		public InputStream getDataAsStream() throws FileNotFoundException {
			// Storing the time before opening marks the current version as seen, which resets
			// hasChanged.
			timestamp = file.lastModified();
			return new FileInputStream(file);
		}


		public long getDataSize() {
			return file.length();
		}


		public String getMimeType() {
			return MimeType.getMagicMime(file);
		}

	}

	/**
	 * Jar entry held entirely in memory after findInJar reads it once. Because the bytes are a
	 * snapshot, it reports no change and no MIME type.
	 */
	private static class JarResource extends Resource {

		private final byte[] data;


		public JarResource(String name, byte[] data, long timestamp) {
			super(name, timestamp);
			this.data = data;
		}


		public boolean hasChanged() {
			return false; // currently no way to check
		}


		/**
		 * Returns the internal array itself rather than a copy, so a caller that modifies it
		 * changes the data every later call sees.
		 */
		public byte[] getData() {
			return data;
		}


		public InputStream getDataAsStream() {
			return new ByteArrayInputStream(data);
		}


		public long getDataSize() {
			return data.length;
		}


		public String getMimeType() {
			return null; // currently no way to check
		}

	}

	/**
	 * Common view of file and jar resources. timestamp is package-private so that FileResource can
	 * refresh it whenever its data is read.
	 */
	public static abstract class Resource {

		private final String name;
		long timestamp;

		public Resource(String name, long timestamp) {
			this.name = name;
			this.timestamp = timestamp;
		}


		public String getName() {
			return name;
		}


		public long getTimestamp() {
			return timestamp;
		}


		public abstract boolean hasChanged();

		public abstract byte[] getData() throws IOException;

		public abstract InputStream getDataAsStream() throws FileNotFoundException;

		public abstract long getDataSize();

		public abstract String getMimeType();

	}

}
