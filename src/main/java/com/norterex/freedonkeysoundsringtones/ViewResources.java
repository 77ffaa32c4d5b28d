package com.norterex.freedonkeysoundsringtones;

/**
 * Resource arrays that the custom views read, taken from the R class that aapt generates.
 */
final class ViewResources {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
