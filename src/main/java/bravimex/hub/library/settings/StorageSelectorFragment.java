/*
 * Shows a dialog that lists storage locations as radio-button rows and saves the tapped one as the
 * selected location in StorageUtils. refreshUi loads the locations on the background executor and
 * then, on the UI thread, swaps in _locations and tells the adapter to redraw. It runs once the
 * activity is created, and again each time the storage-changed signal fires between onCreate and
 * onDestroy. The adapter reports no rows until the first load finishes, and it disables rows for
 * locations that cannot be written.
 */
package bravimex.hub.library.settings;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.signal.Signal;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.PreferencesService;
import bravimex.hub.utils.StorageLocation;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	@Inject BackgroundExecutor _executor;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;
	@Inject StorageUtils _storageUtils;
	 
	private List<StorageLocation> _locations;

	private final Signal.Handler<Void> _storageChangedHandler = new  Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			refreshUi();
		}};

	public StorageSelectorFragment() {
		// Injection runs in the constructor, so all four @Inject fields are set before onCreate
		// first uses _storageUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler is removed again in onDestroy, so the signal stops calling refreshUi once
		// the fragment is destroyed.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onDestroy() {
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		refreshUi();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView storageListView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_list, null);
		storageListView.setAdapter(_storageAdapter);
		storageListView.setOnItemClickListener(this);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.fragment_logging_select_storage_title);
		builder.setView(storageListView);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);
		
		// Internal storage is recorded by clearing both the volume id and the capacity to null; an
		// external location stores its volume id and total bytes.
		if (location.isInternal())
		{
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());			
		}
		
		// The dialog closes right after the choice is stored, so the radio buttons are never
		// redrawn for the new selection.
		dismiss();
	}

	/**
	 * Reads _locations, which refreshUi loads on a background thread and then replaces and
	 * announces on the UI thread.
	 */
	BaseAdapter _storageAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.storage_list_item, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.storageTitle);
				holder.sizeView = (TextView) convertView.findViewById(R.id.storageSize);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.storageRadioButton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StorageLocation location = (StorageLocation) getItem(position);
			if (location.isInternal())
			{
				holder.titleView.setText(R.string.fragment_logging_internal_storage_description);
			}
			else
			{
				// getReadableFileSize returns a pair whose first and second values fill the two
				// format arguments of the description string.
				holder.titleView.setText(String.format(
						getResources().getString(R.string.fragment_logging_external_storage_description), 
						_fileUtils.getReadableFileSize(location.getTotalBytes()).first, 
						_fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}
			
			if (location.canWrite())
			{
				holder.sizeView.setText(String.format(
						getResources().getString(R.string.fragment_logging_storage_free_space), 
						_fileUtils.getReadableFileSize(location.getFreeBytes()).first, 
						_fileUtils.getReadableFileSize(location.getFreeBytes()).second));

				convertView.setAlpha(1.0f);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.fragment_logging_storage_is_not_available));
				// Unwritable rows are drawn at 40% opacity, and isEnabled returns false for them,
				// so the ListView ignores taps on them.
				convertView.setAlpha(0.4f);
			}
			
			// Objects.equal treats two nulls as equal, so a location whose volume id is null is
			// checked when the stored id is null.
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				holder.radioButton.setChecked(false);
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return _locations.get(position);
		}
		
		@Override
		public int getCount() {
			// _locations stays null until the first background load finishes, so the count is 0
			// and getItem is not called before then.
			return _locations == null ? 0 : _locations.size();
		}
		
		@Override
		public boolean isEnabled(int position) {
			return ((StorageLocation)getItem(position)).canWrite();
		}
	};

	private void refreshUi() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				final List<StorageLocation> locations = _storageUtils.getLocations();
				
				// The load may outlast the fragment; if the fragment is no longer added or has no
				// activity, the result is dropped.
				final Activity activity = getActivity();
				if (isAdded() && activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is swapped and announced together on the UI thread, so the
							// adapter never sees a new list before notifyDataSetChanged.
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	class ViewHolder {
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
}
