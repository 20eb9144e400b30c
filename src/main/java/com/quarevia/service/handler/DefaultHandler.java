/*
 * Default installation strategy. It picks which content items to fetch, maps archive paths to disk
 * locations, derives installed state from the recorded instrument directory and version files, and
 * after unpacking records location and versions, saves the catalog, copies a Windows shortcut and
 * may launch a platform installer on its own thread. Version files are named after the chunk name
 * plus a suffix (.ewui instruments, .ewus samples, .ewu dependent). They go in the product's
 * location directory when writable and otherwise in the OS chunk directory. Reads and writes of
 * these files are serialised on lock.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Location;
import com.quarevia.model.Product;
import com.quarevia.service.InstallationHandler;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.service.InstallerService.InstallationType;
import com.quarevia.service.production.FileServiceImpl;
import com.quarevia.util.VersionIdentifier;
import com.quarevia.util.XmlDocumentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultHandler implements InstallationHandler
{
	final static Logger LOG = LogManager.getLogger(DefaultHandler.class.getName());
	/**
	 * Serialises getInstalledVersion against the location and version writes in postUnpack, so a
	 * reader never sees half-written files; writeVersions additionally synchronizes on the handler
	 * instance itself.
	 */
	private final Object lock = new Object();
	/**
	 * Refers to the thread most recently started by runPlatformInstaller; each call replaces it.
	 */
	Thread currentInstallerThread;

	public DefaultHandler()
	{
	}

	@Override
	public boolean canInstall(Product product)
	{
		return true;
	}

	/**
	 * For UPDATE every item is kept except those whose content field equals "instruments". For
	 * other types an item is kept only if its type is "zip" and the product is a library-drive
	 * product, so a "doc" item on a library-drive product is dropped.
	 */
	@Override
	public boolean filterContent(Product product, Content content, InstallationType installationType)
	{
		if (installationType == InstallationType.UPDATE)
		{
			return !"instruments".equals(content.getContent());
		}

		return product.isLibraryDrive() && content.getType().equals("zip");
	}

	@Override
	public File resolveDestination(Product product, Content content, File sourceDir, String destSubDir)
	{
		File destinationFile = null;
		// Drops the first path segment. For example "Pack/Instruments/A" becomes "Instruments/A",
		// and a path with no '/' is kept whole because indexOf gives -1 and the substring starts
		// at 0.
		destSubDir = destSubDir.substring(destSubDir.indexOf("/") + 1);
		if (null != content.getType())
		{
			switch (content.getType())
			{
				case "chunk":
					return null;
				case "edenChunk":
					return null;
				case "doc":
					// Both program and installer directories are created before any doc is placed,
					// even when the doc is later rejected.
					final File programDir = Services.osService.getProgramDir();
					if (!programDir.exists())
					{
						programDir.mkdirs();
					}
					final File installerDir = Services.osService.getInstallerDir();
					if (!installerDir.exists())
					{
						installerDir.mkdirs();
					}
					if (destSubDir.contains("Standalone") || destSubDir.contains("Icon"))
					{
						return null;
					}
					else
					{
						destinationFile = new File(programDir, destSubDir);
					}
					// The destination is created as a directory, so callers receive a folder to
					// unpack into rather than a file path.
					destinationFile.mkdirs();
					break;
				default:
					// Cuts any prefix before the instrument or sample folder name. For example
					// "X/Extra/Inst/a" with instrument dir "Inst" becomes "Inst/a" under
					// sourceDir. The instrument name is tested first, so a path containing both
					// names is cut at the instrument name.
					if (product.getInstrumentDirName() != null && destSubDir.contains(product.getInstrumentDirName()))
					{
						destSubDir = destSubDir.substring(destSubDir.indexOf(product.getInstrumentDirName()));
						destinationFile = new File(sourceDir, destSubDir);
					}
					else if (product.getSampleDirName() != null && destSubDir.contains(product.getSampleDirName()))
					{
						destSubDir = destSubDir.substring(destSubDir.indexOf(product.getSampleDirName()));
						destinationFile = new File(sourceDir, destSubDir);
					}
					else
					{
						destinationFile = new File(sourceDir, destSubDir);
					}
			}
		}
		return destinationFile;
	}

	@Override
	public InstallationState getState(Product product)
	{
		// Without a recorded instrument directory the product is NOT_INSTALLED. With one, the
		// location's instrument folder is filled in from that record when unknown, then checked on
		// disk. An existing folder gives INSTALLED, or OUTDATED when an instrument update exists
		// and the installed version differs. A missing folder gives MISSING. The product's
		// installed flag is set to match.
		Location location = product.getLocation();
		File installPath = Services.fileService.readInstrumentDir(product);
		if (installPath != null)
		{
			File instrumentDir = location.getInstrumentDirectory(product);
			if (instrumentDir == null)
			{
				location.updateFromInstrumentDirectory(product, installPath);
				instrumentDir = location.getInstrumentDirectory(product);
			}
			if (instrumentDir != null && instrumentDir.exists())
			{
				product.setInstalled(true);
				if (product.hasInstrumentUpdate())
				{
					// Goes through InstallerService rather than this class, so the version comes
					// from whichever handler is registered for the product.
					final String installedVersion = Services.installerService.getInstalledVersion(product);
					if (! installedVersion.equals(product.getInstrumentsVersion()))
					{
						return InstallationState.OUTDATED;
					}
				}
				return InstallationState.INSTALLED;
			}
			else
			{
				product.setInstalled(false);
				return InstallationState.MISSING;
			}
		}
		return InstallationState.NOT_INSTALLED;
	}

	@Override
	public String getInstalledVersion(Product product)
	{
		// An invalid location yields "" without touching the disk or the lock.
		if (!product.getLocation().isValid())
		{
			return "";
		}
		synchronized (lock)
		{
			String inProductDir = "";
			try
			{
				// Reads the .ewui file in the product directory, then the one in the chunk
				// directory. The chunk copy wins only when strictly newer: "1.0.2" here and
				// "1.0.3" there gives "1.0.3", while equal versions keep the product-directory
				// value. An exception leaves whatever was already read.
				File versionFile = new File(product.getLocation().getDirectory(), product.getChunkName() + ".ewui");
				if (versionFile.canRead())
				{
					inProductDir = readVersion(versionFile);
				}
				File chunkVersionFile = new File(Services.osService.getChunkDir(), product.getChunkName() + ".ewui");
				if (chunkVersionFile.canRead())
				{
					String inChunkDir = readVersion(chunkVersionFile);
					if (VersionIdentifier.compare(inChunkDir, inProductDir) > 0)
					{
						// chunk dir has newer version info
						return inChunkDir;
					}
				}
			}
			catch (Exception ex)
			{
			}
			return inProductDir;
		}
	}

	@Override
	public int checkVersion(Product product, String targetVersion)
	{
		return 0;
	}

	@Override
	public boolean postUnpack(Product product, File downloadDir, File installDir, InstallationType installationType)
	{
		// Location and version files are written only for products that name both a sample and an
		// instrument directory. The whole step runs under lock and ends with saving the catalog.
		// The shortcut copy follows outside the lock.
		if (product.getSampleDirName() != null && product.getInstrumentDirName() != null) {
			synchronized (lock) 
			{
				FileServiceImpl.writeLocation(product);
				if (installationType != InstallationType.RELOCATE) 
				{
					// Order matters: writeVersions deletes the .ewu file and writeDependentVersion
					// then recreates it for products with dependencies, so swapping them would
					// leave dependent products without a .ewu file.
					if (!writeVersions(product)) {
						return false;
					}
					if (!writeDependentVersion(product)) {
						return false;
					}
				}
				Services.productService.saveCatalog();
			}
			copyLinks(product);
		}

		// A platform installer runs only on INSTALL or REINSTALL. A missing installer file makes
		// the method return false, and otherwise the notification is sent once the launch thread
		// has started, not when the installer finishes.
		if (product.getInstaller() != null)
		{
			if (installationType == InstallationType.INSTALL || installationType == InstallationType.REINSTALL)
			{
				if (!runPlatformInstaller(product, downloadDir, true)) {
					return false;
				}
				Services.notifyListeners("notification", product.getTitle() + " installer has started");
			}
		}
		return true;
	}

	@Override
	public void prepareRelocate(Product product, File tempDir)
	{
		// Zip items are set to status 3 and every other item to 0; prepareUpdate applies the
		// reverse split for instrument zips.
		for (Content content : product.getContents())
		{
			if (content.getType().equals("zip"))
			{
				content.setStatus(3);
			}
			else
			{
				content.setStatus(0);
			}
		}
	}

	@Override
	public void prepareUpdate(Product product, File tempDir)
	{
		// Only zip items whose content is "instruments" get status 0, and all others get 3.
		for (Content content : product.getContents())
		{
			if (content.getType().equals("zip") && "instruments".equals(content.getContent()))
			{
				content.setStatus(0);
			}
			else
			{
				content.setStatus(3);
			}
		}
	}

	@Override
	public void prepareInstall(Product product, File tempDir)
	{
		// Clears the cancelled flag on every item and leaves statuses unchanged.
		for (Content content : product.getContents())
		{
			content.setCancelled(false);
		}
	}

	private boolean writeDependentVersion(Product product)
	{
		// Products without dependencies succeed without writing anything. Otherwise the samples
		// version goes into the .ewu file.
		if (product.getDependencies().isEmpty())
		{
			return true;
		}
		File versionFile = getVersionFile(product, ".ewu");
		return writeVersion(versionFile, product.getSamplesVersion());
	}

	protected synchronized boolean writeVersions(Product product)
	{
		// A failed instruments write returns false before the .ewu file is deleted or the samples
		// file written. The final result is that of the .ewus write.
		File versionFile = getVersionFile(product, ".ewui");
		if (!writeVersion(versionFile, product.getInstrumentsVersion()))
		{
			return false;
		}
		File oldVersion = getVersionFile(product, ".ewu");
		if (oldVersion.exists())
		{
			oldVersion.delete();
		}
		File sampleVersion = getVersionFile(product, ".ewus");
		return writeVersion(sampleVersion, product.getSamplesVersion());
	}

	boolean writeVersion(File versionFile, String version)
	{
		try
		{
			Document doc = XmlDocumentHelper.create();
			Element update = doc.createElement("update");
			doc.appendChild(update);
			Calendar now = Calendar.getInstance();
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			String dateString = formatter.format(now.getTime());
			Element versionElement = doc.createElement("version");
			versionElement.appendChild(doc.createTextNode(version));
			update.appendChild(versionElement);
			Element lastUpdated = doc.createElement("lastUpdated");
			lastUpdated.appendChild(doc.createTextNode(dateString));
			update.appendChild(lastUpdated);
			try (FileOutputStream stream = new FileOutputStream(versionFile))
			{
				stream.write(XmlDocumentHelper.toByteArray(doc));
			}
			return true;
		}
		catch (DOMException | IOException ex)
		{
			Services.notifyListeners("notification", "Could not write version file");
			LOG.error("Exception writing version file", ex);
		}
		return false;
	}

	String readVersion(File versionFile)
	{
		if (!versionFile.canRead())
		{
			return "";
		}
		try
		{
			Document doc = XmlDocumentHelper.parse(versionFile);
			NodeList list = doc.getElementsByTagName("version");
			Node version = list.item(0);
			return version.getTextContent();
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	protected File[] findInstruments(File root)
	{
		boolean foundInstruments = false;
		boolean foundSamples = false;

		File[] result = new File[2];
		File[] files = root.listFiles();
		if (files == null)
		{
			return null;
		}

		for (final File file : files)
		{
			if (file.isDirectory())
			{
				if (file.getName().toLowerCase().contains("instrument"))
				{
					result[0] = file;
					if (foundSamples)
					{
						return result;
					}
					foundInstruments = true;
				}
				else if (file.getName().toLowerCase().contains("sample"))
				{
					result[1] = file;
					if (foundInstruments)
					{
						return result;
					}
					foundSamples = true;
				}
				else if (!foundInstruments && !foundSamples)
				{
					File[] returned = findInstruments(file);
					if (returned != null)
					{
						return returned;
					}
				}
			}
		}
		return null;
	}

	protected boolean runPlatformInstaller(final Product product, File unpackDir, final boolean waitComplete)
	{
		// The installer is looked for inside the product's own folder under the unpack directory.
		// Without one, listeners are notified and false is returned.
		unpackDir = new File(unpackDir, product.getProductDirName());
		
		File installerFile = findInstaller(unpackDir, product);
		if (installerFile == null)
		{
			Services.notifyListeners("notification", "Could not find installer for " + product.getTitle());
			LOG.warn("Installer file not found: " + product.getTitle());
			return false;
		}
		
		// The installer is launched from a JavaFX Task run on a plain new thread. The method
		// therefore returns true as soon as the thread starts. "installComplete" is sent after the
		// process exits when waitComplete is set, or at once if the launch returns no process.
		Task<Void> installerTask = new Task<Void>()
		{
			@Override
			protected Void call() throws Exception
			{
				final Process process = Services.osService.launchInstaller(installerFile);
				if (process == null)
				{
					Services.notifyListeners("notification", "Could not launch installer for " + product.getTitle());
					Services.notifyListeners("installComplete", product);	
					return null;
				}
				if (waitComplete) {
					process.waitFor();
					Services.notifyListeners("installComplete", product);
				}
				return null;
			}
		};
		currentInstallerThread = new Thread(installerTask);
		currentInstallerThread.start();
		return true;
	}

	protected File findInstaller(File unpackDir, Product product)
	{
		// Tries the exact name first, then a search. On macOS it then tries .mpkg, then .pkg.
		// Elsewhere it tries .msi or .exe filtered by "64", then "32", then "x86".
		File installerFile = new File(unpackDir, product.getInstaller());
		if (! installerFile.exists()) {
			installerFile = Services.fileService.find(unpackDir, true, product.getInstaller(), null, 0); 
		}
		if (installerFile == null)
		{
			if (Config.isMac())
			{
				// The .mpkg search passes true for the directory flag, while the .pkg, .msi and
				// .exe searches pass false.
				installerFile = Services.fileService.find(unpackDir, true, ".mpkg", null, 0);
				if (installerFile == null)
				{
					installerFile = Services.fileService.find(unpackDir, false, ".pkg", null, 0);
				}
			}
			else
			{
				installerFile = Services.fileService.find(unpackDir, false, ".msi", "64", 0);
				if (installerFile == null)
				{
					installerFile = Services.fileService.find(unpackDir, false, ".exe", "64", 0);
				}
				if (installerFile == null)
				{
					installerFile = Services.fileService.find(unpackDir, false, ".exe", "32", 0);
				}
				if (installerFile == null)
				{
					installerFile = Services.fileService.find(unpackDir, false, ".exe", "x86", 0);
				}
			}
		}
		return installerFile;
	}

	protected File getVersionFile(Product product, String suffix)
	{
		// For example chunk name "Lib" with suffix ".ewus" gives Lib.ewus in the location
		// directory, or in the chunk directory when the location is not writable.
		// getInstalledVersion reads both places, so either copy is found.
		File versionDir = product.getLocation().getDirectory();
		if (versionDir.canWrite())
		{
			return new File(versionDir, product.getChunkName() + suffix);
		}
		return new File(Services.osService.getChunkDir(), product.getChunkName() + suffix);
	}

	private void copyLinks(Product product)
	{
		// Only on Windows and only for products with a shortcut: the file is copied from the
		// program directory into a fixed Start Menu programs folder. An IOException is caught, so
		// postUnpack's result does not depend on the copy.
		if (Config.isWindows()) 
		{
			if (product.getShortcut() != null) 
			{
				try 
				{
					File lnkFile = new File(Services.osService.getProgramDir(), product.getShortcut());
					File destination = new File("C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\EastWest");
					FileUtils.copyFileToDirectory(lnkFile, destination);
				} 
				catch (IOException e)
				{
				}	
			}
		}
	}
}
