package bravimex.hub.folioview.controller;

/**
 * Holds one enabled flag per WindowLocation, indexed by ordinal, plus an optional center location.
 */
public class WindowSize
{
	/**
	 * The location that corresponds to the window's center location.
	 */
	private WindowLocation _centerLocation;

	private final boolean[] _locations;

	public WindowSize()
	{
		// A new instance has every location disabled and no center. The slice methods throw
		// NullPointerException until a center is set.
		_locations = new boolean[WindowLocation.values().length];
		setLocationsToDisabled();
	}

	/**
	 * Sets the center location of the {@link WindowSize}.
	 * 
	 * @param centerLocation
	 */
	public void setCenterLocation(WindowLocation centerLocation)
	{
		_centerLocation = centerLocation;
	}

	/**
	 * Retrieves this window's center location.
	 * 
	 * @return The window's center location.
	 */
	public WindowLocation getCenterLocation()
	{
		return _centerLocation;
	}

	/**
	 * Sets the locations defined by this window's configuration to
	 * disabled.
	 */
	public void setLocationsToDisabled()
	{
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}
	}

	/**
	 * Resets the locations of the window to their initial
	 * enabled states.
	 */
	public void setLocationsToInitialValues()
	{
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = location.isEnabled();
		}
	}


	/**
	 * Returns true if any of the locations ({@link WindowLocation}) included
	 * in this window size represent an enabled location.
	 * 
	 * @return True if there's any enabled location.
	 */
	public boolean containsEnabledWindowLocation()
	{
		boolean containsEnabledWindowLocation = false;

		// Also false for a new instance and after setLocationsToDisabled.
		for (boolean location : _locations) {
			if (location) {
				containsEnabledWindowLocation = true;
				break;
			}
		}

		return containsEnabledWindowLocation;
	}

	public boolean containsEnabledRightSideWindowLocation()
	{
		return (_locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()]);
	}

	public boolean containsEnabledLeftSideWindowLocation()
	{
		return (_locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()]);
	}

	public void copyEnabledWindowLocations(WindowSize windowSize)
	{
		for (WindowLocation location : WindowLocation.values()) {
			// Copies only the flags; this window's center location is left unchanged.
			_locations[location.ordinal()] = windowSize.get(location);
		}
	}

	public void copyEnabledRightWindowLocations(WindowSize windowSize)
	{
		// The center becomes the first enabled right location in declaration order, with
		// NEAR_RIGHT ahead of FAR_RIGHT. It stays null when neither is enabled, and the slice
		// methods would then throw.
		_centerLocation = null;

		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
				case NEAR_RIGHT:
				case FAR_RIGHT: {
					boolean enabled = windowSize.get(location);
					if (enabled && _centerLocation == null) {
						_centerLocation = location;
					}
					_locations[location.ordinal()] = enabled;
					break;
				}
				default: {
					_locations[location.ordinal()] = false;
					break;
				}
			}
		}
	}

	public void copyEnabledLeftWindowLocations(WindowSize windowSize)
	{
		// As with the right side, NEAR_LEFT wins over FAR_LEFT, and the center stays null when
		// neither is enabled.
		_centerLocation = null;

		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
				case NEAR_LEFT:
				case FAR_LEFT: {
					boolean enabled = windowSize.get(location);
					if (enabled && _centerLocation == null) {
						_centerLocation = location;
					}
					_locations[location.ordinal()] = enabled;
					break;
				}
				default: {
					_locations[location.ordinal()] = false;
					break;
				}
			}
		}
	}

	/**
	 * Reduces this {@link WindowSize} to the vertical slice around its
	 * center location.
	 * 
	 * - If the center location is a left or right location, only that
	 *   location is retained and everything else is turned off.
	 * - If the center location is in view, the in view, up and down
	 *   locations are turned on and the left and right locations are off.
	 */
	public void consumeVerticalSlice()
	{
		// Switching on a null center throws NullPointerException before any case is reached.
		switch (_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT: {
				// The vertical slice associated with a right/left location consumes
				// all locations except for the center location, which we retain.
				int locationIndex = _centerLocation.ordinal();
				for (int index = 0; index < _locations.length; index++) {
					if (index != locationIndex) {
						_locations[index] = false;
					}
				}
				break;
			}
			case IN_VIEW: {
				for (int index = 0; index < _locations.length; index++) {
					WindowLocation location = WindowLocation.values()[index];
					switch (location) {
						case IN_VIEW:
						case NEAR_DOWN:
						case NEAR_UP:
						case FAR_DOWN:
						case FAR_UP: {
							_locations[index] = true;
							break;
						}
						default: {
							_locations[index] = false;
							break;
						}
					}
				}
				break;
			}
			default: {
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
			}
		}
	}

	/**
	 * Similar to the {@link #unconsumeAroundVerticalSlice} this method assumes
	 * that the world spans horizontally, from left to right.
	 * 
	 * Left, right and in view locations stay enabled only if their index,
	 * relative to the center location, falls within the first and last
	 * indices; all other locations are disabled. The min and max indices of
	 * the remaining enabled locations, starting from the current index, are
	 * written to the bounds.
	 * 
	 * @param bounds Receives the min and max item indices of the enabled
	 * locations.
	 * @param currentIndex Corresponds to the current center location index.
	 * @param firstIndex The world index of the first viewable article(s).
	 * @param lastIndex The world index of the last viewable article(s).
	 */
	public void unconsumeAroundHorizontalSlice(int bounds[], int currentIndex, int firstIndex, int lastIndex)
	{
		switch (_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
			case IN_VIEW: {
				// bounds needs at least two elements. Both start at the current index, so the
				// range always contains it, even if the center location itself ends up disabled.
				// Up and down locations are cleared by the inner default case.
				bounds[0] = currentIndex;
				bounds[1] = currentIndex;

				// Iterate over all of the possible locations.
				for (int index = 0; index < _locations.length; ++index) {

					// Skip over any disabled locations.
					if (!_locations[index])
						continue;

					// Example, all enabled: with center NEAR_RIGHT at index 5, IN_VIEW maps to 4,
					// FAR_RIGHT to 6, NEAR_LEFT to 3 and FAR_LEFT to 2. With first 3 and last 10,
					// FAR_LEFT is disabled and the bounds become [3, 6].
					WindowLocation windowLocation = WindowLocation.values()[index];
					switch (windowLocation) {
						case NEAR_RIGHT:
						case FAR_RIGHT:
						case NEAR_LEFT:
						case FAR_LEFT:
						case IN_VIEW: {

							// Adjust from the window size location by the
							// difference between the current center location
							// and the location in question. Left locations have
							// negative distance values, so the same calculation
							// covers both sides.
							int potentialIndex = (currentIndex + windowLocation.getDistanceFromInView()) - _centerLocation.getDistanceFromInView();

							// Validate that the location is enabled and still
							// falls within the limits for the first and last
							// cached view controllers.
							_locations[index] = (_locations[index] && (potentialIndex >= firstIndex && potentialIndex <= lastIndex));

							// Bound the range to support validation.
							if (_locations[index]) {
								// bounds[0] never exceeds bounds[1], so one index can move at most
								// one bound and the else-if loses nothing.
								if (potentialIndex < bounds[0]) {
									bounds[0] = potentialIndex;
								}
								else if (potentialIndex > bounds[1]) {
									bounds[1] = potentialIndex;
								}
							}
							break;
						}
						default: {
							_locations[index] = false;
							break;
						}
					}
				}
				break;
			}
			default: {
				throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
			}
		}
	}

	/**
	 * Similar to the {@link #unconsumeAroundHorizontalSlice} this method assumes
	 * that the world spans vertically, from top to bottom.
	 * 
	 * If the center location is a left or right location, only that location
	 * is kept and both bounds are set to the current index if it is enabled,
	 * or to -1 otherwise.
	 * 
	 * If the center location is in view, the in view, up and down locations
	 * stay enabled only if they fall within the first and last indices; the
	 * min and max indices of the remaining enabled locations are written to
	 * the bounds.
	 * 
	 * @param bounds Receives the min and max item indices of the enabled
	 * locations.
	 * @param currentIndex The index of the current location.
	 * @param firstIndex The index value of the first view controller.
	 * @param lastIndex The index value of the last view controller.
	 */
	public void unconsumeAroundVerticalSlice(int bounds[], int currentIndex, int firstIndex, int lastIndex)
	{
		switch (_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT: {
				int locationIndex = _centerLocation.ordinal();
				for (int index = 0; index < _locations.length; index++) {
					if (index == locationIndex) {
						// Only the center's flag is read here. Its index is the current index and
						// is not checked against first and last.
						if (_locations[index]) {
							// The potential window value ends up being the same
							// as the current index value (representing the center
							// location), so we set both boundary values to this.
							bounds[0] = currentIndex;
							bounds[1] = currentIndex;
						}
						else {
							// -1 in both bounds marks an empty range when the center location is
							// disabled.
							bounds[0] = -1;
							bounds[1] = -1;
						}
					}
					else {
						_locations[index] = false;
					}
				}
				break;
			}
			case IN_VIEW: {
				// Set the initial index values to the same point so that
				// if there are other enabled locations, we can use the
				// min and max calculation.
				bounds[0] = currentIndex;
				bounds[1] = currentIndex;

				for (int index = 0; index < _locations.length; index++) {

					// Skip disabled locations.
					if (!_locations[index])
						continue;

					// Example: with current 0, first 0 and last 3, NEAR_UP (-1) and FAR_UP (-2)
					// fall outside and are disabled. NEAR_DOWN (1) and FAR_DOWN (2) stay, which
					// gives bounds [0, 2]. Left and right locations are always cleared here.
					WindowLocation windowLocation = WindowLocation.values()[index];
					switch (windowLocation) {
						case IN_VIEW:
						case NEAR_DOWN:
						case NEAR_UP:
						case FAR_DOWN:
						case FAR_UP: {

							// Offset the current index by the distance of the
							// location in question from the in view location.
							int potentialIndex = currentIndex + windowLocation.getDistanceFromInView();

							// Validate that the location is enabled and still
							// falls within the limits for the first and last
							// view controllers.
							_locations[index] = (_locations[index] && (potentialIndex >= firstIndex && potentialIndex <= lastIndex));

							// Bound the range to support validation.
							if (_locations[index]) {
								if (potentialIndex < bounds[0]) {
									bounds[0] = potentialIndex;
								}
								else if (potentialIndex > bounds[1]) {
									bounds[1] = potentialIndex;
								}
							}
							break;
						}
						default: {
							_locations[index] = false;
							break;
						}
					}
				}
				break;
			}
			default: {
				throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
			}
		}
	}

	/**
	 * Clears every location that is enabled in the given window. Locations it has disabled keep
	 * their current value here, and the center is unchanged.
	 */
	public void disableFrom(WindowSize windowSize)
	{
		for (WindowLocation location : WindowLocation.values()) {
			if (windowSize.get(location))
				_locations[location.ordinal()] = false;
		}
	}

	public boolean get(WindowLocation loc)
	{
		return _locations[loc.ordinal()];
	}
}
