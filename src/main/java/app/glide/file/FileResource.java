/*
 * Wraps a File as a resource by handing it to SimpleResource.
 */
package app.glide.file;

import java.io.File;

import resource.SimpleResource;

public class FileResource extends SimpleResource<File> {

    public FileResource(File file) {
        super(file);
    }
}
