package com.quarevia.service.production;

import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallationHandler;
import com.quarevia.service.InstallerService;
import com.quarevia.service.handler.ChoirsHandler;
import com.quarevia.service.handler.DefaultHandler;
import com.quarevia.service.handler.DependentHandler;
import com.quarevia.service.handler.ExecutableHandler;
import com.quarevia.service.handler.GuitarHandler;
import com.quarevia.service.handler.ICHandler;
import com.quarevia.service.handler.OpusHandler;
import com.quarevia.service.handler.PianoHandler;
import com.quarevia.service.handler.PlayHandler;
import com.quarevia.service.handler.Spaces2Handler;
import com.quarevia.service.handler.SpacesHandler;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.DaemonThreadFactory;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstallerServiceImpl implements InstallerService {

	private static final Logger LOG = LogManager.getLogger(InstallerService.class.getName());

	private boolean terminated = false;
	/**
	 * A single daemon thread: downloads are serialized and do not keep the JVM alive on exit.
	 */
	private final ExecutorService downloadExecuter = Executors.newFixedThreadPool(1,
			new DaemonThreadFactory("ic-download"));
	/** Maps product titles to active DownloadTask instances. */
	private final Map<String,DownloadTask> activeTasks = new HashMap<>();

	private final StringProperty message = new SimpleStringProperty();
	private final StringProperty remaining = new SimpleStringProperty();
	private final IntegerProperty state = new SimpleIntegerProperty();
	private Long lengthScheduled = 0L;
	private final Object lock = new Object();

	/** Registry mapping handler identifiers to handler instances */
	private final Map<String, InstallationHandler> handlerRegistry = new HashMap<>();

	private static final long DISCARD_TIMEOUT_SECONDS = 30;

	/**
	 * Constructor of <code>InstallerServiceImpl</code>.
	 */
	public InstallerServiceImpl() {
		// Register all built-in handlers
		handlerRegistry.put("default", new DefaultHandler());
		handlerRegistry.put("dependent", new DependentHandler());
		handlerRegistry.put("spaces", new SpacesHandler());
		handlerRegistry.put("spaces2", new Spaces2Handler());
		handlerRegistry.put("play", new PlayHandler());
		handlerRegistry.put("opus", new OpusHandler());
		handlerRegistry.put("ic", new ICHandler());
		handlerRegistry.put("choirs", new ChoirsHandler());
		handlerRegistry.put("guitar", new GuitarHandler());
		handlerRegistry.put("piano", new PianoHandler());
		handlerRegistry.put("exe", new ExecutableHandler());
	}

	@Override
	public void cancelAllDownloadsAndSaveState() {
		synchronized(getLock()) {
			LOG.info("Cancelling all downloads and saving state for graceful shutdown");

			// work on a copy: a task cancelled on the FX thread removes itself from the map at once
			for(DownloadTask task : new ArrayList<>(activeTasks.values())) {
				try {
					task.saveState();
					LOG.debug("Saved state for download: " + task.getProduct().getTitle());

					// The state is saved before cancelling so the resume log reflects the last
					// progress. If saveState throws, that task is not cancelled.
					task.cancel(true);

				} catch(Exception e) {
					LOG.error("Error saving state for task: " + task.getProduct().getTitle(), e);
				}
			}
			activeTasks.clear();
			lengthScheduled = 0L;
		}
	}

	/**
	 * Pauses all downloads because the disk space is exhausted. Every active task
	 * is marked as paused for disk space first, then all downloads are cancelled
	 * and their state is saved.
	 */
	public void pauseAllForDiskSpace() {
		synchronized(getLock()) {
			// The flag is set on every task before cancelAllDownloadsAndSaveState clears the map.
			// That call takes the lock again itself.
			for(DownloadTask task : activeTasks.values()) {
				task.setPausedForDiskSpace(true);
			}
		}
		cancelAllDownloadsAndSaveState();
	}

	@Override
	public void terminate() {
		terminated = true;
		lengthScheduled = 0L;
		shutdownAndAwaitTermination(downloadExecuter);
	}

	/**
	 * This method shuts down an {@code ExecutorService} of threads in two phases,
	 * shutdown of all threads and, if not successful, shutdown of all threads forced.
	 * 
	 * @param pool The executor service to shut down gracefully.
	 */
	void shutdownAndAwaitTermination(ExecutorService pool) {
		pool.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if(!pool.awaitTermination(2, TimeUnit.SECONDS)) {
				pool.shutdownNow(); // Cancel currently executing tasks
				// Wait a while for tasks to respond to being cancelled
				pool.awaitTermination(3, TimeUnit.SECONDS);
			}
		} catch(InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public long calcTotalDownloadSize(Product product, InstallationType type) {
		long totalSize;
		// UPDATE counts only contents the handler does not filter out; every other type uses the
		// product's full total size.
		if (type == InstallationType.UPDATE) {
			totalSize = 0;
			InstallationHandler handler = lookupHandler(product);
			for (Content content : product.getContents()) {
				if (!handler.filterContent(product, content, type)) {
					totalSize += content.getLength();
				}
			}
		} else if (type == InstallationType.CONTINUE) {
			totalSize = product.getTotalSize();
		} else {
			totalSize = product.getTotalSize();
		}
		// Only dependencies whose state is NOT_INSTALLED are added, recursively and with the same
		// type. Example: 10 GB plus one missing 2 GB dependency gives 12 GB. A self-reference is
		// skipped, which stops direct self-recursion.
		for(String productId : product.getDependencies()) {
			// resolve the dependency by its id
			Product p = Services.productService.findProductById(productId);
			if(p == null) {
				continue;
			}
			// a product may list itself as a dependency
			if(p.getId().equals(product.getId())) {
				LOG.warn("Calc size " + p.getTitle() + " depends on itself");
			}
			// getState(p, false) may answer from the cached state of the dependency.
			if(!p.getId().equals(product.getId())) {
				LOG.debug("Calc size " + p.getTitle());
				if(getState(p, false) == InstallationState.NOT_INSTALLED) {
					totalSize += calcTotalDownloadSize(p, type);
				}
			}
		}
		return totalSize;
	}

	/**
	 * Sums up the total download size of all currently queued (active) installation tasks.
	 * 
	 * @return The sum of the total download size of all active tasks.
	 */
	public long getTotalQueuedSize() {
		// Sums each queued task including its uninstalled dependencies. The nested
		// getState/readDownloadState calls take the same lock again, which Java monitors allow.
		synchronized(getLock()) {
			long totalQueued = 0;
			for(DownloadTask task : activeTasks.values()) {
				Product queuedProduct = task.getProduct();
				InstallationType queuedType = task.getInstallationType();
				totalQueued += calcTotalDownloadSize(queuedProduct, queuedType);
			}
			return totalQueued;
		}
	}

	@Override
	public long calcDownloadedSize(Product product) {
		long downloadedSize = 0L;

		// Statuses are reset and reloaded from the resume log here, so both loops below see the
		// saved state rather than in-memory values. Example: contents of 100 and 200 bytes, the
		// first with status 2 and 50 bytes of the second on disk, give 150.
		File downloadDir = this.readDownloadState(product);

		// Contents with a restored status of 2 or higher count with their full length.
		for(Content content : product.getContents()) {
			if(content.getStatus() >= 2) {
				downloadedSize += content.getLength();
			}
		}

		// For all other contents the current length of the archive on disk is added.
		File checkDir = downloadDir != null && downloadDir.exists() ? downloadDir : Services.osService.getDownloadDir();
		for(Content content : product.getContents()) {
			if(content.getStatus() < 2) {
				File contentFile = new File(checkDir, content.getFileName());
				if(contentFile.exists()) {
					downloadedSize += contentFile.length();
				}
			}
		}

		return downloadedSize;
	}

	@Override
	public InstallationState getState(Product product, boolean force) {
		InstallationState installState = InstallationState.NOT_INSTALLED;
		if (product != null) {
			LOG.debug("Get state " + product.getTitle());
			InstallationState state = product.getInstallationState();
			// The cached state is used unless force is set or the state is still UNDEFINED. With
			// force, even an installed product goes through the partial check below.
			if (state != InstallationState.UNDEFINED && !force) {
				// state has been calculated already.
				return product.getInstallationState();
			}

			// lookup handler for state detection
			InstallationHandler handler = lookupHandler(product);
	
			// get state from handler
			if (handler != null) {
				installState = handler.getState(product);
			}
			LOG.debug("   not chached");
	
			// check partial state
			if (force || installState == InstallationState.NOT_INSTALLED || installState == InstallationState.MISSING) {
				LOG.debug("   state " + installState.name());
				try {
					File downloadDir = readDownloadState(product);
					if (downloadDir != null) {
						LOG.debug("    download found in " + downloadDir.getAbsolutePath());
						product.getLocation().setDirectory(new File(downloadDir, product.getProductDirName()));
						// PARTIAL is returned without being cached, so the next call checks the
						// resume log again. As a side effect the location directory is pointed at
						// <downloadDir>/<productDirName>.
						return InstallationState.PARTIAL;
					}
				} catch (Exception e) {
					LOG.error("Could not read download state", e);
				}
			}
	
			product.setInstallationState(installState);
		} else {
			LOG.warn("Invalid product");
		}
		return installState;
	}

	/**
	 * Compare the installed version of the product with the given version
	 * using the handler of the product. Returns 0 if no handler is found.
	 */
	@Override
	public int checkVersion(Product product, String version) {
		InstallationHandler handler = lookupHandler(product);
		if (handler != null) {
			return handler.checkVersion(product, version);
		}
		return 0;
	}

	/**
	 * Return the version of the installed product.
	 */
	@Override
	public String getInstalledVersion(Product product) {
		InstallationHandler handler = lookupHandler(product);
		if (handler != null) {
			return handler.getInstalledVersion(product);
		}
		return "";
	}

	@Override
	public DownloadTask getTask(Product product) {
		if (product == null) {
			return null;
		}
		synchronized(getLock()) {
			if (activeTasks.containsKey(product.getTitle())) {
				return activeTasks.get(product.getTitle());
			}
			return null;
		}
	}

	@Override
	public void removeTask(Product product) {
		synchronized(getLock()) {
			if (activeTasks.containsKey(product.getTitle())) {
				activeTasks.remove(product.getTitle());
			}
		}
	}

	@Override
	public IntegerProperty stateProperty() {
		return state;
	}

	@Override
	public StringProperty messageProperty() {
		return message;
	}

	@Override
	public StringProperty remainingProperty() {
		return remaining;
	}

	@Override
	public void cancel(DownloadTask task) {
		synchronized(getLock()) {
			if (task == null) {
				// cancel all active tasks
				List<Task> all = new ArrayList<>();
				// work on a copy to prevent concurrent modification of the map
				all.addAll(activeTasks.values());
				for (Task t : all) {
					// Cancelling a single task leaves it in the map; the onCancelled handler
					// removes it. Cancel-all clears the map directly but leaves lengthScheduled
					// unchanged.
					t.cancel(true);
				}
				activeTasks.clear();
			} else {
				// cancel single task
				task.cancel(true);
			}
		}
	}

	@Override
	public void cancelAndDiscard(Product product, Runnable whenDone) {
		DownloadTask task;
		synchronized(getLock()) {
			task = getTask(product);
			if (task != null) {
				// mark the task as being discarded before it is cancelled
				task.setDiscarding(true);
				activeTasks.remove(product.getTitle());
			}
		}

		if (task != null) {
			task.cancel(true);
		}

		// The discarding happens asynchronously on a dedicated daemon thread, so waiting
		// for the worker thread and deleting files does not block the caller.
		final DownloadTask cancelled = task;
		Thread thread = new Thread(() -> {
			// Wait up to DISCARD_TIMEOUT_SECONDS for the worker to stop; after that the files are
			// deleted anyway. When no task was active, the discard runs at once.
			if (cancelled != null && !cancelled.awaitFinished(DISCARD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				LOG.warn("Download of " + product.getTitle() + " did not stop within " + DISCARD_TIMEOUT_SECONDS + "s; discarding anyway");
			}
			try {
				discardDownload(product);
			} catch (Exception ex) {
				LOG.error("Discarding the download of " + product.getTitle() + " failed", ex);
			}
			// whenDone always runs on the FX thread, even when discarding threw.
			if (whenDone != null) {
				Platform.runLater(whenDone);
			}
		}, "ic-discard-" + product.getTitle());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Removes all temporary data of a product: the downloaded archives, the resume log,
	 * the cached chunk file and - if the product is neither installed nor sharing its
	 * location with an installed product - the unpacked product directory.
	 * 
	 * @param product The product to discard, already removed from the active task list.
	 */
	private void discardDownload(Product product) {
		// readDownloadState must run first. It resets every content status to 0 and yields the
		// resume directory, with the default download directory as fallback. The statuses stay 0,
		// so a later save records nothing as downloaded.
		File downloadDir = readDownloadState(product);
		if (downloadDir == null) {
			downloadDir = Services.osService.getDownloadDir();
		}

		synchronized(getLock()) {
			if (downloadDir != null) {
				// Only the archives of this product's contents are removed, other
				// products may keep their data in the same directory.
				for(Content content : product.getContents()) {
					content.setStatus(0);
					File contentFile = new File(downloadDir, content.getFileName());
					if(contentFile.exists()) {
						LOG.info("Discard: removing archive " + contentFile.getAbsolutePath());
						if(!contentFile.delete()) {
							LOG.warn("Discard: could not remove " + contentFile.getAbsolutePath());
						}
					}
				}
			}

			// remove the resume log of the product
			File logDir = new File(Services.osService.getInstallerDir(), "InstallationCenter");
			File logFile = new File(logDir, getLogFileName(product));
			if(logFile.exists()) {
				LOG.info("Discard: removing resume log " + logFile.getAbsolutePath());
				logFile.delete();
			}

			// the unpacked directory is only removed when it is not installed and
			// not shared with another installed product
			deleteUnpackedDirectory(product, downloadDir);

			// remove the cached chunk file
			File ewlFile = new File(Services.osService.getChunkDir(), product.getChunkName() + ".ewl");
			if(ewlFile.exists()) {
				LOG.info("Discard: removing chunk file " + ewlFile.getAbsolutePath());
				ewlFile.delete();
			}

			// forget the installation state, so it is calculated again
			product.setInstallationState(InstallationState.UNDEFINED);
			// The directory is kept while any other product at the same location is installed,
			// since they share it.
			if(!hasInstalledSibling(product)) {
				// no other product at this location is installed, reset the directory
				product.getLocation().setDirectory(null);
			}
			Services.productService.saveCatalog();
		}
	}

	/**
	 * Removes the unpacked directory of a product, unless it belongs to an installed product,
	 * it is a symbolic link or it is the complete download directory.
	 * 
	 * @param product The product which is discarded.
	 * @param downloadDir The download directory of the product, if known.
	 */
	private void deleteUnpackedDirectory(Product product, File downloadDir) {
		File dir = product.getLocation().getDirectory();
		if(dir == null && downloadDir != null) {
			dir = new File(downloadDir, product.getProductDirName());
		}
		if(dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}
		try {
			// These checks run in order, and any one of them leaves the folder untouched. The
			// folder must not be a link, must be named exactly productDirName, must not
			// canonically equal the download directory, and neither this nor a sibling product may
			// be installed.
			if(Files.isSymbolicLink(dir.toPath())) {
				LOG.warn("Discard: " + dir.getAbsolutePath() + " is a symbolic link, leaving it alone");
				return;
			}
			if(!dir.getName().equals(product.getProductDirName()) || dir.getParentFile() == null) {
				LOG.warn("Discard: " + dir.getAbsolutePath() + " is not a " + product.getProductDirName() + " folder, leaving it alone");
				return;
			}
			// Canonical paths resolve "..", links and case differences before comparing.
			if(downloadDir != null && dir.getCanonicalPath().equals(downloadDir.getCanonicalPath())) {
				LOG.warn("Discard: " + dir.getAbsolutePath() + " is the download directory itself, leaving it alone");
				return;
			}
			if(product.isInstalled()) {
				LOG.warn("Discard: " + product.getTitle() + " is installed, leaving " + dir.getAbsolutePath());
				return;
			}
			if(hasInstalledSibling(product)) {
				LOG.warn("Discard: another product shares " + dir.getAbsolutePath() + " and is installed, leaving it alone");
				return;
			}
			LOG.info("Discard: removing unpacked directory " + dir.getAbsolutePath());
			deleteTree(dir);
		} catch (IOException ex) {
			LOG.error("Discard: could not resolve " + dir.getAbsolutePath() + ", leaving it alone", ex);
		}
	}

	/**
	 * Checks whether another product at the same location is installed.
	 * 
	 * @param product The product which is discarded.
	 * @return <code>true</code> when another product at the same location is installed.
	 */
	private boolean hasInstalledSibling(Product product) {
		for(Product p : product.getLocation().getProducts()) {
			// Compared by identity, so an installed instance equal to product but distinct still
			// counts as a sibling.
			if(p != product && p.isInstalled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes a file or a directory recursively. Symbolic links inside a directory are not followed.
	 * 
	 * @param file The file or directory to delete.
	 */
	private void deleteTree(File file) {
		// A symbolic link is deleted as a link; its target is never entered. When listFiles
		// returns null, the children are skipped and the directory delete below fails and is
		// logged.
		if(!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null) {
				for(File child : children) {
					deleteTree(child);
				}
			}
		}
		if(!file.delete()) {
			LOG.warn("Discard: could not remove " + file.getAbsolutePath());
		}
	}

	@Override
	public void installProduct(Product product, File directory, InstallationType type) {
		if (directory == null) {
			AlertDialog.warning("", Translater.get("failure.installation-invalid"));
			return;
		}

		if (!Files.isWritable(directory.toPath())) {
			AlertDialog.warning("", Translater.get("failure.installation-writeprotected", directory.getAbsolutePath()));
			return;
		}

		// check disk space before creating/starting the download task
		if (type == InstallationType.INSTALL || type == InstallationType.UPDATE) {
			long queuedSize = getTotalQueuedSize();
			if (!Utils.checkDiskSpaceWithDialogAndQueue(product, directory, "warning", queuedSize, type)) {
				return;
			}
		}

		DownloadTask task = new DownloadTask(this, product, directory, type);
		synchronized(getLock()) {
			// Keyed by title: a second task for the same title replaces the entry in the map.
			activeTasks.put(product.getTitle(), task);
		}
		addRemaining(product.getTotalSize());
		// Remove task from active tasks map, if it terminates by any reason
		EventHandler<WorkerStateEvent> handler = new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent workerStateEvent) {
				removeTask(product);
				synchronized(getLock()) {
					if (activeTasks.isEmpty()) {
						setRemaining("");
					}
				}
				// Notify all listeners when the task is finished
				Services.notifyListeners("downloadFinished", product);
			}
		};
		task.setOnSucceeded(handler);
		task.setOnFailed(handler);
		// A cancelled download marks every content as cancelled before the task is removed and
		// listeners are told.
		task.setOnCancelled(event -> {
			// set all contents of the current product as cancelled
			product.getContents().stream().forEach((content) -> {
				content.setCancelled(true);
			});
			removeTask(product);
			synchronized(getLock()) {
				if (activeTasks.isEmpty()) {
					setRemaining("");
				}
			}
			// Notify all listeners when the task is finished
			Services.notifyListeners("downloadFinished", product);
		});
		// The pool has one thread, so downloads run one after another in submission order.
		downloadExecuter.execute(task);
	}

	@Override
	public void uninstallProduct(Product product) {
		synchronized(getLock()) {
			ArrayList<Product> removals = new ArrayList<>();
			removals.add(product);
	
			// Collect all products depending on this product first, the list
			// must not be modified while iterating over it.
			for (Product p : Services.productService.getAllProducts()) {
				if (p.getDependencies().contains(product.getId())) {
					removals.add(p);
				}
			}
	
			// Reset the download of all products in the list
			for (Product p : removals) {
				// Each product's statuses are reset by readDownloadState inside resetDownload, and
				// its location directory is cleared.
				Services.installerService.resetDownload(p);
				// remove chunk data
				File ewlFile = new File(Services.osService.getChunkDir(), p.getChunkName() + ".ewl");
				if (ewlFile.exists()) {
					ewlFile.delete();
				}
				// reset location directory
				p.getLocation().setDirectory(null);
			}
			// save product catalog
			Services.productService.saveCatalog();
		}
	}

	/**
	 * Set message to display.
	 * 
	 * @param string The message to display.
	 *
	 */
	void setMessage(String string) {
		try {
			if (isJavaFXAvailable()) {
				// Platform.runLater throws IllegalStateException when the FX toolkit is not
				// started. The catch then sets the property directly on the calling thread.
				Platform.runLater(() -> {
					message.set(string);
				});
			} else {
				message.set(string);
			}
		} catch (Exception e) {
			try {
				message.set(string);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Set size of data remaining for downloading.
	 * 
	 * @param string The message to display.
	 * 
	 */
	void setRemaining(String string) {
		try {
			if (isJavaFXAvailable()) {
				Platform.runLater(() -> remaining.set(string));
			} else {
				remaining.set(string);
			}
		} catch (Exception e) {
			try {
				remaining.set(string);
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Add length to the current length remaining for all incoming downloads.
	 * 
	 * @param length The download length to add.
	 */
	synchronized void addRemaining(long length) {
		lengthScheduled += length;
	}

	/**
	 * Return the file name of the log file of the product.
	 * 
	 */
	String getLogFileName(Product product) {
		// The resume log is keyed by title, so products with the same title share one log.
		return product.getTitle() + ".log";
	}

	/**
	 * Save install state of all contents of <code>product</code> in
	 * "./InstallationCenter/newInstaller.log" and rename log file to original
	 * name after successful write of new values.
	 * 
	 * @param directory The directory in which the contents are located.
	 * @param product The product containing the contents.
	 * 
	 */
	void saveState(File directory, Product product) {
		synchronized(getLock()) {
			try {
				File logDir = new File(Services.osService.getInstallerDir(), "InstallationCenter");
				// Written to a shared temporary file first and then renamed over <title>.log. The
				// lock keeps two saves from writing the temporary file at once.
				File file = new File(logDir, "newInstaller.log");
				file.getParentFile().mkdirs();

				List<Map<String, Object>> stateList = new ArrayList<>();
				Map<String, Object> state = new HashMap<>();
				// The format read back by readDownloadState is a downloadPath entry first, then
				// one {name, state} entry per content.
				state.put("downloadPath", directory.getAbsolutePath());
				stateList.add(state);

				for (Content content : product.getContents()) {
					state = new HashMap<>();
					state.put("name", content.getTitle());
					state.put("state", content.getStatus());
					stateList.add(state);
				}

				ObjectMapper mapper = new ObjectMapper();
				mapper.writeValue(file, stateList);

				// rename
				File existing = new File(logDir, getLogFileName(product));
				if (existing.exists()) {
					existing.delete();
				}
				file.renameTo(existing);
			} catch (Exception ex) {
				LOG.error("", ex);
			}
		}
	}

	/**
	 * Read state of all contents of this product by looking in
	 * "./InstallationCenter" for files like "Name of Product.log", e.g. "Mozart Composer.log".
	 * 
	 * @return The directory where the download state is found.
	 */
	@Override
	public File readDownloadState(Product product) {
		File logDir = new File(Services.osService.getInstallerDir(), "InstallationCenter");
		File downloadDir = null;

		synchronized(getLock()) {
			// reset all states
			for (Content content : product.getContents()) {
				content.setStatus(0);
			}
	
			if (product.getTitle().contains("PLAY")) {
				return downloadDir;
			}
	
			InputStream stream = null;
			File logFile = new File(logDir, getLogFileName(product));
			if (!logFile.exists()) {
				return downloadDir; // no download in progress
			}
			// An empty log is deleted and treated as having no download in progress.
			if (logFile.length() == 0) {
				logFile.delete();
				return downloadDir; // log file is empty
			}
			try {
				stream = new FileInputStream(logFile);
		
				ObjectMapper mapper = new ObjectMapper();
				List<Map<String, Object>> result = mapper.readValue(stream, new TypeReference<List<Map<String,Object>>>(){});
		
				// An entry with "downloadPath" sets the directory, and the last such entry wins.
				// Every other entry is expected to carry "name" and "state", matched against
				// content titles. On a parse error, statuses applied so far are kept.
				for (Map<String, Object> value : result) {
					if (value.containsKey("downloadPath")) {
						downloadDir = new File(value.get("downloadPath").toString());
					} else {
						for (Content content : product.getContents()) {
							String contentName = value.get("name").toString();
							if (content.getTitle().equals(contentName)) {
								int state = Integer.valueOf(value.get("state").toString());
								content.setStatus(state);
							}
						}
					}
				}
			} catch (IOException | NumberFormatException ex) {
				LOG.error("",  ex);
			} finally {
				Utils.closeStream(stream);
			}
		}
		return downloadDir;
	}

	/**
	 * Verify state of all contents of this product. If a content is marked as
	 * present but its file does not exist on the disk, its status is reset to 0.
	 * 
	 * @param directory The directory in which to check the contents.
	 * @param product The product which owns the contents.
	 */
	@Override
	public void verifyDownloadState(File directory, Product product) {
		synchronized(getLock()) {
			for(Content content : product.getContents()) {
				File contentFile = new File(directory, content.getFileName());
				// -2: the file is deleted and the status set to 0. -1: becomes 1 when the file
				// exists. 1 or 2: becomes 0 when the file is missing. Any other status is left
				// unchanged.
				switch(content.getStatus()) {
					case -2:
						if(contentFile.exists()) {
							contentFile.delete();
						}
						content.setStatus(0);
						break;
					case -1:
						if(contentFile.exists()) {
							content.setStatus(1);
						}
						break;
					case 1:
						if(!contentFile.exists()) {
							content.setStatus(0);
						}
						break;
					case 2:
						if(!contentFile.exists()) {
							content.setStatus(0);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void removeLogFile(Product product) {
		synchronized(getLock()) {
			// Removes the logs of every product sharing the location, not only this one.
			for (Product p : product.getLocation().getProducts()) {
				File logDir = new File(Services.osService.getInstallerDir(), "InstallationCenter");
				File logFile = new File(logDir, getLogFileName(p));
				if (logFile.exists()) {
					logFile.delete();
				}
			}
		}
	}

	@Override
	public void resetDownload(Product product) {
		synchronized(getLock()) {
			for (Product p : product.getLocation().getProducts()) {
				// For each product at the location: statuses are reset, then the files are reset
				// only when the resume directory still exists.
				File downloadDir = readDownloadState(p);
				if (downloadDir != null && downloadDir.exists()) {
					Services.fileService.resetDownload(p, downloadDir);
				}
			}
		}
		// Runs after the lock is released and takes it again.
		removeLogFile(product);
	}

	public boolean isTerminated() {
		return terminated;
	}

	public Long getLengthScheduled() {
		return lengthScheduled;
	}

	/**
	 * This lock object is able to avoid concurrent modifications to the active
	 * download processes.
	 * 
	 * @return The lock object.
	 */
	public Object getLock() {
		return lock;
	}

	@Override
	public void registerHandler(String name, InstallationHandler handler) {
		// A name that is already registered replaces that handler, built-ins included.
		handlerRegistry.put(name, handler);
	}

	@Override
	public InstallationHandler lookupHandler(Product product) {
		// Without a handler name, products with dependencies use "dependent" and the rest
		// "default". An unknown name also falls back to "default".
		if (product.getHandler() == null) {
			if (!product.getDependencies().isEmpty()) {
				return handlerRegistry.get("dependent");
			}
			return handlerRegistry.get("default");
		}
		InstallationHandler handler = handlerRegistry.get(product.getHandler());
		if (handler == null) {
			handler = handlerRegistry.get("default");
		}
		return handler;
	}

	@Override
	public boolean canInstall(Product product) {
		InstallationHandler handler = lookupHandler(product);
		if (handler != null) {
			return handler.canInstall(product);
		}
		return true;
	}

	private boolean isJavaFXAvailable() {
		try {
			// Check if JavaFX classes are available
			Class.forName("javafx.application.Platform");
			// Try to access the Platform to see if JavaFX is initialized
			Platform.isFxApplicationThread();
			return true;
		} catch (ClassNotFoundException | IllegalStateException | NoClassDefFoundError e) {
			// JavaFX is not available or not initialized
			return false;
		} catch (Exception e) {
			// Any other exception likely means JavaFX is not properly initialized
			return false;
		}
	}

}
