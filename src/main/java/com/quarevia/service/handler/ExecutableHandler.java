/*
 * Treats the product as an executable in the program directory. It is NOT_INSTALLED when that file
 * is absent, INSTALLED when the file version reported by the OS equals the product's version, and
 * OUTDATED for any other value, older or newer.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;

import java.io.File;

public class ExecutableHandler extends PlatformInstallHandler
{
	@Override
	public InstallationState getState(Product product)
	{
		File path = getPath(product);
		if (path != null && path.exists())
		{
			String installedVersion = getInstalledVersion(product);
			if (!installedVersion.equals(product.getVersion()))
			{
				return InstallationState.OUTDATED;
			}
			return InstallationState.INSTALLED;
		}
		return InstallationState.NOT_INSTALLED;
	}

	@Override
	public String getInstalledVersion(Product product)
	{
		// The version is read from the same path getState checks, through the OS file-version
		// query.
		return Services.osService.getFileVersion(getPath(product).getAbsolutePath());
	}

	File getPath(Product product)
	{
		return new File(Services.osService.getProgramDir(), product.getExecutable());
	}
}
