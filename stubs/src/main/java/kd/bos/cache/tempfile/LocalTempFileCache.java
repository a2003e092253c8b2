// Stand-in for the BOS platform's temp-file cache: files are kept in the folder
// ${java.io.tmpdir}/bos-tempfile-cache under a random id until their timeout passes; download reads the "id"
// parameter. Expired files are deleted when next asked for and whenever a file is saved.
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;

public class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "bos-tempfile-cache");
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    @Override
    public String save(String fileName, InputStream in, int timeoutSeconds) {
        sweep();
        String id = UUID.randomUUID().toString().replace("-", "");
        File file = new File(dir, id);
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            file.delete();
            throw new UncheckedIOException(e);
        }
        entries.put(id, new Entry(fileName, file, System.currentTimeMillis() + timeoutSeconds * 1000L));
        return id;
    }

    @Override
    public Content download(Map<String, String> params) {
        String id = params == null ? null : params.get("id");
        Entry e = id == null ? null : entries.get(id);
        if (e == null) {
            return null;
        }
        if (e.expired(System.currentTimeMillis()) || !e.file.isFile()) {
            entries.remove(id);
            e.file.delete();
            return null;
        }
        return e;
    }

    private void sweep() {
        long now = System.currentTimeMillis();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e.expired(now)) {
                it.remove();
                e.file.delete();
            }
        }
    }

    private static final class Entry implements Content {
        final String fileName;
        final File file;
        final long expiresAt;

        Entry(String fileName, File file, long expiresAt) {
            this.fileName = fileName;
            this.file = file;
            this.expiresAt = expiresAt;
        }

        boolean expired(long now) {
            return now >= expiresAt;
        }

        @Override
        public String getFilename() {
            return fileName;
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }
    }
}
