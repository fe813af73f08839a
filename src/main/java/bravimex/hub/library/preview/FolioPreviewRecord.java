/*
 * Maps one row of an ORMLite table to one cached preview file on disk. Width, height, folioId and
 * orientation form a unique combination, so only one record can exist for each preview variant,
 * while version is kept outside that key.
 */
package bravimex.hub.library.preview;

import bravimex.hub.model.Orientation;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * This class contains meta-data for tracking cached preview image files.
 */
@DatabaseTable
public class FolioPreviewRecord {
    /**
     * Generated primary key for this record.
     */
    @DatabaseField(generatedId = true)
    protected int _id;

    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;

    @DatabaseField(columnName = "version")
    protected int version = 0;

    /**
     * The File is stored in serialized form and is not kept as a path string.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite uses this no-argument constructor when it builds records from rows.
     */
    FolioPreviewRecord() {
    }
}
