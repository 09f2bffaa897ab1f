// Stand-in for LChart (com.linheimx.app.library, not served by any registry): turns a value into a label.
package com.linheimx.app.library.adapter;

public interface IValueAdapter {
    String value2String(double value);
}
