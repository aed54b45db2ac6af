package com.lordevel.checkcapture.core.micr;

import java.io.InputStream;

/**
 * Opens the reader's data files (symbol sheet, templates) by their relative names.
 */
public interface FileLocatorI {
    InputStream openFileStream(String filename);
}
