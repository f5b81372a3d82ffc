// Stand-in for the BubbleLayout widget library (com.daasuu.bl): the side the bubble's arrow is on.
package com.daasuu.bl;

public enum ArrowDirection {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
