/*
 * Stores and reads typed values in one private SharedPreferences file named shared_data. put picks
 * the editor method from the value's runtime type, and get picks the getter from the type of the
 * default value. A key should therefore be read with a default of the same type it was written
 * with.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

import java.util.Set;

/**
 * @Desc SharedPreferences
 */
public class PrefsHelper {
    private SharedPreferences prefs;

    public PrefsHelper(Context context) {
        // name   指定用户偏好设置文件
        // mode  操作模式   0 MODE_PRIVATE
        prefs = context.getSharedPreferences("shared_data", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    @SuppressWarnings("unchecked")
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // Any other type is stored as its toString text; a null value reaches this branch and
            // throws NullPointerException.
            editor.putString(key, value.toString());
        }
        // The edit is handed to SharedPreferencesCompat.EditorCompat instead of being committed here.
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defValue) {
        // Reading a key that was stored under another type makes SharedPreferences throw
        // ClassCastException.
        if (defValue instanceof String) {
            return (T) prefs.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return (T) Integer.valueOf(prefs.getInt(key, (Integer) defValue));
        } else if (defValue instanceof Boolean) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) defValue));
        } else if (defValue instanceof Float) {
            return (T) Float.valueOf(prefs.getFloat(key, (Float) defValue));
        } else if (defValue instanceof Long) {
            return (T) Long.valueOf(prefs.getLong(key, (Long) defValue));
        } else if (defValue instanceof Set) {
            // Callers must not modify the returned set, which is why UserSession copies it before
            // adding or removing.
            return (T) prefs.getStringSet(key, (Set<String>) defValue);
        }
        // A null default, or a default of an unlisted type, is read as a string with null as the
        // fallback.
        return (T) prefs.getString(key, null);
    }
}
