// Stand-in for LChart (com.linheimx.app.library, not served by any registry): the vertical axis.
package com.linheimx.app.library.model;

public class YAxis extends Axis {
}
