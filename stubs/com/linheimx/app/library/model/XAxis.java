// Stand-in for LChart (com.linheimx.app.library, not served by any registry): the horizontal axis.
package com.linheimx.app.library.model;

public class XAxis extends Axis {
}
