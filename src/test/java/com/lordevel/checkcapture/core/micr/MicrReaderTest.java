/*
 * Tests of MicrReader on a flat check image, using the symbol samples and templates in the app
 * assets. The reader is also built with symbol samples served as separate files in place of the
 * sheet, and with one template missing. MicrReaderUtils' routing checksum and symbol translation
 * are tested on their own. The read helper runs a reader on a worker thread with a 60 s limit and
 * returns the symbols as a string. The symbols helper builds MicrSymbols directly from a string,
 * one symbol per character, each with confidence 1.0.
 */
package com.lordevel.checkcapture.core.micr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordevel.checkcapture.core.AndroidFileLocator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicrReaderTest {

    @Test
    public void readsTheMicrLineOfAFlatCheckWithTheShippedSymbolsAndTemplates() throws Exception {
        // OpenCV must load, or the test fails here rather than inside the reader.
        assertTrue(OpenCVLoader.initDebug());
        // a 6 x 2.75 inch personal check, deskewed, gray and 1600 px wide, as readMICR hands it on
        Mat gray = gray(getClass().getResourceAsStream("/micr/check-front-flat.png"));
        assertEquals(1600, gray.width());

        // The assets locator serves files under the SYMBOLS and TEMPLATES folders.
        MicrReader reader = new MicrReader(
                new AndroidFileLocator(RuntimeEnvironment.getApplication().getAssets()), "SYMBOLS", "TEMPLATES");
        read(reader, gray);
        Vector<MicrSymbol> symbols = reader.getSymbols();

        // transit, routing number, transit, account number, on-us, check number
        assertEquals("T267084131T1234567890U1051", reader.stringOfSymbols(symbols));
        // The routing number 267084131 must pass the checksum.
        assertTrue(MicrReaderUtils.isRoutingChecksumOK(symbols));
        assertTrue(reader.confidenceOfSymbols(symbols) > 0);
        // the symbols come translated: an amount symbol stays A
        assertEquals("A0000012500A", reader.stringOfSymbols(symbols("A0000012500A")));
    }

    @Test
    public void symbolFilesStandInForAMissingSheetAndAMissingTemplateMatchesNothing() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        Mat gray = gray(getClass().getResourceAsStream("/micr/check-front-flat.png"));
        FileLocatorI assets = new AndroidFileLocator(RuntimeEnvironment.getApplication().getAssets());
        // The sheet is decoded in gray so that its 40 x 40 cells can be cut out below.
        Mat sheet = gray(assets.openFileStream("SYMBOLS/symbols.png"));
        // no sheet, but each sample in its own file: SYMBOLS/B/B03.png is class 11, sample 3
        MicrReader fromFiles = new MicrReader(name -> {
            if (name.equals("SYMBOLS/symbols.png")) {
                return null;
            }
            if (name.startsWith("SYMBOLS/")) {
                // The character at index 8 is the class as one hex digit, and the characters at 11
                // and 12 give the sample, counted from 1. For example, SYMBOLS/B/B03.png gives
                // class 11 and sample index 2, which is the cell at rows 440..479 and columns
                // 80..119.
                int symbol = Integer.parseInt(name.substring(8, 9), 16);
                int sample = Integer.parseInt(name.substring(11, 13)) - 1;
                MatOfByte png = new MatOfByte();
                Imgcodecs.imencode(".png", sheet.submat(symbol * 40, symbol * 40 + 40, sample * 40, sample * 40 + 40), png);
                // The cell is re-encoded as PNG, so the reader receives it as if it had come from
                // a file.
                return new ByteArrayInputStream(png.toArray());
            }
            // Names outside SYMBOLS, including the templates, come from the assets unchanged.
            return assets.openFileStream(name);
        }, "SYMBOLS", "TEMPLATES");
        assertEquals("T267084131T1234567890U1051", read(fromFiles, gray));

        MicrReader noTransitTemplate = new MicrReader(
                name -> name.endsWith("micr-binary-a.png") ? null : assets.openFileStream(name), "SYMBOLS", "TEMPLATES");
        String line = read(noTransitTemplate, gray);
        assertTrue(line, line.contains("1234567890"));
    }

    /** The image of the stream, in gray; the stream is closed. */
    private static Mat gray(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            return Imgcodecs.imdecode(new MatOfByte(in.readAllBytes()), Imgcodecs.IMREAD_GRAYSCALE);
        }
    }

    /** The line read on a worker thread, as PostProcessor reads it, so that a reader that never ends fails. */
    private static String read(MicrReader reader, Mat gray) throws Exception {
        // The result of processGrayOrBinaryImage is discarded; get throws TimeoutException if
        // reading runs past 60 s.
        Executors.newSingleThreadExecutor().submit(() -> reader.processGrayOrBinaryImage(gray)).get(60, TimeUnit.SECONDS);
        return reader.stringOfSymbols(reader.getSymbols());
    }

    @Test
    public void routingChecksumNeedsTransitAndNineDigitsWeighted371AndSymbolsTranslate() {
        // A symbol before the transit is skipped. With weights 3, 7, 1 repeating, 267084131 sums
        // to 6+42+7+0+56+4+3+21+1 = 140, a multiple of ten.
        assertTrue(MicrReaderUtils.isRoutingChecksumOK(symbols("XT267084131T1234567890U1051")));
        // 011000015 sums to 0+7+1+0+0+0+0+7+5 = 20.
        assertTrue(MicrReaderUtils.isRoutingChecksumOK(symbols("T011000015T")));
        // one digit off
        assertFalse(MicrReaderUtils.isRoutingChecksumOK(symbols("T267084132T1234567890U1051")));
        // too few symbols after the transit symbol
        assertFalse(MicrReaderUtils.isRoutingChecksumOK(symbols("T267084131")));
        // no transit symbol
        assertFalse(MicrReaderUtils.isRoutingChecksumOK(symbols("U267084131U1051")));

        StringBuilder translated = new StringBuilder();
        for (char c : "0123456789ABCD?".toCharArray()) {
            translated.append(MicrReaderUtils.translateSymbol(c));
        }
        // Digits map to themselves; A, B, C and D become T, A, U and -, and ? becomes X.
        assertEquals("0123456789TAU-X", translated.toString());
    }

    private static Vector<MicrSymbol> symbols(String line) {
        Vector<MicrSymbol> symbols = new Vector<>();
        for (int i = 0; i < line.length(); i++) {
            // Each symbol gets a 24 x 31 box placed 33 px after the one before it.
            symbols.add(new MicrSymbol(line.charAt(i), new Rect(i * 33, 0, 24, 31), 1.0));
        }
        return symbols;
    }
}
