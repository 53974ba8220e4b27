package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import app.load.Options;

/**
 * 将一种Resource转换为另一种Resource
 */
public interface ResourceTranscoder {

    /**
     * Converts the given Resource into another Resource.
     */

    Resource transcode(Resource toTranscode, Options options);
}
