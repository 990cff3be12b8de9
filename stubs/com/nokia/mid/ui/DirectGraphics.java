// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the type is used.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
