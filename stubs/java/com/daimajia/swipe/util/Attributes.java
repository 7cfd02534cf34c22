// Stand-in for the daimajia swipe library (not served): only the members the app calls.
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        Single, Multiple
    }
}
