/*
 * Declares a hierarchical settings store: named sections that nest other sections and hold
 * key-value pairs, read and written as strings, numbers, booleans and string arrays. A store can
 * be loaded from and saved to a file name or a character stream, with input and output failures
 * reported as IOException.
 */
package jp.pritelix.bts.ui.navigator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public interface IProjectDialogSettings {
    /**
     * addNewSection builds a section from a name and returns it, whereas addSection attaches one
     * built elsewhere.
     */
    public IProjectDialogSettings addNewSection(String sectionName);

    public void addSection(IProjectDialogSettings section);

    public void load(String filename) throws IOException;

    public void load(Reader reader) throws IOException;

    public void save(String filename) throws IOException;

    public void save(Writer writer) throws IOException;

    public IProjectDialogSettings getSection(String sectionName);

    public IProjectDialogSettings[] getSections();

    public String get(String key);

    /**
     * Each numeric getter declares NumberFormatException for a stored value that does not parse as
     * the requested type.
     */
    public double getDouble(String key) throws NumberFormatException;

    public float getFloat(String key) throws NumberFormatException;

    public int getInt(String key) throws NumberFormatException;

    public long getLong(String key) throws NumberFormatException;

    public String getName();

    public String[] getArray(String key);

    public boolean getBoolean(String key);

    public void put(String key, String value);

    public void put(String key, double value);

    public void put(String key, float value);

    public void put(String key, int value);

    public void put(String key, long value);

    public void put(String key, String[] value);

    public void put(String key, boolean value);

    public void removeSection(String sectionName);
}
