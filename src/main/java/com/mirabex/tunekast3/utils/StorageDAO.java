/*
 * Stores models as UTF-8 text files under the app's files directory and rebuilds them with the
 * parser that ParserFactory gives for the class, beside a separate Java-serialization store. Every
 * public method holds the object's lock, so calls from different threads do not interleave. The
 * temp store also caches models in memory by class simple name, so once a model is cached
 * restoreData returns it without reading the file. The files and persistence stores read the disk
 * on every call. I/O failures are logged and yield null or a missing file rather than an
 * exception.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.ParserWithParams;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Keeps models as the text of their getJsonData() and gives them back through the parser
 * registered for their class in ParserFactory.
 * <ul>
 * <li>By class ("temp"): backupData keeps the model in memory and writes its text to
 * files/temp/&lt;class simple name&gt;; restoreData returns the model in memory, or parses the
 * text. The parser gets null when nothing is stored, so a parser that builds a default model
 * (AlarmSetup, UserInfo) gives that one.</li>
 * <li>By key ("files"): backupDataToFiles writes files/storage/&lt;key&gt;;
 * restoreDataFromFilesWithParam parses it, handing the parameter to a ParserWithParams.</li>
 * <li>Serializable objects by key ("persistence"): Java serialization in files/persistence.</li>
 * </ul>
 */
@Singleton
public class StorageDAO {

    private static final String TEMP_DIR = "temp";
    private static final String FILES_DIR = "storage";
    private static final String PERSISTENCE_DIR = "persistence";

    private final Context context;
    private final ParserFactory parserFactory;
    private final HashMap<String, Object> memory = new HashMap<String, Object>();

    @Inject
    public StorageDAO(Context context, ParserFactory parserFactory) {
        // Holds the application context when there is one, so this singleton does not keep the
        // caller's shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.parserFactory = parserFactory;
    }

    /**
     * A null model removes what is kept for the class.
     */
    public synchronized void backupData(Class<?> dataClass, Object data) {
        // Classes with the same simple name share one cache entry and one file.
        String key = dataClass.getSimpleName();
        if (data == null) {
            removeData(dataClass);
        } else {
            // The cache holds the caller's object itself, so later changes to it are visible to
            // restoreData even before the next backup.
            memory.put(key, data);
            // A model that is not JsonStorable gives null text, and writeText then deletes the
            // file while the memory entry stays.
            writeText(new File(dir(TEMP_DIR), key), toText(data));
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T restoreData(Class<T> dataClass) {
        String key = dataClass.getSimpleName();
        Object data = memory.get(key);
        if (data == null) {
            String text = readText(new File(dir(TEMP_DIR), key));
            // Always uses the plain parse, even for a ParserWithParams. The text is null when
            // there is no file.
            data = parse(dataClass, text, null, false);
            // Only a non-null result is cached, so a parser that returns null is asked again on
            // the next call.
            if (data != null) {
                memory.put(key, data);
            }
        }
        return (T) data;
    }

    public synchronized void removeData(Class<?> dataClass) {
        removeKeyInTemp(dataClass.getSimpleName());
    }

    public synchronized void backupDataToFiles(String key, Object data) {
        File file = new File(dir(FILES_DIR), key);
        if (data == null) {
            file.delete();
        } else {
            writeText(file, toText(data));
        }
    }

    /**
     * True when nothing is stored under the key.
     */
    public synchronized boolean hasEmptyRestoreInFiles(String key) {
        File file = new File(dir(FILES_DIR), key);
        // A zero-length file also counts as empty.
        return !file.exists() || file.length() == 0;
    }

    /**
     * A null key (no station chosen yet) finds nothing; the parser then gets null.
     */
    public synchronized Object restoreDataFromFilesWithParam(Class<?> dataClass, String key, Object param) {
        String text = key != null ? readText(new File(dir(FILES_DIR), key)) : null;
        // Results are not cached, so each call reads and parses the file again.
        return parse(dataClass, text, param, true);
    }

    /**
     * The keys kept in files that match the regular expression, compiled with the given Pattern
     * flags.
     */
    public synchronized ArrayList<String> getKeysInFiles(String regExp, int flags) {
        // The whole name must match. For example, "station_.*" matches station_12 but not
        // old_station_12.
        return keys(dir(FILES_DIR), regExp, flags);
    }

    public synchronized void removeKeyInFiles(String key) {
        new File(dir(FILES_DIR), key).delete();
    }

    public synchronized ArrayList<String> getKeysInTemp(String regExp, int flags) {
        return keys(dir(TEMP_DIR), regExp, flags);
    }

    public synchronized void removeKeyInTemp(String key) {
        memory.remove(key);
        new File(dir(TEMP_DIR), key).delete();
    }

    public synchronized void backupSerializableToPersistence(String key, Serializable data) {
        File file = new File(dir(PERSISTENCE_DIR), key);
        if (data == null) {
            file.delete();
            return;
        }
        try {
            // Closing the ObjectOutputStream also closes the file stream.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            LogFactory.get().e(StorageDAO.class, "fail to save " + key, e);
        }
    }

    /**
     * Null when nothing (readable) is stored under the key.
     */
    public synchronized Object restoreSerialazableFromPersistence(String key) {
        File file = new File(dir(PERSISTENCE_DIR), key);
        Object result = null;
        if (file.exists()) {
            try {
                FileInputStream fileIn = new FileInputStream(file);
                try {
                    ObjectInputStream in = new ObjectInputStream(fileIn);
                    result = in.readObject();
                } finally {
                    fileIn.close();
                }
            } catch (Exception e) {
                // A missing class or a corrupt file is logged and gives null.
                LogFactory.get().e(StorageDAO.class, "fail to restore " + key, e);
            }
        }
        return result;
    }

    private Object parse(Class<?> dataClass, String text, Object param, boolean withParam) {
        Object result = null;
        Parser<?> parser = parserFactory.getParser(dataClass);
        // With no parser registered, the lookup is logged and the result is null.
        if (parser == null) {
            LogFactory.get().e(StorageDAO.class, "no parser for " + dataClass);
        } else if (withParam && parser instanceof ParserWithParams) {
            result = ((ParserWithParams<?>) parser).parseWithParams(text, param);
        } else {
            result = parser.parse(text);
        }
        return result;
    }

    private String toText(Object data) {
        String text = null;
        if (data instanceof JsonStorable) {
            text = ((JsonStorable) data).getJsonData(context);
        } else {
            LogFactory.get().e(StorageDAO.class, "not storable: " + data.getClass());
        }
        return text;
    }

    private File dir(String name) {
        File dir = new File(context.getFilesDir(), name);
        // The folder is created on every call, so the first write on a new install finds it. The
        // result of mkdirs is not checked.
        dir.mkdirs();
        return dir;
    }

    private ArrayList<String> keys(File dir, String regExp, int flags) {
        ArrayList<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile(regExp, flags);
        String[] names = dir.list();
        // list() gives null when the folder cannot be read, which yields an empty list.
        if (names != null) {
            for (String name : names) {
                if (pattern.matcher(name).matches()) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    private void writeText(File file, String text) {
        // Null text removes the file rather than writing an empty one.
        if (text == null) {
            file.delete();
            return;
        }
        try {
            // FileOutputStream replaces any previous content of the file.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            LogFactory.get().e(StorageDAO.class, "fail to write " + file, e);
        }
    }

    private String readText(File file) {
        String text = null;
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    // The bytes are decoded as UTF-8 to match writeText.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                LogFactory.get().e(StorageDAO.class, "fail to read " + file, e);
            }
        }
        // Returns null for a missing or unreadable file.
        return text;
    }
}
