// Stand-in for autoimageslider (smarteist) com.smarteist.autoimageslider.SliderAnimations (unserved).
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
