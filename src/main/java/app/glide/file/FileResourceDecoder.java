/*
 * Decodes a File into itself: handles accepts every source, and decode wraps the same File in a
 * FileResource, ignoring width, height and options.
 */
package app.glide.file;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import load.Options;
import load.ResourceDecoder;

public class FileResourceDecoder implements ResourceDecoder<File, File> {

    @Override
    public boolean handles(File source, Options options) {
        return true;
    }

    @Override
    public Resource<File> decode(File source, int width,
                                                int height, Options options) {
        return new FileResource(source);
    }
}
