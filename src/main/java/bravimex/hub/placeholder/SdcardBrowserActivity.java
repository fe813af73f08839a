/*
 * Browses external storage with a path field and a BACK button above a list of the subdirectories
 * at that path, sorted. Any change to the field calls setBaseDirectory, which rebuilds the list
 * and refreshes the adapter. Tapping a row opens the directory as a folio when it holds a file
 * named Folio.xml (matched in any case). Otherwise the tap writes the directory's path, relative
 * to the storage root, into the field, and that change navigates into it. BACK writes the parent
 * path into the field, which navigates up the same way. Rows for directories that hold Folio.xml
 * are shown in green.
 */
package bravimex.hub.placeholder;

import bravimex.hub.MainApplication;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.library.FolioOpenController;
import bravimex.hub.utils.DpsActivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * An activity for displaying a list of folios to the user based on subdirectories
 * in the base directory name.
 */
@SuppressWarnings( "nls" )
public class SdcardBrowserActivity extends DpsActivity
{

    /**
     * Static, so the last path browsed carries over to later instances in the same process. It is
     * a path relative to the external storage root.
     */
    private static String _baseDirectory = "/";

    /**
     * Stays null until one listing succeeds. After that, a missing or unreadable path leaves the
     * previous listing in place.
     */
    private List<File> _folioDirectories = null;

    /**
     * Lock held while buildDirectoryList rebuilds the listing.
     */
    private Object _dataHandle = new Object();

    private FolioListView _listView = null;

    private FolioListAdapter _adapter = null;

    private FolioListLayout _view = null;

    private EditText _edit = null;

    private Button _backButton = null;

    @Inject
    TrackerService _trackerService;

    @Inject
    FolioOpenController _folioOpenController;

    public SdcardBrowserActivity()
    {
        super();

        // Fills the @Inject fields from the application graph as soon as the activity is built.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden when the screen opens, even though the path field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must exist before setBaseDirectory runs, because that method calls notifyDataSetChanged
        // on it.
        _adapter = new FolioListAdapter();

        setBaseDirectory(_baseDirectory);

        _listView = new FolioListView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _listView.setLayoutParams(params);

        // FolioListLayout's init creates _edit and _backButton, so the line below depends on this
        // construction.
        _view = new FolioListLayout(this);

        _listView.setAdapter(_adapter);
        _view.addView(_listView);

        setContentView(_view);

        // Puts the cursor after the initial path text.
        _edit.setSelection(_edit.getText().length());
    }

    public void setBaseDirectory( String directory )
    {
        // Updates the shared static before rebuilding, so the new listing and later instances both
        // use this path.
        _baseDirectory = directory;
        buildDirectoryList();
        _adapter.notifyDataSetChanged();
    }

    private void buildDirectoryList()
    {
        synchronized (_dataHandle)
        {
            // The path is appended to the storage root with a slash. For example, a root of
            // /storage/emulated/0 and a base of /Mags give /storage/emulated/0//Mags, and
            // java.io.File collapses the doubled slash.
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);

            if (!path.exists())
            {
                DpsLog.e( DpsLogCategory.TEMPORARY, "Directory does not exist: %s", path);
            }
            else
            {
                if (!path.isDirectory())
                {
                    DpsLog.e( DpsLogCategory.TEMPORARY, "Path is not a directory: %s", path);
                }
                else
                {
                    // listFiles returns null on an I/O error; the old list is then kept.
                    File[] fileList = path.listFiles();
                    if (fileList != null)
                    {
                        // A fresh list replaces the old one, so entries from the previous
                        // directory do not linger.
                        _folioDirectories = new ArrayList<File>();
                        for (File f : fileList)
                        {
                            if (f != null)
                            {
                                if (f.isDirectory())
                                {
                                    _folioDirectories.add(f);
                                }
                            }
                        }
                        // File sorts by its path name, which is case-sensitive on Unix-like
                        // systems, so "B" sorts before "a".
                        Collections.sort(_folioDirectories);
                    }
                }
            }
        }
    }

    public void onFileSelected( File file )
    {
        boolean isFolio = false;
        // Returns null for anything that is not a readable directory, and the file is then treated
        // as a non-folio.
        File[] folder = file.listFiles();
        if (folder != null)
        {
            for (File f : folder)
            {
                if (f != null)
                {
                    // Compares ignoring case, so "folio.xml" also counts. The loop does not stop
                    // at the first match.
                    if ("Folio.xml".compareToIgnoreCase( f.getName()) == 0)
                    {
                        isFolio = true;
                    }
                }
            }
        }

        // try to open it as a folio
        if (isFolio)
        {
            _folioOpenController.openFolio(file);
        }
        else
        {
            // Strips the storage root so the field holds a relative path; for example,
            // /storage/emulated/0/Mags/Issue1 becomes /Mags/Issue1. The field's watcher then calls
            // setBaseDirectory, which lists that directory.
            _edit.setText(file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
        }
    }

    public class FolioListView extends ListView
    {

        public FolioListView( Context context )
        {
            super(context);

            init();
        }

        private void init()
        {
            setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick( AdapterView<?> parentView, View itemView, int pos, long id )
                {
                    if (_folioDirectories != null)
                    {
                        // Guards against taps whose position falls outside the current listing.
                        if ((pos >= 0) && (pos < _folioDirectories.size()))
                        {
                            onFileSelected( _folioDirectories.get(pos));
                        }
                    }
                }
            });
        }
    }

    public class FolioListLayout extends LinearLayout
    {

        public FolioListLayout( Context context )
        {
            super(context);

            init();
        }

        private void init()
        {
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

            LinearLayout horiz = new LinearLayout(getContext());
            horiz.setOrientation(LinearLayout.HORIZONTAL);
            horiz.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // Adds 20 pixels of padding above and below the top row.
            horiz.setPadding(0, 20, 0, 20);

            _edit = new EditText(getContext());
            _edit.setBackgroundColor(Color.LTGRAY);
            _edit.setText(_baseDirectory);
            // Turning off suggestions keeps the keyboard from changing the path text.
            _edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            _edit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged( CharSequence text, int start, int before, int count )
                {
                }

                @Override
                public void beforeTextChanged( CharSequence text, int start, int count, int after )
                {
                }

                @Override
                public void afterTextChanged( Editable editable )
                {
                    if (editable != null)
                    {
                        // Runs on every keystroke, so a partly typed path gets logged as missing
                        // and keeps the previous listing until it names a real directory.
                        setBaseDirectory(editable.toString());
                        // Moves the cursor back to the end after each change.
                        _edit.setSelection(_edit.getText().length());
                    }
                }
            });

            _backButton = new Button(getContext());
            _backButton.setText("BACK");
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            _backButton.setPadding(0, 20, 0, 20);
            _backButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick( View view )
                {
                    if (_baseDirectory != null)
                    {
                        // Trace: "/a/b" gives "/a"; "/a/b/" takes the trailing-slash branch and
                        // gives "/a"; "/a" and "/" give "/"; "a/" gives "/".
                        int lastSlash = _baseDirectory.lastIndexOf('/');
                        // A slash at index 0 or no slash at all means the path is already at the
                        // top, which is handled below.
                        if (lastSlash > 0)
                        {
                            String newBase;
                            if (lastSlash >= _baseDirectory.length() - 1)
                            {
                                // trailing slash: go up past the last path component
                                newBase = _baseDirectory.substring(0, lastSlash);
                                lastSlash = newBase.lastIndexOf('/');
                            }

                            // Cuts the original string at the slash found; this is the same prefix
                            // even when the trailing-slash branch moved the index.
                            newBase = lastSlash >= 0 ? _baseDirectory.substring(0, lastSlash) : "/";
                            // Setting the text fires afterTextChanged, which performs the
                            // navigation.
                            _edit.setText(newBase);
                        }
                        else
                        {
                            _edit.setText("/");
                        }
                    }
                }
            });

            // The button is added first, so it sits to the left of the path field.
            horiz.addView(_backButton);
            horiz.addView(_edit);

            addView(horiz);
        }
    }

    public class FolioListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            // Reports an empty list until a listing exists.
            return (_folioDirectories == null ? 0 : _folioDirectories.size());
        }

        @Override
        public File getItem( int position )
        {
            // Returns null for positions outside the listing.
            return ((_folioDirectories != null) && (position >= 0) && (position < _folioDirectories.size()) ? _folioDirectories.get(position) : null);
        }

        @Override
        public long getItemId( int position )
        {
            // Every row reports id 0, so list item ids carry no meaning.
            return (0);
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A new TextView is built on every call and convertView is ignored. Out-of-range
            // positions get null.
            TextView view = null;
            if ((_folioDirectories != null) && (position >= 0) && (position < _folioDirectories.size()))
            {
                view = new TextView(parent.getContext());
                view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                File dir = getItem(position);
                if (dir != null)
                {
                    view.setText(dir.getName());
                    // Highlights the row only when a file named exactly Folio.xml exists in that
                    // directory.
                    File xmlFile = new File(dir.getAbsoluteFile() + "/Folio.xml");
                    if ((xmlFile != null) && (xmlFile.isFile()))
                    {
                        view.setBackgroundColor(Color.GREEN);
                    }
                }
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                view.setPadding(0, 20, 0, 20);
            }
            return (view);
        }
    }
}
