/*
 * Keeps one shared registry of variant list views and relays events between them. A selection or
 * filter change in one list is passed to every other registered list, and presence checks query
 * all the others. The instance is created on the first getInstance call.
 */
package genetics.apps.visualization.viewer.gui.tools.variants;

import java.util.ArrayList;

public final class MultiApplicationSelectioner
{
	private static MultiApplicationSelectioner instance = null;
	private final ArrayList<VariantsListGUI> listeners;

	private MultiApplicationSelectioner()
	{
		this.listeners = new ArrayList<>();
	}

	public static MultiApplicationSelectioner getInstance()
	{
		if ( instance == null )
			instance = new MultiApplicationSelectioner();
		return instance;
	}

	public void selectVariant( VariantsListGUI source, int position )
	{
		// The source is skipped so the list that made the selection is not asked to select again.
		for ( VariantsListGUI listener : listeners )
		{
			if ( listener != source )
				listener.selectPosition( position );
		}
	}

	public void filterUpdated( VariantsListGUI source )
	{
		for ( VariantsListGUI listener : listeners )
		{
			if ( source != listener )
				listener.othersUpdated();
		}
	}
	
	// true only if every other listener shows the variant at this position
	public boolean isVarPresent( VariantsListGUI source, int pos )
	{
		for ( VariantsListGUI listener : listeners )
		{
			if ( source != listener )
			{
				if ( !listener.isVariantVisible( pos ) )
					return false;
			}
		}
		// With no other listeners registered, this returns true.
		return true;
	}

	public void addListener( VariantsListGUI listener )
	{
		listeners.add( listener );
		// The newly added list is excluded from the notification; every list already registered is
		// told.
		filterUpdated( listener );
	}


	public void removeListener( VariantsListGUI listener )
	{
		listeners.remove( listener );
		// The removed list is no longer registered, so every remaining list is notified.
		filterUpdated( listener );
	}
}
