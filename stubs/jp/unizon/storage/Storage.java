package jp.unizon.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the storage library (not served): the app's storage folders, the internal files
 * folder first, then each external one the device has.
 */
public class Storage {
    private final File root;

    private Storage(File root) {
        this.root = root;
    }

    public static List<Storage> getStorageList(Context context) {
        List<Storage> list = new ArrayList<>();
        list.add(new Storage(context.getFilesDir()));
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                list.add(new Storage(dir));
            }
        }
        return list;
    }

    public static Iterable<Storage> getStorages(Context context) {
        return getStorageList(context);
    }

    /** The file at the given path below this storage; its folder is made if missing. */
    public File getFile(String... path) {
        File file = root;
        for (String part : path) {
            file = new File(file, part);
        }
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Storage && ((Storage) o).root.equals(root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }
}
