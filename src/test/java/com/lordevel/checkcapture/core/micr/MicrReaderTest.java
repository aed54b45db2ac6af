package com.lordevel.checkcapture.core.micr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordevel.checkcapture.core.AndroidFileLocator;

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
        assertTrue(OpenCVLoader.initDebug());
        // a 6 x 2.75 inch personal check, deskewed, gray and 1600 px wide, as readMICR hands it on
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/micr/check-front-flat.png")) {
            png = in.readAllBytes();
        }
        Mat gray = Imgcodecs.imdecode(new MatOfByte(png), Imgcodecs.IMREAD_GRAYSCALE);
        assertEquals(1600, gray.width());

        MicrReader reader = new MicrReader(
                new AndroidFileLocator(RuntimeEnvironment.getApplication().getAssets()), "SYMBOLS", "TEMPLATES");
        // on a worker thread, as PostProcessor reads it, so that a reader that never ends fails here
        Executors.newSingleThreadExecutor().submit(() -> reader.processGrayOrBinaryImage(gray))
                .get(60, TimeUnit.SECONDS);
        Vector<MicrSymbol> symbols = reader.getSymbols();

        // transit, routing number, transit, account number, on-us, check number
        assertEquals("T267084131T1234567890U1051", reader.stringOfSymbols(symbols));
        assertTrue(MicrReaderUtils.isRoutingChecksumOK(symbols));
        assertTrue(reader.confidenceOfSymbols(symbols) > 0);
        // the symbols come translated: an amount symbol stays A
        assertEquals("A0000012500A", reader.stringOfSymbols(symbols("A0000012500A")));
    }

    @Test
    public void routingChecksumNeedsTransitAndNineDigitsWeighted371AndSymbolsTranslate() {
        assertTrue(MicrReaderUtils.isRoutingChecksumOK(symbols("XT267084131T1234567890U1051")));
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
        assertEquals("0123456789TAU-X", translated.toString());
    }

    private static Vector<MicrSymbol> symbols(String line) {
        Vector<MicrSymbol> symbols = new Vector<>();
        for (int i = 0; i < line.length(); i++) {
            symbols.add(new MicrSymbol(line.charAt(i), new Rect(i * 33, 0, 24, 31), 1.0));
        }
        return symbols;
    }
}
