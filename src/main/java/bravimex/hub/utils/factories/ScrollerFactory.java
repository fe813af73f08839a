package bravimex.hub.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapped instantiation of the OverScroller class,
 * so that it can be provided through dependency injection.
 */
@Singleton
public class ScrollerFactory {
	
	@Inject
	public ScrollerFactory() {
	}
	
	/**
	 * Every call returns a new OverScroller; the factory itself holds no state.
	 */
	public OverScroller createOverScroller(Context context){
		return new OverScroller(context);
	}
}
