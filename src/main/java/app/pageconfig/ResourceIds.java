/*
 * Copies the styleable array and four attribute indices into static fields; each index selects a
 * position in attrIds103 when reading a TypedArray obtained with it.
 */
package app.pageconfig;

import podcast.R;

/**
 * The attributes of ExpandableTextView and their indices.
 */
public final class ResourceIds {
    public static final int[] attrIds103 = R.styleable.ExpandableTextView;
    public static final int intOne = R.styleable.ExpandableTextView_readMoreColor;
    public static final int intTwo = R.styleable.ExpandableTextView_readMoreSmall;
    public static final int intThree = R.styleable.ExpandableTextView_readMoreText;
    public static final int unusedZero = R.styleable.ExpandableTextView_collapseMaxLines;
}
