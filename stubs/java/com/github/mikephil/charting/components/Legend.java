package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (the library is not served). Every caller turns the legend
 * off, and the stand-in chart draws none.
 */
public class Legend extends ComponentBase {
}
