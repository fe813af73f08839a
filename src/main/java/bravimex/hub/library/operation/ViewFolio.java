/*
 * Operation that opens one folio through the injected FolioOpenController, with the folio set as
 * its owner once construction finishes.
 */
package bravimex.hub.library.operation;

import bravimex.hub.library.FolioOpenController;
import bravimex.hub.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
	Folio _folio;

	protected ViewFolio(Folio folio)
	{
		super(false);
		_folio = folio;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		_folioOpenController.openFolio(_folio);
	}

	@Inject FolioOpenController _folioOpenController;
}
