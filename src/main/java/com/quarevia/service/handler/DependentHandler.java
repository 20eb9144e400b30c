/*
 * Refines the default installed-state check. When DefaultHandler reports INSTALLED or OUTDATED,
 * the product is INSTALLED unless an instrument update exists and a non-empty installed version
 * differs. So an empty version gives INSTALLED where DefaultHandler would give OUTDATED.
 * Otherwise, for titles containing certain words, the existence of a fixed samples folder under
 * the location directory also counts as installed. In all remaining cases the installed flag is
 * cleared and the parent's NOT_INSTALLED or MISSING is returned.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;

import java.io.File;

public class DependentHandler extends DefaultHandler
{
	public DependentHandler()
	{
	}

	@Override
	public InstallationState getState(Product product)
	{
		InstallationState parentState = super.getState(product);

		if (parentState == InstallationState.INSTALLED || parentState == InstallationState.OUTDATED)
		{
			product.setInstalled(true);
			String installedVersion = Services.installerService.getInstalledVersion(product);
			if (installedVersion != null && !installedVersion.isEmpty())
			{
				if (product.hasInstrumentUpdate() && !installedVersion.equals(product.getInstrumentsVersion()))
				{
					return InstallationState.OUTDATED;
				}
			}

			return InstallationState.INSTALLED;
		}
		// These title checks run only after the parent found no installation, so a matching folder
		// turns NOT_INSTALLED or MISSING into INSTALLED.
		if (product.getTitle().contains("Plus"))
		{
			File directory = new File(product.getLocation().getDirectory(), "Platinum Plus Samples");
			if (directory.exists())
			{
				product.setInstalled(true);
				return InstallationState.INSTALLED;
			}
		}
		if (product.getTitle().contains("Stormdrum 2"))
		{
			File directory = new File(product.getLocation().getDirectory(), "SD2 PRO Samples");
			if (directory.exists())
			{
				product.setInstalled(true);
				return InstallationState.INSTALLED;
			}
		}

		product.setInstalled(false);
		return parentState;
	}
}
