/*
 * Sends a .tplib preset entry to a per-user preset folder instead of the product directory, and
 * allows installation only with a license and an existing plugin install. resolveDestination
 * stores the preset target in presetFile. postUnpack reads that field later to rewrite the file on
 * Windows, so it edits something only after resolveDestination has handled a .tplib entry on the
 * same instance.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GuitarHandler extends DefaultHandler {

	/**
	 * Stays null until a .tplib entry is resolved, and is null again if that entry's path escaped
	 * the preset folder.
	 */
	File presetFile = null;

	@Override
	public File resolveDestination(Product product, Content content, File productDirectory, String path) {

		if (path.endsWith(".tplib")) {
			String homeDir = System.getProperty("user.home");
			File presetFolder = Config.isWindows() ? new File(homeDir + "\\AppData\\Roaming\\TriplePlay_64") : new File(homeDir + "/Library/Application Support/TriplePlay_64");
			
			// Drops the first path segment, so "Presets/x.tplib" becomes "x.tplib"; with no slash,
			// indexOf gives -1 and the whole path is kept.
			path = path.substring(path.indexOf("/") + 1);
			
			presetFile = resolveWithin(presetFolder, path);
			
			presetFolder.mkdirs();
			
			return presetFile;
		}

		return super.resolveDestination(product, content, productDirectory, path);
	}

	/**
	 * Returns null when the canonical base plus path lies outside base, for example through "../"
	 * segments, or when canonicalizing throws.
	 */
	private static File resolveWithin(File base, String path) {
		File file = new File(base, path);
		try {
			if (!file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath()))
				return null;
		} catch (IOException ex) {
			return null;
		}
		return file;
	}

	@Override
	public boolean canInstall(Product product) {

		// Only the product's first GUID is checked for a license.
		if (!Services.licenseService.hasLicense(product.getGuids().get(0)))
			return false;

		if (Config.isMac()) {
			return new File("/Library/Audio/Plug-Ins/VST/TriplePlay.vst").exists();
		}
		else if (Config.isWindows()) {
			File tpFolder = new File(Services.osService.getChunkDir().getParentFile().getParentFile(), "TriplePlayFactory");
			return tpFolder.exists();
		}

		return false;
	}


	@Override
	public boolean postUnpack(Product product, File downloadDirectory, File unpackDirectory,
			InstallationType type) {
		
		if (Config.isWindows() && presetFile != null) {
			
			try {
				
				List<String> fileContent = new ArrayList<>(Files.readAllLines(presetFile.toPath(), StandardCharsets.UTF_8));
				
				for (int i = 0; i < fileContent.size(); i++) {
					String line = fileContent.get(i);
					fileContent.set(i, line.replace("\"Play\"", "\"play_VST_x64\""));
				}
				
				Files.write(presetFile.toPath(), fileContent, StandardCharsets.UTF_8);
				
			} catch (IOException ex) {
				LOG.error("Exception while editing tp preset file", ex);
			}	
		}
		
		return super.postUnpack(product, downloadDirectory, unpackDirectory, type);
	}
}
