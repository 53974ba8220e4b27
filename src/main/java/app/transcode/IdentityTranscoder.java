/*
 * Returns its input unchanged. Being stateless, it is shared as one instance through get().
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import app.load.Options;

public class IdentityTranscoder implements ResourceTranscoder {

    private static final IdentityTranscoder INSTANCE = new IdentityTranscoder();

    public static ResourceTranscoder get() {
        return INSTANCE;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return toTranscode;
    }
}
