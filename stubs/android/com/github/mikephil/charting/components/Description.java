// Stand-in for MPAndroidChart (not served by any registry here): the description text; this stand-in
// draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
