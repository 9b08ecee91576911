/*
 * Carries one launcher favorites row in memory. LauncherLayoutEntity.App.toShortcut or other
 * callers fill it through setters, and toContentValues turns it into the columns written to the
 * table. isOverlap compares the cell rectangles of two rows in the same container and screen.
 */
package device.apps.scan2set.entity;

import android.content.ContentValues;

/**
 * One row of the launcher favorites table. Not read from JSON.
 */
public class LauncherLayoutShortcut {

    /**
     * The row id is held apart from the written values and stays 0 until setId is called.
     */
    private long id;
    private String title;
    private int screen;
    private int cellX;
    private int cellY;
    private int spanX;
    private int spanY;
    private int container;
    private String intent;
    private int itemType;
    private String iconPackage;
    private String iconResource;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getScreen() {
        return screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    public int getCellX() {
        return cellX;
    }

    public void setCellX(int cellX) {
        this.cellX = cellX;
    }

    public int getCellY() {
        return cellY;
    }

    public void setCellY(int cellY) {
        this.cellY = cellY;
    }

    public void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public int getContainer() {
        return container;
    }

    public void setContainer(int container) {
        this.container = container;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setIconPackage(String iconPackage) {
        this.iconPackage = iconPackage;
    }

    public void setIconResource(String iconResource) {
        this.iconResource = iconResource;
    }

    // _id is left out: the provider assigns it on insert and update selects the row by it.
    public ContentValues toContentValues() {
        // The keys are the favorites column names, and each call builds a new object, so the
        // caller may change it freely.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("screen", screen);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
        values.put("container", container);
        values.put("intent", intent);
        values.put("itemType", itemType);
        // The icon fields are put even when they were never set, which writes null into those
        // columns.
        values.put("iconPackage", iconPackage);
        values.put("iconResource", iconResource);
        return values;
    }

    /**
     * True when both are in the same container and screen and their cell rectangles intersect.
     */
    public boolean isOverlap(LauncherLayoutShortcut other) {
        // Cell ranges are half-open. A row at cellX 1 with spanX 2 covers columns 1 and 2. A row
        // at cellX 3 does not overlap it (3 < 1+2 fails), while one at cellX 2 does, provided the
        // rows also intersect on the y axis.
        return container == other.container && screen == other.screen
                && cellX < other.cellX + other.spanX && other.cellX < cellX + spanX
                && cellY < other.cellY + other.spanY && other.cellY < cellY + spanY;
    }
}
