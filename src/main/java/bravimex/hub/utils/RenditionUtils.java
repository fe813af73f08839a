package bravimex.hub.utils;

import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.model.Orientation;
import bravimex.hub.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides methods to help find specific renditions in Hub libraries.
 *
 */
@Singleton
public class RenditionUtils
{
	/**
	 * Package-private rather than private so the injection adapter in this package can assign
	 * these fields directly.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject FolioDescriptorUtils _folioDescriptorUtils;
	@Inject LibraryModel _libraryModel;

	@Inject
	public RenditionUtils()
	{
	}

	/**
	 * Given a list of folios, find the best rendition for each issue available on this device. If there aren't any that ship with this device, get
	 * the first one in the list that works on this device that can be downloaded. In all cases, remove duplicates based on issueId, with
	 * preference to viewable local renditions.
	 *
	 * @param folios A list of folios (possibly with duplicate issueIds)
	 * @return A list of the "best" folios on this device (each issueId found only once; preference given for viewable renditions on shelf)
	 */
	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios)
	{
		// Holds at most one folio per key. HashMap value order is unspecified, so the returned
		// list comes back in no particular order.
		Map<String, FolioDescriptor> filteredFolios = new HashMap<String, FolioDescriptor>();
		// Display sizes and default orientation are read once and reused for every comparison in
		// the loop.
		Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
		Orientation deviceOrientation = _deviceUtils.getDefaultOrientation();

		for (FolioDescriptor folioDescriptor : folios)
		{
			String issueId = folioDescriptor.issueId;
			// We don't filter issueIds for stage folios, since they don't have an issue Id
			// so we need to create a key that would match for filtering viewable and non-viewable
			// Stage folios using subpath as 'issueId' during this filtering phase.
			if (_folioDescriptorUtils.isStage(folioDescriptor))
			{
				// A null issueId becomes the text "null" in this key, so stage folios end up
				// grouped by subpath. Non-stage folios with a null issueId all share the map's
				// null key.
				issueId = issueId + "_" + folioDescriptor.subpath;
			}

			FolioDescriptor existingFolio = filteredFolios.get(issueId);

			// A folio whose key has not been seen yet is always taken.
			boolean takeThisFolio = true;

			// A stored viewable folio is never replaced, so among viewable folios the first in
			// list order wins. A viewable folio always replaces a non-viewable one. Between two
			// non-viewable folios the better fit decides.
			if (existingFolio != null)
			{
				if (!_folioDescriptorUtils.isViewable(existingFolio))
				{
					if (_folioDescriptorUtils.isViewable(folioDescriptor))
					{
						takeThisFolio = true;
					}
					else
					{
						int fit = compareFolioRenditions(folioDescriptor, existingFolio, portraitDisplaySpace, landscapeDisplaySpace,
						                                 deviceOrientation);
						// Positive means the new rendition fits better; negative keeps the
						// existing one.
						takeThisFolio = fit > 0;

						if (fit == 0)
						{
							// if the fit is identical...we can only resort to picking the newest
							// issue
							Date newIssueDate = folioDescriptor.date;
							Date preExistigIssueDate = existingFolio.date;
							// With equal fit, a dated folio replaces an undated one, and an
							// undated new folio never replaces anything.
							takeThisFolio = (newIssueDate != null && preExistigIssueDate == null) ||
							                (newIssueDate != null && preExistigIssueDate != null && newIssueDate.after
								                (preExistigIssueDate));
						}
					}
				}
				else
				{
					takeThisFolio = false; // Already viewable, so keep the existing one
				}
			}

			if (takeThisFolio)
			{
				filteredFolios.put(issueId, folioDescriptor);
			}
		}

		List<FolioDescriptor> bestFolioList = new ArrayList<FolioDescriptor>(filteredFolios.values());
		return bestFolioList;
	}

	/**
	 * Returns the pixel count of a rendition. We consider the width of a rendition the smallest
	 * dimension and the height the wider dimension.
	 * <p/>
	 * This is a helper method that can be overridden in concrete implementations.
	 *
	 * @param renditionFolio The rendition to measure.
	 * @return the pixel count of the provided rendition
	 */
	protected Integer getFolioPixelCount(FolioDescriptor renditionFolio)
	{
		// Area as narrow times wide, e.g. 600 x 1024 gives 614400. In this class it only breaks
		// ties between renditions that cover the display in neither orientation.
		TargetDimension targetDimension = renditionFolio.targetDimensions;
		int folioNarrow = targetDimension.narrowDimension;
		int folioWide = targetDimension.wideDimension;
		return folioNarrow * folioWide;
	}

	/**
	 * Similar to the matchDisplaySpace routine evaluates if a rendition fits the display space,
	 * except it checks for when the rendition narrow dimension is >= than the display space.
	 * <p/>
	 * #returns A map with points indicating supported orientations. At the end of this routine,
	 * and for positive match, we set points for that orientation in which the folio fits the display
	 * space snugly. If folio does not fit at all (both dimension are larger than respective display dimension),
	 * leave both keys with 0s.
	 *
	 * @param renditionFolio       A rendition.
	 * @param displaySpace         The dimension of the values display space in portrait mode
	 * @param displaySpaceRotated: The dimension of the values display space in landscape mode
	 * @return A map with points indicating supported orientation.
	 */
	protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor renditionFolio,
	                                                           Dimension displaySpace,
	                                                           Dimension displaySpaceRotated)

	{
		// define default points for each orientation.
		final Map<Orientation, Integer> orientationPoints = new HashMap<Orientation, Integer>();
		// Both keys start at 0 so callers can add the two values without a null check. An
		// orientation the rendition does not support stays 0.
		orientationPoints.put(Orientation.LANDSCAPE, 0);
		orientationPoints.put(Orientation.PORTRAIT, 0);

		// Check what orientation the rendition supports, if none is specified we just go ahead and check.
		final SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(renditionFolio);
		final TargetDimension targetDimension = renditionFolio.targetDimensions;

		// Check fits in portrait display
		if (supportedOrientations == null
			    || supportedOrientations == SupportedOrientations.BOTH
			    || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
		{
			// Covers the portrait display when the narrow side is at least the width and the wide
			// side at least the height, e.g. 768x1024 on a 480x800 display scores 1.
			final boolean fitsPortraitDisplay = targetDimension.narrowDimension >= displaySpace.width &&
			                                    targetDimension.wideDimension >= displaySpace.height;
			if (fitsPortraitDisplay)
			{
				orientationPoints.put(Orientation.PORTRAIT, 1);
			}
		}

		// Check fit on landscaped dsiplay space
		if (supportedOrientations == null ||
		    supportedOrientations == SupportedOrientations.BOTH ||
		    supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
		{
			// In landscape the narrow side is measured against the rotated height and the wide
			// side against the rotated width.
			boolean fitsLandscapeDisplay = targetDimension.narrowDimension >= displaySpaceRotated.height &&
			                               targetDimension.wideDimension >= displaySpaceRotated.width;
			if (fitsLandscapeDisplay)
			{
				orientationPoints.put(Orientation.LANDSCAPE, 1);
			}
		}

		return orientationPoints;
	}

	/**
	 * Given a rendition and device dimensions, get the best fitting orientation and the
	 * area of application (screen area not covered - screen area covered). We set high number
	 * as we do not know what the app might use it for. A rendiiton might be a bad match
	 * though given its fit cn still be great, the assessment of where the rendition should be
	 * picked is deferred to the caller.
	 *
	 * @param renditionFolio Given a rendition.
	 * @param displaySpace   The display space of the device in portrait orientation
	 * @param displaySpaceRotated   The display space of the device in landscape orientation
	 * @return Map with best fit orientation and screen area covered when using rendition.
	 */
	protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor renditionFolio,
	                                                          Dimension displaySpace,
	                                                          Dimension displaySpaceRotated)
	{
		final Map<Orientation, Integer> bestOrientationMap = new HashMap<Orientation, Integer>();
		// Unsupported orientations keep Integer.MAX_VALUE, so they never win a smaller-is-better
		// comparison.
		bestOrientationMap.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		bestOrientationMap.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

		final SupportedOrientations supportedOrientations
			= _folioDescriptorUtils.evaluateSupportedOrientations(renditionFolio);
		final TargetDimension targetDimension = renditionFolio.targetDimensions;

		if (supportedOrientations == null ||
		    supportedOrientations == SupportedOrientations.BOTH ||
		    supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
		{
			// Note that we calculate X and Y separately to decide which dimension is encompassed  and which to scale
			// we do USE WIDE dimension as scalable than narrow dimension so we can freely compare one dimension with the other.
			final int scaledWidthX = (int) ((float) targetDimension.narrowDimension * displaySpace.height /
			                                targetDimension.wideDimension);
			final int scaledHeightY = (int) ((float) targetDimension.wideDimension * displaySpace.width /
			                                 targetDimension.narrowDimension);

			// Gives the display area left uncovered once the rendition is scaled to fit inside it.
			// If filling the height would make it too wide, it fills the width and the height gap
			// is counted; otherwise the width gap is counted. Example: display 480x800, rendition
			// 600x1024: scaledWidthX = 600*800/1024 = 468, scaledHeightY = 1024*480/600 = 819, 468
			// <= 480, result 800*(480-468) = 9600.
			final int targetOrientationAreaCoveredPx = scaledWidthX > displaySpace.width ?
			                                           displaySpace.width * (displaySpace.height - scaledHeightY) :
			                                           displaySpace.height * (displaySpace.width - scaledWidthX);

			bestOrientationMap.put(Orientation.PORTRAIT, targetOrientationAreaCoveredPx);
		}

		if (supportedOrientations == null ||
		    supportedOrientations == SupportedOrientations.BOTH ||
		    supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
		{
			// Note that we calculate X and Y separately to decide which dimension is encompassed  and which to scale
			// we do USE WIDE dimension as scalable than narrow dimension so we can freely compare one dimension with the other.
			final int scaledX = (int) ((float) targetDimension.wideDimension * displaySpaceRotated.height /
			                           targetDimension.narrowDimension);
			final int scaledY = (int) ((float) targetDimension.narrowDimension * displaySpaceRotated.width /
			                           targetDimension.wideDimension);

			// Same rule in landscape, with the wide side along the rotated width. Same rendition
			// on 800x480: scaledX = 1024*480/600 = 819 > 800, scaledY = 600*800/1024 = 468, result
			// 800*(480-468) = 9600.
			final int targetOrientationAreaCoveredPx = scaledX > displaySpaceRotated.width ?
			                                           displaySpaceRotated.width * (displaySpaceRotated.height - scaledY) :
			                                           displaySpaceRotated.height * (displaySpaceRotated.width - scaledX);

			bestOrientationMap.put(Orientation.LANDSCAPE, targetOrientationAreaCoveredPx);
		}
		return bestOrientationMap;
	}

	/**
	 * Helper method that lets a rendition specify if it fits the display space narrow dimension and wide dimension for each orientated associated.
	 * It uses the deviceOrientation as a tie breaker (e.g. if this device is in Portrait mode...the rendition supports both...and wide width
	 * have been picked...then we will set 2 points to the landscape orientation and 1 point to portrait).
	 * Example of treating both orientations without picking a particular orientation.
	 * <pre>
	 * 		Dislay :
	 * 				 width height
	 * 				 480 	 760
	 * 		Folio :
	 * 				 width 	 height 	 orient 	 points
	 * 				 760 	 480 		 LSC 		 1       <- this is why we say returned map indicate supported orientation
	 * 																	and not necessarily the best orientation.
	 * </pre>
	 *
	 * @param renditionFolio Given a rendition
	 * @param displaySpace   The dimension of the values display space in portrait mode
	 * @param displaySpaceRotated: The dimension of the values display space in landscape mode
	 * @param deviceOrientation    Device's orientation
	 * @return A map with points indicating supported orientation.
	 */
	protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor renditionFolio,
	                                                      Dimension displaySpace,
	                                                      Dimension displaySpaceRotated,
	                                                      Orientation deviceOrientation)

	{
		// define default points for each orientation.
		final Map<Orientation, Integer> orientationPoints = new HashMap<Orientation, Integer>();
		// Each orientation scores 0, 1 or 2, so the sum callers build ranges from 0 to 3.
		orientationPoints.put(Orientation.LANDSCAPE, 0);
		orientationPoints.put(Orientation.PORTRAIT, 0);

		// Check what orientation the rendition supports, if none is specified we just go ahead and check.
		final SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(renditionFolio);
		final TargetDimension targetDimension = renditionFolio.targetDimensions;

		// Check fits in portrait - portrait has a value of 1, except if the preferred device orientation
		// IS set to portrait (2 points indicates the user could prefer portrait), or its both and portrait how
		// the device orientation is set for the display.
		if (supportedOrientations == null
		    || supportedOrientations == SupportedOrientations.BOTH
		    || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
		{
			// Only an exact pixel match scores; a rendition one pixel off in either dimension gets
			// nothing here.
			final boolean fitsPortraitDisplay = targetDimension.narrowDimension == displaySpace.width
			                                    && targetDimension.wideDimension == displaySpace.height;
			if (fitsPortraitDisplay)
			{
				final boolean prefers = deviceOrientation == Orientation.PORTRAIT;
				// 2 when the device's default orientation is portrait, so an exact match in that
				// orientation outranks one in the other.
				orientationPoints.put(Orientation.PORTRAIT, prefers ? 2 : 1);
			}
		}

		// Check fit on landscape - same apply as above, just with landscape values being set, except that
		// landscape if the preferred device orientation, or if the setting values for display is set to
		// landscape to begin with.
		if (supportedOrientations == null ||
		    supportedOrientations == SupportedOrientations.BOTH ||
		    supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
		{
			boolean fitsLandscapeDisplay = targetDimension.narrowDimension == displaySpaceRotated.height
			                               && targetDimension.wideDimension == displaySpaceRotated.width;
			if (fitsLandscapeDisplay)
			{
				boolean prefers = deviceOrientation == Orientation.LANDSCAPE;
				orientationPoints.put(Orientation.LANDSCAPE, prefers ? 2 : 1);
			}
		}

		return orientationPoints;
	}

	/**
	 * Returns positive when the new rendition suits this device better, negative when the existing
	 * one does, 0 on a tie. Tiers are checked in order: exact-size points, then
	 * covering-the-display points, then pixel count or uncovered area.
	 */
	protected int compareFolioRenditions(FolioDescriptor newRenditionFolio,
	                                     FolioDescriptor existingRenditionFolio,
	                                     Dimension displaySpace,
	                                     Dimension displaySpaceRotated,
	                                     Orientation deviceOrientation)
	{
		int result;
		// check for match display space in default orientation
		Map<Orientation, Integer> folioMapA = matchDisplaySpace(newRenditionFolio, displaySpace, displaySpaceRotated, deviceOrientation);
		Integer folioAPoints = folioMapA.get(Orientation.PORTRAIT) + folioMapA.get(Orientation.LANDSCAPE);

		// match 2nd folio
		Map<Orientation, Integer> folioMapB = matchDisplaySpace(existingRenditionFolio, displaySpace, displaySpaceRotated, deviceOrientation);
		Integer folioBPoints = folioMapB.get(Orientation.PORTRAIT) + folioMapB.get(Orientation.LANDSCAPE);

		// If either rendition matches exactly, only these points decide, however large the other
		// one is.
		if (folioAPoints > 0 || folioBPoints > 0)
		{
			result = folioAPoints.compareTo(folioBPoints);
		}
		// If none of the rendition matches the display space - check if any is larger, since larger item can
		// always be scaled by the application.
		else
		{
			folioMapA = largerThanDisplaySpace(newRenditionFolio, displaySpace, displaySpaceRotated);
			folioAPoints = folioMapA.get(Orientation.PORTRAIT) + folioMapA.get(Orientation.LANDSCAPE);

			// match 2nd folio
			folioMapB = largerThanDisplaySpace(existingRenditionFolio, displaySpace, displaySpaceRotated);
			folioBPoints = folioMapB.get(Orientation.PORTRAIT) + folioMapB.get(Orientation.LANDSCAPE);

			// The product is zero when at least one rendition covers the display in neither
			// orientation. Both must cover in some orientation to reach the uncovered-area
			// comparison.
			if ((folioAPoints * folioBPoints) == 0)
			{
				if (folioAPoints != folioBPoints)
				{
					// A rendition that covers in some orientation beats one that covers in none.
					result = folioAPoints.compareTo(folioBPoints);
				}
				else
				{
					Integer folioAPixels = getFolioPixelCount(newRenditionFolio);
					Integer folioBPixels = getFolioPixelCount(existingRenditionFolio);
					// Neither covers the display in any orientation, so the larger pixel count
					// wins.
					result = folioAPixels.compareTo(folioBPixels);
				}
			}
			else
			{
				Map<Orientation, Integer> bestAOrientationMap = getFolioLetterBoxArea(newRenditionFolio, displaySpace, displaySpaceRotated);
				// The device's default orientation is compared first. An orientation the rendition
				// does not support yields Integer.MAX_VALUE here.
				Integer ascreenArea = bestAOrientationMap.get(deviceOrientation);

				// Fold in screen are 2 on device orientation
				Map<Orientation, Integer> bestBOrientationMap = getFolioLetterBoxArea(existingRenditionFolio, displaySpace, displaySpaceRotated);
				Integer bscreenArea = bestBOrientationMap.get(deviceOrientation);

				// we do negative sign, since if the same rendition is compared its same object
				// comes back with 0 as compared to any non-zero value, BUT we ant the rendition with
				// the least screen area where by the sign must be inverted. Same logic apply if
				// on preferred oreinetation its the same rendition supporting both orientation (will return 0),
				// we ask with the oposite orientation to give a chance for any other rendition to over take the
				// first on the list.
				result = -ascreenArea.compareTo(bscreenArea);
				if (result == 0)
				{
					// Reassigns only the local parameter; the caller's value is unchanged.
					deviceOrientation = deviceOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
					ascreenArea = bestAOrientationMap.get(deviceOrientation);
					bscreenArea = bestBOrientationMap.get(deviceOrientation);

					// we only negate upon check so that when the rendition with the least screen area
					// comes back as the best fit even against the same rendition.
					result = -ascreenArea.compareTo(bscreenArea);
				}
			}
		}
		return result;
	}
}
