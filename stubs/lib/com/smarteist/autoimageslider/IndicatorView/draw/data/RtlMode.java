// Stand-in for autoimageslider (smarteist) com.smarteist.autoimageslider.IndicatorView.draw.data.RtlMode (unserved).
package com.smarteist.autoimageslider.IndicatorView.draw.data;

public enum RtlMode { On, Off, Auto }
