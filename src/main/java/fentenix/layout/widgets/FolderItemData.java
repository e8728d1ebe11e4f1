/*
 * Holds where one widget sits inside a folder and is read and written by Simple XML. colIndex and
 * rowIndex are the landscape cell used by the dialog's custom layout. Missing elements leave them
 * at 0.
 */
package fentenix.layout.widgets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "FolderItemData", strict = false)
public class FolderItemData {

    /**
     * Boxed Float, so an absent element leaves null instead of 0.
     */
    @Element(name = "unAlignLeft", required = false)
    public Float unAlignLeft;

    @Element(name = "unAlignTop", required = false)
    public Float unAlignTop;

    @Element(name = "unAlignWidth", required = false)
    public Float unAlignWidth;

    @Element(name = "unAlignHeight", required = false)
    public Float unAlignHeight;

    @Element(name = "colIndex", required = false)
    public int colIndex;

    @Element(name = "rowIndex", required = false)
    public int rowIndex;

    public FolderItemData() {
        colIndex = 0;
        rowIndex = 0;
    }

    public FolderItemData(int col, int row) {
        colIndex = col;
        rowIndex = row;
    }


}
