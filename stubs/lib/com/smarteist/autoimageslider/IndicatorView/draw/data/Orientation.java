// Stand-in for autoimageslider (smarteist) com.smarteist.autoimageslider.IndicatorView.draw.data.Orientation (unserved).
package com.smarteist.autoimageslider.IndicatorView.draw.data;

public enum Orientation { HORIZONTAL, VERTICAL }
