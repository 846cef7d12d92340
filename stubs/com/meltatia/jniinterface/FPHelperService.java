package com.meltatia.jniinterface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltatia.fingerprint.aidl.IFPHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the service of the terminal's fingerprint helper app, in plain Java. It works on
 * the templates of IsoFingerPrintInterface: a score is 0 for templates of the same finger and
 * Integer.MAX_VALUE for any other. Data that is not in the format given is refused with
 * IllegalArgumentException.
 */
public class FPHelperService extends Service {
    private static int score(byte[] template1, byte[] template2) {
        return Arrays.equals(IsoFingerPrintInterface.feature(template1),
                IsoFingerPrintInterface.feature(template2)) ? 0 : Integer.MAX_VALUE;
    }

    private static byte[] convert(byte[] data, int srcFormat, int outFormat) {
        byte[] converted = IsoFingerPrintInterface.convert(data, srcFormat, outFormat);
        if (converted == null) {
            throw new IllegalArgumentException("The data is not in format " + srcFormat);
        }
        return converted;
    }

    private final IFPHelper.Stub binder = new IFPHelper.Stub() {
        @Override
        public int compare(byte[] template1, byte[] template2) {
            return score(template1, template2);
        }

        @Override
        public int[] identifyFmds(byte[] target, List candidates, int threshold, int candidatesRequested) {
            List<Integer> found = new ArrayList<Integer>();
            for (int i = 0; i < candidates.size() && found.size() < candidatesRequested; i++) {
                if (score(target, (byte[]) candidates.get(i)) < threshold) {
                    found.add(i);
                }
            }
            return found.stream().mapToInt(Integer::intValue).toArray();
        }

        @Override
        public byte[] convertFormat(byte[] data, int srcFormat, int outFormat) {
            return convert(data, srcFormat, outFormat);
        }

        @Override
        public int compareByFormat(byte[] data1, int format1, byte[] data2, int format2) {
            return score(convert(data1, format1, 0), convert(data2, format2, 0));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
