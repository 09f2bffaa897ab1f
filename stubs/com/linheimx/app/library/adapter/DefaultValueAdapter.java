// Stand-in for LChart (com.linheimx.app.library, not served by any registry): a label with a fixed number of decimals.
package com.linheimx.app.library.adapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DefaultValueAdapter implements IValueAdapter {
    private final int digits;

    public DefaultValueAdapter(int digits) {
        this.digits = digits;
    }

    @Override
    public String value2String(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }
}
