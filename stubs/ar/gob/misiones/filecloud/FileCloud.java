/*
 * Stand-in for the file cloud client library, which can't be had here. It keeps each client's
 * files in a local folder, filecloud/<secret>/ under the working directory, through
 * vertx.fileSystem().
 */
package ar.gob.misiones.filecloud;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.file.FileSystem;

public class FileCloud {
    private final String folder;
    private final FileSystem fs;

    public FileCloud(String secret, Vertx vertx) {
        this.folder = "filecloud/" + secret;
        this.fs = vertx.fileSystem();
    }

    public Future<Boolean> exist(String name) {
        return fs.exists(folder + "/" + name);
    }

    public Future<Void> write(byte[] bytes, String name) {
        return fs.mkdirs(folder).compose(v -> fs.writeFile(folder + "/" + name, Buffer.buffer(bytes)));
    }

    public Future<Buffer> readAsBuffer(String name) {
        return fs.readFile(folder + "/" + name);
    }
}
