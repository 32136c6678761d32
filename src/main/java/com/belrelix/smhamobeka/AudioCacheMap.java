package com.belrelix.smhamobeka;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: one CacheItem per track URL. The main thread changes it while the saver
 * and the screens' sync tasks read it, so every access holds the map's lock. Its file format is
 * read and written here for AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.ItemStatusListener statusListener;

    FileDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Caller holds the lock. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /** Never null: CacheItem.empty() stands for a missing entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Creates a missing entry, then tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        CacheController.ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setKept(String key, boolean kept) {
        entry(key).kept = kept;
    }

    public synchronized void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).fileName = path;
    }

    /** Kept and with a file path, whatever the state. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.kept && item.fileName.length() > 0;
    }

    /**
     * The local file of the entry for key. A name that is no key (the screens pass an entry's
     * fileName) is returned as it is when absolute, else resolved inside getDirectory(). Never null.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0 || new File(name).isAbsolute()) {
            return name == null ? "" : name;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /** The same path for the same URL, keeping its extension. */
    public String newFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()) + extension).getAbsolutePath();
    }

    /**
     * Takes the entries of other, the current and newer map. An entry there without a file keeps
     * this map's file and kept flag; a kept file that another path replaces is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> newer = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                newer.add(copy(item));
            }
        }
        List<CacheItem> replaced = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : newer) {
                CacheItem older = items.put(item.key, item);
                if (older == null || older.fileName.equals(item.fileName)) {
                    continue;
                }
                if (item.fileName.length() == 0) {
                    item.fileName = older.fileName;
                    item.kept = older.kept;
                }
                else if (older.kept && new File(older.fileName).exists()) {
                    replaced.add(older);
                }
            }
        }
        for (CacheItem older : replaced) {
            boolean deleted = new File(older.fileName).delete();
            FileDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(older.key, older.fileName, deleted);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.state = item.state;
        copy.kept = item.kept;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Index file: the entry count, then per entry key, file, kept flag, state name and progress.
     * A missing file throws FileNotFoundException, any other fault IOException.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.kept = in.readBoolean();
                item.state = CacheItem.CacheState.parse(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    synchronized void write(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.kept);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
