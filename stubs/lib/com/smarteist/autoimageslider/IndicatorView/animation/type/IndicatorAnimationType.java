// Stand-in for autoimageslider (smarteist) com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType (unserved).
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    NONE, COLOR, SCALE, WORM, SLIDE, FILL, THIN_WORM, DROP, SWAP, SCALE_DOWN
}
