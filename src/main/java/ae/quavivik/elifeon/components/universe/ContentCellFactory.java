/*
 * Maps a cell type string to a new cell bound to the given context, so list code can choose a cell
 * layout from data.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.components.universe.cells.PosterCell;

import android.content.Context;

public class
ContentCellFactory
{
    public static ContentCell
    createCell(String type, Context context)
    {
        // Matching is exact and case-sensitive. A null type throws NullPointerException. Any
        // unlisted string falls back to a plain ContentCell, the same as DEFAULT_CONTENT_CELL.
        switch (type)
        {
            case "UNLIMITED_CONTENT_CELL":
                return new UnlimitedContentCell(context);
            case "unlimited_list_cell":
                return new UnlimitedListCell(context);
            case "DEFAULT_CONTENT_CELL":
                return new ContentCell(context);
            case "PVR_CONTENT_CELL":
                return new PvrContentCell(context);
            case "program_list_cell":
                return new PosterCell(context);
            default:
                return new ContentCell(context);
        }
    }
}
