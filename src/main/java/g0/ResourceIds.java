package g0;

import com.albevo.garmevik.R;

/**
 * Attribute arrays that custom views read from their layout tags.
 */
public class ResourceIds {

    /**
     * SlideUnlockView's attrs in the order it reads them: unable background, unable block,
     * unlock background, unlock block, and a boolean.
     */
    public static final int[] slideUnlockViewAttrs = R.styleable.SlideUnlockView;
}
