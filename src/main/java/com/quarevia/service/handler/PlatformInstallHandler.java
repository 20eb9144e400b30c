/*
 * Runs the unpacked platform installer and then posts a "notification" naming the product; if
 * runPlatformInstaller fails, postUnpack returns false without notifying.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationType;

import java.io.File;

public abstract class PlatformInstallHandler extends DefaultHandler {

	@Override
	public boolean postUnpack(Product product, File downloadDirectory, File unpackDirectory, InstallationType type) {
		if (!runPlatformInstaller(product, downloadDirectory, true))
			return false;
		
		Services.notifyListeners("notification", product.getTitle() + " installer has started");
		
		return true;
	}
}
