// Stand-in for Glide's TransitionOptions; see Glide. Images are shown without animation.
package com.bumptech.glide;

public abstract class TransitionOptions<CHILD extends TransitionOptions<CHILD, TranscodeType>, TranscodeType> {
}
