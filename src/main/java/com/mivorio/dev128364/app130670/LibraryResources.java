package com.mivorio.dev128364.app130670;

/** Resource ids that the app's widgets read. */
public class LibraryResources {

    public static class StyleableIds {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
