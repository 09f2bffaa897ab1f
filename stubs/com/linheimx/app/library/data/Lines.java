// Stand-in for LChart (com.linheimx.app.library, not served by any registry): the lines a chart draws.
package com.linheimx.app.library.data;

import java.util.ArrayList;
import java.util.List;

public class Lines {
    private final List<Line> lines = new ArrayList<>();

    public void addLine(Line line) {
        lines.add(line);
    }

    public List<Line> getLines() {
        return lines;
    }
}
